/*
 * A RecyclerView that drops its adapter each time it is detached from its window, so the view
 * stops holding the adapter once it leaves the screen.
 */
package com.mivorio.dev695461.app856365;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views; after a reattach the list
        // stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
