/*
 * Builds one preparation handler per news creative and drives their asynchronous preparation
 * according to the precache strategy in the news data. The setters must be called before init(),
 * which builds the handler list; startPreparingHandlers then stores a one-shot done callback and
 * runs the first pass. Each pass checks whether the first handler and all handlers are done. It
 * fires the done callback once the strategy is satisfied, and otherwise starts handlers up to the
 * concurrency limit. Every handler start, finish, error or cancel adjusts a shared running count
 * and runs the pass again, so preparation moves on as slots free up.
 */
package com.ixtenix.funnetworks.promo.news;

import com.ixtenix.funnetworks.promo.creative.image.PromoCreativeImageHandler;
import com.ixtenix.funnetworks.promo.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

public class NewsPreparer {

    /**
     * Taken from the runtime class, so subclasses log under their own name.
     */
    protected final String TAG = getClass().getSimpleName();

    // Logic
    protected boolean isStarted;
    /**
     * Rises in a handler's onStart and falls on finish, error or cancel; compared against
     * getMaxConcurrentPrepare to limit unforced starts.
     */
    protected volatile int preparingHandlerCount;
    /**
     * Set only by startPreparingHandlers and cleared by callDoneCallback, so onPreparerDone runs
     * at most once.
     */
    private OnNewsPrepared newsPreparedCallback;

    // Dependencies
    private NewsData newsData;
    /**
     * Kept in creative order; index 0 is the "first" creative that the strategy checks.
     */
    private List<NewsCreativeHandler> creativeHandlers;

    // Environment related
    private NewsEventReporter eventReporter;
    private PromoCreativeImageHandlerPool imageHandlerPool;
    private String cacheDirPath;

    /*
    Initialization.
     */

    public void init() {
        // The list may end up shorter than the creative count; for example, with 3 creatives of
        // which 1 has its app installed, it holds 2 handlers.
        creativeHandlers = new ArrayList<>(newsData.getCreatives().size());
        for (int i = 0; i < newsData.getCreatives().size(); i++) {
            NewsCreativeHandler handler = createHandler((NewsCreativeData) newsData.getCreatives().get(i));
            if (handler != null) {
                creativeHandlers.add(handler);
            }
        }
    }

    /**
     * Returns null for a creative whose advertised app is installed; any other creative gets a
     * handler with its reporter callbacks registered.
     */
    protected NewsCreativeHandler createHandler(NewsCreativeData creative) {
        // Create a handler for this creative
        // Don't add to the list if the app is installed
        if (creative.isAdvertisedAppInstalled()) {
            return null;
        }

        final NewsCreativeHandler handler = new NewsCreativeHandler(creative, imageHandlerPool, cacheDirPath);
        registerHandlerEvents(handler);
        return handler;
    }

    /**
     * Forwards each image handler event to the reporter, passing false for the background image
     * and true for the overlay.
     */
    protected void registerHandlerEvents(final NewsCreativeHandler handler) {
        // Event reporter set?
        if (eventReporter == null) {
            return;
        }

        // Register background image handler events
        handler.getBackgroundImageHandler().addCreativeHandlerCallback(new OnNewsPreparer() {

            @Override
            public void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception e) {
                eventReporter.onCreativeImageCacheReadError(handler, false, e);
            }

            @Override
            public void onZeroCacheReadError(PromoCreativeImageHandler imageHandler) {
                eventReporter.onCreativeImageZeroCacheReadError(handler, false);
            }

            @Override
            public void onCacheWriteError(PromoCreativeImageHandler imageHandler, int errno, Exception e) {
                eventReporter.onCreativeImageCacheWriteError(handler, false, errno, e);
            }

            @Override
            public void onDownloadStart(PromoCreativeImageHandler imageHandler) {
                eventReporter.onCreativeImageDownloadStart(handler, false);
            }

            @Override
            public void onDownloadError(PromoCreativeImageHandler imageHandler, Exception e) {
                eventReporter.onCreativeImageDownloadError(handler, false, e);
            }

            @Override
            public void onPrepareStart(PromoCreativeImageHandler imageHandler) {
                eventReporter.onCreativeImagePrepareStart(handler, false);
            }

            @Override
            public void onPrepareFinish(PromoCreativeImageHandler imageHandler, boolean isAnimated) {
                eventReporter.onCreativeImagePrepareFinish(handler, false, isAnimated);
            }
        });

        // No overlay image handler?
        if (handler.getOverlayImageHandler() == null) {
            // The overlay image is optional, so only the background callbacks are added in that
            // case.
            return;
        }

