package com.mivorio.dev695461.app856365;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that two of them with the same intent do not share extras.
 */
public final class IdGenerator
{
    // seeded from the clock so that codes differ from those of an earlier run of the process
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator()
    {
    }

    public static int next()
    {
        return NEXT.incrementAndGet();
    }
}
