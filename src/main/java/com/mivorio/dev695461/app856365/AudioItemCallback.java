/*
 * Forwards a ShoutcastInfoTask result for one AudioItem to the Audio427072 instance: success goes
 * to handleFinished with the item, failures with status -1 or -3 keep the returned text in
 * lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev695461.app856365;

final class AudioItemCallback implements ShoutcastInfoTask.ItemListener {
    final Audio427072 outer;
    final AudioItem item;

    AudioItemCallback(final Audio427072 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onFinished(final ShoutcastInfo info) {
        outer.handleFinished(item, info);
    }

    @Override
    public final void onFailed(final String result, final int statusCode) {
        switch (statusCode) {
            case -1:
                outer.lastBadHtml = result;
                break;
            case -3:
                outer.lastBadHtml = result;
                break;
        }
    }
}