        // Register overlay image handler events
        handler.getOverlayImageHandler().addCreativeHandlerCallback(new OnNewsPreparer() {

            @Override
            public void onCacheReadError(PromoCreativeImageHandler imageHandler, Exception e) {
                eventReporter.onCreativeImageCacheReadError(handler, true, e);
            }

            @Override
            public void onZeroCacheReadError(PromoCreativeImageHandler imageHandler) {
                eventReporter.onCreativeImageZeroCacheReadError(handler, true);
            }

            @Override
            public void onCacheWriteError(PromoCreativeImageHandler imageHandler, int errno, Exception e) {
                eventReporter.onCreativeImageCacheWriteError(handler, true, errno, e);
            }

            @Override
            public void onDownloadStart(PromoCreativeImageHandler imageHandler) {
                eventReporter.onCreativeImageDownloadStart(handler, true);
            }

            @Override
            public void onDownloadError(PromoCreativeImageHandler imageHandler, Exception e) {
                eventReporter.onCreativeImageDownloadError(handler, true, e);
            }

            @Override
            public void onPrepareStart(PromoCreativeImageHandler imageHandler) {
                eventReporter.onCreativeImagePrepareStart(handler, true);
            }

            @Override
            public void onPrepareFinish(PromoCreativeImageHandler imageHandler, boolean isAnimated) {
                eventReporter.onCreativeImagePrepareFinish(handler, true, isAnimated);
            }

        });
    }

    /*
    Preparing.
     */

    /**
     * Starts handler preparing as needed and reports preparation status through a callback.
     * May only be called once.
     */
    public void startPreparingHandlers(final OnNewsPrepared doneCallback) {
        // Assert.state throws IllegalStateException on a second call.
        Assert.state(!isStarted, "Already started");
        isStarted = true;
        newsPreparedCallback = doneCallback;
        continuePreparingFirstHandlers(false);
    }

    /**
     * Starts/continues handler preparing due to a news open.
     */
    public void startPreparingHandlersForOpen() {
        // Open mode can enable more preloading (FIRST_THEN_OPEN, ALL_ON_OPEN); any done call here
        // is a no-op if the callback has already been consumed or was never set.
        continuePreparingFirstHandlers(true);
    }

    /**
     * Starts preparing of the exact specified handler. Only used to start preparing
     * a particular handler (exactly as needed before showing it).
     */
    public void startPreparingHandlerForShow(NewsCreativeHandler handler) {
        // Prepare the particular handler
        checkAndStartPreparingHandler(handler,true, true);
    }

    protected void continuePreparingFirstHandlers(boolean openMode) {
        // Preload creatives at all?
        if (!shouldPreloadCreatives(openMode)) {
            // NONE, or ALL_ON_OPEN outside open mode, reports done at once and starts nothing.
            callDoneCallback();
            return;
        }

        // With an empty handler list the loop never runs, so both flags stay true and the done
        // callback fires.
        boolean isFirstDone = true;
        boolean areAllDone = false;

        // Check the first and all (if necessary) creatives to continue preparing them as needed
        synchronized (this) {
            areAllDone = true;
            for (int i = 0; i < creativeHandlers.size(); i++) {
                NewsCreativeHandler handler = creativeHandlers.get(i);
                if (i == 0) {
                    isFirstDone = handler.isDone();
                }
                if (!handler.isDone()) {
                    areAllDone = false;
                    // Index 0 is read before the break, so isFirstDone is always captured even
                    // when the first handler is the one not done.
                    break;
                }
            }
        }

        // First creative done and that is enough?
        if (isFirstDone && isFirstDoneCreativeEnough()) {
            // Example: with FIRST_THEN_ALL, the callback fires as soon as the first handler is
            // done, and the pass goes on to start the rest; with FIRST it stops here.
            callDoneCallback();

            // Must prepare more now?
            if (!shouldPreloadAllCreatives(openMode)) {
                return;
            }
        }

        // All creatives done?
        if (areAllDone) {
            // Under ALL this is the only path that reports done, because isFirstDoneCreativeEnough
            // is false.
            callDoneCallback();
            return;
        }

        // Start preparing the remaining handlers
        startPreparingFirstHandlers(openMode);
    }

    /**
     * The callback is swapped out under the lock so that concurrent passes cannot both get it; it
     * is then invoked outside the lock.
     */
    protected void callDoneCallback() {
        OnNewsPrepared callback;
        synchronized (this) {
            callback = newsPreparedCallback;
            newsPreparedCallback = null;
        }

        if (callback != null) {
            callback.onPreparerDone();
        }
    }

    /**
     * Tries handlers in list order, so earlier creatives are offered slots first; the limit only
     * tightens as onStart callbacks raise the count.
     */
    protected void startPreparingFirstHandlers(boolean openMode) {
        for (int i = 0; i < creativeHandlers.size(); i++) {
            checkAndStartPreparingHandler(creativeHandlers.get(i), openMode, false);
        }
    }

    /**
     * Returns true once prepareAsync is called. Example: with max 2 and 2 running, an unforced
     * call returns false, while a forced one skips the limit and also passes force to canPrepare
     * and prepareAsync.
     */
    protected boolean checkAndStartPreparingHandler(final NewsCreativeHandler handler, final boolean openMode, final boolean force) {
        // Check constraints
        final int preparingCount = preparingHandlerCount;
        Log.v(TAG, String.format("Checking handler %s (preparing=%d, max=%d): %s", handler, preparingCount, getNewsData().getMaxConcurrentPrepare(), handler.getCreativeData().getId()));
        if (!force && preparingCount >= newsData.getMaxConcurrentPrepare()) {
            return false;
        }
        // The handler itself can still refuse, independent of the concurrency limit.
        if (!handler.canPrepare(force)) {
            return false;
        }

        Log.v(TAG, "Trying handler: " + handler.getCreativeData().getId());

        // Start preparing the handler, retry after finish (or error)
        handler.prepareAsync(new TaskFeedback() {

            // Each callback carries the openMode of the pass that started the handler, so
            // follow-up passes keep that mode.
            @Override
            public void onStart() {
                onHandlerPreparingStart(handler, openMode);
            }

            @Override
            public void onFinish(Object result) {
                onHandlerPreparingFinish(handler, openMode);
            }

            @Override
            public void onError(Exception e) {
                onHandlerPreparingError(e, handler, openMode);
            }

            @Override
            public void onCancel() {
                onHandlerPreparingCancel(handler, openMode);
            }
        }, force);
        return true;
    }

    protected void onHandlerPreparingStart(NewsCreativeHandler handler, boolean openMode) {
        // Counted when preparation actually starts, not when it is requested.
        this.preparingHandlerCount++;
        Log.d(TAG, "Started handler: " + handler.getCreativeData().getId() + " --- " + openMode + " --- " + handler);
    }

    protected void onHandlerPreparingCancel(NewsCreativeHandler handler, boolean openMode) {
        Log.d(TAG, "Canceled handler: " + handler.getCreativeData().getId() + " --- " + openMode + " --- " + handler);
        // Freeing the slot before the next pass lets the next handler start.
        this.preparingHandlerCount--;
        continuePreparingFirstHandlers(openMode);
    }

    protected void onHandlerPreparingFinish(NewsCreativeHandler handler, boolean openMode) {
        Log.d(TAG, "Finished handler: " + handler.getCreativeData().getId() + " --- " + openMode + " --- " + handler);
        // Decrementing first lets the pass below start another handler and re-check the done
        // conditions.
        this.preparingHandlerCount--;
        continuePreparingFirstHandlers(openMode);
    }

    protected void onHandlerPreparingError(Exception e, NewsCreativeHandler handler, boolean openMode) {
        Log.w(TAG, "Error handler: " + handler.getCreativeData().getId() + " --- " + openMode + " --- " + handler, e);

        // Continue preparing like after finishing
        this.preparingHandlerCount--;
        // Errors free the slot and re-run the pass exactly like a finish.
        continuePreparingFirstHandlers(openMode);
    }

    /*
    Helpers.
     */

    protected boolean isFirstDoneCreativeEnough() {
        // Only ALL waits for every handler before reporting done.
        return newsData.getPrecacheStrategy() != NewsPrecacheStrategy.ALL;
    }

    protected boolean shouldPreloadCreatives(boolean openMode) {
        switch (newsData.getPrecacheStrategy()) {
            case NONE: return false;
            case FIRST: return true;
            case FIRST_THEN_OPEN: return true;
            case FIRST_THEN_ALL: return true;
            case ALL: return true;
            case ALL_ON_OPEN: return openMode;
        }
        // Reached only for an enum constant not listed above.
        throw new IllegalArgumentException("Unknown NewsData.PrecacheStrategy: " + newsData.getPrecacheStrategy());
    }

    protected boolean shouldPreloadAllCreatives(boolean openMode) {
        switch (newsData.getPrecacheStrategy()) {
            case NONE: return false;
            case FIRST: return false;
            case FIRST_THEN_OPEN: return openMode;
            case FIRST_THEN_ALL: return true;
            case ALL: return true;
            case ALL_ON_OPEN: return openMode;
        }
        throw new IllegalArgumentException("Unknown NewsData.PrecacheStrategy: " + newsData.getPrecacheStrategy());
    }

    /*
    Properties.
     */

    public List<NewsCreativeHandler> getCreativeHandlers() {
        // Returns the live list, not a copy.
        return creativeHandlers;
    }

    public NewsData getNewsData() {
        return newsData;
    }

    public void setNewsData(NewsData newsData) {
        this.newsData = newsData;
    }

    public void setEventReporter(NewsEventReporter eventReporter) {
        this.eventReporter = eventReporter;
    }

    public void setImageHandlerPool(PromoCreativeImageHandlerPool imageHandlerPool) {
        this.imageHandlerPool = imageHandlerPool;
    }

    public void setCacheDirPath(String cacheDirPath) {
        this.cacheDirPath = cacheDirPath;
    }

}
