/*
 * Adds auto-news bookkeeping to the base open and close handling through the manager returned by
 * getNewsManager, cast to AutoNewsManager. Opening marks the news shown and records the upcoming
 * creative's timestamp as the last shown time. Closing sets the news to not ready. Status dumps
 * log the manager's pending flag, ready flag, last-shown session and last-shown time before the
 * base dump. Each override calls the base method first and returns its result unchanged.
 */
package com.ixtenix.funnetworks.promo.news.auto;

import com.ixtenix.funnetworks.promo.news.NewsContext;
import com.ixtenix.funnetworks.promo.news.NewsInteraction;
import com.ixtenix.funnetworks.util.Log;

import java.util.Date;

/**
 * News interaction logic for {@link AutoNewsManager}.
 */
public class AutoNewsInteraction extends NewsInteraction {

    @Override
    public boolean opened(NewsContext newsContext) {
        boolean showResult = super.opened(newsContext);

        Date newsTimestamp = getUpcomingCreativeHandler(newsContext).getCreativeData().getTimestamp();

        // Mark news as shown and remember its timestamp
        AutoNewsManager autoNewsManager = (AutoNewsManager)getNewsManager();
        // setNewsShown records the current session ID before it checks the context, so the session
        // is marked even for a context that is no longer current.
        autoNewsManager.setNewsShown(newsContext, true);
        // Ignored unless the timestamp is newer than the stored one, although the news grid
        // timestamp is updated either way.
        autoNewsManager.setLastNewsShownTime(newsTimestamp);

        return showResult;
    }

    @Override
    public boolean closed(NewsContext newsContext) {
        boolean closeResult = super.closed(newsContext);

        // News is now consumed
        AutoNewsManager autoNewsManager = (AutoNewsManager)getNewsManager();
        autoNewsManager.setNewsReady(newsContext, false, true);

        return closeResult;
    }

    @Override
    public void dumpAllStatus() {
        AutoNewsManager autoNewsManager = (AutoNewsManager)getNewsManager();
        Log.i(TAG, String.format(
                "Auto news pending=%b, ready=%b, lastShownSessionId=%d, lastShownTime=%s",
                autoNewsManager.isNewsPending(),
                autoNewsManager.isNewsReady(),
                autoNewsManager.getLastNewsShownSessionId(),
                autoNewsManager.getLastNewsShownTime()));
        super.dumpAllStatus();
    }

}
