/*
 * Manages one premium ad built on a MoPub banner view, shown either as an opaque full-screen ad or
 * as a transparent floater. A background fetcher decides whether to load and which ad unit to use,
 * the UI thread performs the load and display, and MoPub callbacks report the result. Loading runs
 * on one shared scheduled thread that waits on adReceivedCond until onBannerLoaded, onBannerFailed
 * or a timeout wakes it. An ad counts as available while lastAdReceived is newer than
 * lastAdDelivered, and showAd uses it up for a position found in the ad's HTML. The view is
 * created later on the UI thread, so the fetcher and the posted UI tasks check it for null.
 */
package com.ixtenix.talkingfriends.ad.premium;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mopub.common.CloseableLayout;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.MoPubAdProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the banner view's MoPub events and, while an ad has paused the app, handles the back
 * button.
 */
public class Premium implements MoPubView.BannerAdListener, BaseAdManager.OnBackPressedListener {

    private static final String TAG = Premium.class.getName();

    /**
     * Shared by every Premium instance; with a single thread, fetches run one after another, and a
     * fetch blocked in await holds up any queued or rescheduled one.
     */
    private static ScheduledExecutorService pool = Executors
        .newSingleThreadScheduledExecutor();
    /**
     * Start of the 30-second startup delay that AdFetcher enforces outside debug mode; reset to
     * the current time while a grid download is in progress, so the delay restarts from then.
     */
    private long firstRunTime = System.currentTimeMillis();
    /**
     * Count of pauseApp calls not yet matched by resumeApp; only the step from 0 to 1 and back to
     * 0 touches the host app.
     */
    private int paused;
    private JSONResponse jsonResponse;
    private long tmLoadStarted;
    /**
     * Loaded callbacks since the last loadCustomEvent; only the first one for each custom event is
     * processed.
     */
    private int bannerLoaded;
    private Toast toast;
    private TransparentAdView adView;

    private String installedApps;

    private Set<String> positions = new HashSet<String>();

    /**
     * Time of the last successful load; it is compared with lastAdDelivered, which showAd sets
     * equal to it when the ad is used.
     */
    private long lastAdReceived;
    /**
     * Guards lastAdReceived and lastAdDelivered and lets AdFetcher wait on adReceivedCond for the
     * outcome of a load.
     */
    private Lock adReceivedLock = new ReentrantLock();
    private Condition adReceivedCond = adReceivedLock.newCondition();
    private long lastAdDelivered;
    private BaseAdManager.AdManagerCallback adManagerCallback;
    private Listener listener;

    private PremiumShownCallback adShownCallback;
    private PremiumHiddenCallback adHiddenCallback;
    private PremiumLoadFailedCallback adLoadFailedCallback;

    /**
     * True only on the thread running softPause inside pauseApp, so a hideFloater call made from
     * within softPause returns early.
     */
    private ThreadLocal<Boolean> isSoftPausing = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    private AdInterfaces.FloaterListener floaterListener;

    /**
     * The callback must be set first because init and setup both use it; the view itself is
     * created later, on the UI thread.
     */
    public Premium() {
        adManagerCallback = AdManager.getAdManagerCallback();
        init();
        setup();
    }

    /**
     * Collects each distinct o7_ad_pos token in the ad HTML, then keeps the set only if every
     * token is a floater or every token is not. For example, if o7_ad_pos_a is a floater and
     * o7_ad_pos_b is not, the set ends up empty, and that empty set is what showAd and hasAd pass
     * to positionInKeywords.
     */
    private synchronized void setPositions(String html) {
        Pattern p = Pattern.compile("(o7_ad_pos[a-zA-Z0-9_]+)");
        Matcher m = p.matcher(html);
        positions.clear();

        while (m.find()) {
            positions.add(m.group(1));
        }

        int nFloater = 0;
        int nOther = 0;
        for (String s : positions) {
            // Each token is classified on its own by wrapping it in a one-element set.
            Set<String> singleCategoryPosition = new HashSet<String>();
            singleCategoryPosition.add(s);

            if (adManagerCallback.isFloater(singleCategoryPosition))
                nFloater++;
            else
                nOther++;
        }

        if (nFloater > 0 && nOther > 0) {
            // all or nothing
            positions.clear();
        }

        Logger.debug("==1190==", "positions = " + positions);
    }

    /**
     * Restores the saved JSONResponse; if reading throws or yields null, defaults are used, and
     * their negative adRichMediaTimespan stops loading unless ignoreInterstitialLoadInterval() is
     * true.
     */
    public synchronized void setup() {
        Activity activity = adManagerCallback.getActivity();

        try {
            jsonResponse = Util.JSONToObj(activity,
                "jsonResponse", JSONResponse.class);
        } catch (IOException e) {
        }
        if (jsonResponse == null)
            jsonResponse = new JSONResponse();
    }

    /**
     * Creates the ad view asynchronously on the UI thread, so adView stays null until that task
     * runs. Autorefresh is off, so the view does not reload on its own timer.
     */
    private void init() {
        final Activity main = adManagerCallback.getActivity();
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adView = new TransparentAdView(main) {
                    private long tmShown;

                    @Override
                    protected void loadCustomEvent(String customEventClassName, Map<String, String> serverExtras) {
                        Logger.debug("==1190==", "loadCustomEvent");
                        Logger.debug("==1190==", "customEventClassName = "+customEventClassName);
                        Logger.debug("==1190==", "serverExtras = "+serverExtras);

                        bannerLoaded = 0;

                        String body = serverExtras.get("Html-Response-Body");
                        if (body != null) {
                            setPositions(body);
                            isTransparent = adManagerCallback.isFloater(positions);
                        }

                        super.loadCustomEvent(customEventClassName, serverExtras);
                    }

                    @Override
                    protected void onAttachedToWindow() {
                        Logger.debug("==1190==", "onAttachedToWindow");
                        super.onAttachedToWindow();

                        if (isTransparent && floaterListener != null)
                            floaterListener.floaterShown();

                        if (!isTransparent)
                            pauseApp();

                        notifyAdShown(position);

                        log("shown", adView.getName(), adView.positionInWaterfall(), -1, 0);

                        tmShown = System.currentTimeMillis();
                    }

                    @Override
                    protected void onDetachedFromWindow() {
                        Logger.debug("==1190==", "onDetachedFromWindow");
                        super.onDetachedFromWindow();

                        resumeApp();

                        if (isTransparent && floaterListener != null)
                            floaterListener.floaterHidden();

                        notifyAdHidden();

                        log("closed", adView.getName(), adView.positionInWaterfall(), System.currentTimeMillis() - tmShown, 0);
                    }

                    @Override
                    void clicked() {
                        log("clicked", adView.getName(), adView.positionInWaterfall(), System.currentTimeMillis() - tmShown, 0);
                    }
                };
                adView.setBannerAdListener(Premium.this);
                adView.setAutorefreshEnabled(false);
            }
        });
    }

    /**
     * Builds the keyword string from MoPubAdProvider's parameters for the chosen unit.
     */
    private String getKeywords(boolean use13plus) {
        Map<String, String> params = MoPubAdProvider.getKeywordParams(use13plus);
        return MoPubAdProvider.stringifyKeywordParams(params);
    }

    /**
     * Debug mode only; one toast is created lazily on the UI thread and reused, so each new
     * message replaces the text of the same toast.
     */
    private void showMsg(final String msg) {
        if (!adManagerCallback.isInDebugMode()) {
            return;
        }

        final String text = "Premium: " + msg;
        Activity context = adManagerCallback.getActivity();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    toast = Toast.makeText(adManagerCallback.getActivity()
                            .getApplicationContext(), "", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                }

                toast.setText(text);
                toast.show();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        adView.close();
        return true;
    }

    public void loadAd() {
        loadAd(null);
    }

    public void setFloaterListener(AdInterfaces.FloaterListener floaterListener) {
        this.floaterListener = floaterListener;
    }

    /**
     * Reads the disablePremium preference; it defaults to false, so premium ads are enabled until
     * it is set.
     */
    private boolean arePremiumsEnabled() {
        return !adManagerCallback.getPreferences().getBoolean("disablePremium", false);
    }

    /**
     * Stamps the load start used for the loaded and load-failed durations, then queues a new
     * AdFetcher; a given listener is told only when an ad ends up available.
     */
    public void loadAd(AdLoadedListener listener) {
        Logger.debug("==1190==", "loadAd 010");
        tmLoadStarted = System.currentTimeMillis();
        adReceivedLock.lock();
        try {
            pool.submit(new AdFetcher(listener));
        } finally {
            adReceivedLock.unlock();
        }
    }

    /**
     * One chain of fetch attempts; the same instance is rescheduled or resubmitted, so nRuns
     * counts attempts, and nRuns minus one becomes the ad's position in the waterfall.
     */
    private class AdFetcher implements Runnable {
        AdLoadedListener listener;
        private int nRuns;

        AdFetcher(AdLoadedListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            nRuns++;
            Logger.debug("==1190==", "Fetching, nRuns = "+nRuns);

            // adView is null until init's UI task has run; a fetch before then is dropped.
            if (adView == null)
                return;

            if (!arePremiumsEnabled())
                return;

            boolean use13plus = false;
            // Only the first attempt may use the 13Plus unit; a resubmission after that unit fails
            // has nRuns of 2 and uses the standard unit.
            if (nRuns == 1) {
                use13plus = adManagerCallback.getAdManager().canUseOver13AdPositions();
            }

            final String unitId;
            if (adManagerCallback.getAdManager().runAdsInTestMode()) {
                unitId = AdParams.MoPub.testPremInterstitialUnitID;
            } else {
                if (use13plus)
                    unitId = AdParams.MoPub.premInterstitialUnitID13Plus;
                else
                    unitId = AdParams.MoPub.premInterstitialUnitID;
            }

            Logger.debug("==1190==", "use13plus = "+use13plus);
            Logger.debug("==1190==", "ad unit id = "+unitId);

            adView.setAdUnitId(unitId);

            // Held for the rest of the run except while await releases it, so the UI task and the
            // load callbacks cannot signal before this thread is waiting.
            adReceivedLock.lock();
            try {
                // no waterfall, we have a cached ad
                if (lastAdReceived > lastAdDelivered) {
                    Logger.debug("==1190==", "We have a cached premium ad. Not loading a new one.");
                    if (listener != null) {
                        listener.adLoaded();
                    }
                    return;
                }

                // In debug mode every gate below, the startup delay included, is skipped.
                if (!adManagerCallback.isInDebugMode()) {
                    if (!adManagerCallback.getAdManager().canShowFullPageAd())
                    {
                        Logger.debug("==1190==", "Not loading an ad, canShowFullPageAd() == false.");
                        return;
                    }

                    if (!adManagerCallback.canShowPremium()) {
                        Logger.debug("==1190==", "Not loading an ad, canShowPremium() == false.");
                        return;
                    }

                    // A negative timespan, the default when no saved response exists, disables
                    // loading unless the interval is ignored.
                    if (!adManagerCallback.ignoreInterstitialLoadInterval() && jsonResponse.adRichMediaTimespan < 0) {
                        Logger.debug("==1190==", "Not loading an ad, adRichMediaTimespan < 0.");
                        return;
                    }

                    long lastAdShown = getLastAdShown(adManagerCallback.getActivity());
                    long now = System.currentTimeMillis();
                    // adRichMediaTimespan is in seconds. Example: with 60 and the last ad shown 45
                    // s ago, 45000 < 60000 and nothing loads; before any ad was shown
                    // getLastAdShown returns 0, so this check passes.
                    if (!adManagerCallback.ignoreInterstitialLoadInterval() && (now - lastAdShown < jsonResponse.adRichMediaTimespan * 1000)) {
                        Logger.debug("==1190==", "Not loading an ad, now - last < adRichMediaTimespan.");
                        return;
                    }

                    if (GridManager.isDownloading()) {
                        Logger.debug("==1190==", "Downloading grid, will reschedule");
                        firstRunTime = now;
                    }

                    // Waits until 1 s past the 30 s mark after firstRunTime. Example: 12 s after
                    // firstRunTime, wait = 30000 - 12000 + 1000 = 19000 ms. nRuns is lowered so
                    // the rescheduled run counts again as the same attempt.
                    if ((now - firstRunTime) < 30 * 1000) {
                        long wait = 30 * 1000 - (now - firstRunTime) + 1000;
                        Logger.debug("==1190==", "Rescheduling by "+wait+" millis");
                        nRuns--;
                        pool.schedule(this,
                            wait,
                            TimeUnit.MILLISECONDS);
                        return;
                    }
                }

                adView.setKeywords(getKeywords(use13plus));
                showMsg("Load premium started.");
                final boolean use13plusFinal = use13plus;
                // The load itself runs on the UI thread; this thread then waits for its outcome
                // below.
                adManagerCallback.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adReceivedLock.lock();
                        try {
                            // With an ad already on screen nothing is loaded and the waiting
                            // fetcher is woken at once rather than after the full timeout; the
                            // nested lock succeeds because ReentrantLock lets the holding thread
                            // acquire it again.
                            if (adView.isActive()) {
                                Logger.debug("==1190==", "Showing an ad, won't load a new one");
                                adReceivedLock.lock();
                                try {
                                    adReceivedCond.signal();
                                } finally {
                                    adReceivedLock.unlock();
                                }
                                return;
                            }

                            if (nRuns == 1) {
                                log("waterfall-started", null, -1, -1, 0);
                            }
                            // The zero-based attempt index and the unit choice are stored on the
                            // view, and the log calls here and in the callbacks read them back
                            // through positionInWaterfall().
                            adView.loadAd();
                            adView.markPositionInWaterfall(nRuns-1);
                            adView.mark13Plus(use13plusFinal);

                            log("requested", adView.getName(), adView.positionInWaterfall(), -1, 0);
                        } finally {
                            adReceivedLock.unlock();
                        }
                    }
                });
                // await releases the lock while waiting and returns false only when
                // AD_REFRESH_TIMEOUT passes without a signal, which is logged with code 2; a
                // signal from onBannerFailed makes it return true, and that failure is logged
                // there instead.
                if (!adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    log("load-failed", adView.getName(), adView.positionInWaterfall(), System.currentTimeMillis() - tmLoadStarted, 2);
                }

                // Checked again after waking because signals also come from failures and from the
                // already-active case.
                if (lastAdReceived > lastAdDelivered) {
                    if (listener != null) {
                        listener.adLoaded();
                    }
                    return;
                }

                // A 13Plus attempt with no ad is retried on the standard unit by the same fetcher;
                // only a standard-unit attempt reaches notifyLoadFailed.
                if (use13plusFinal) {
                    Logger.debug("==1190==", "No 13+ ad, resubmitting");
                    pool.submit(this);
                    return;
                }

                notifyLoadFailed();
            } catch (InterruptedException e) {
                return;
            } finally {
                adReceivedLock.unlock();
            }
        }
    }

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        bannerLoaded++;

        if (bannerLoaded > 1)
            return;

        log("loaded", adView.getName(), adView.positionInWaterfall(), System.currentTimeMillis() - tmLoadStarted, 0);

        Logger.debug("==1190==", "Premium onBannerLoaded");
        showMsg("Load succeeded, positions = " + positions);
        adReceivedLock.lock();
        try {
            lastAdReceived = System.currentTimeMillis();
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode err) {
        Logger.debug("==1190==", "Premium onBannerFailed = "+err);
        log("load-failed", adView.getName(), adView.positionInWaterfall(), System.currentTimeMillis() - tmLoadStarted, err == MoPubErrorCode.NO_FILL ? 1 : 3);
        showMsg("Load failed.");
        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onBannerClicked(MoPubView moPubView) {
        Logger.debug("==1190==", "Premium onBannerClicked");
        adView.clicked();
    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {
        Logger.debug("==1190==", "Premium onBannerExpanded");
        if (adView.isTransparent()) {
            pauseApp();
        }
    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {
        Logger.debug("==1190==", "Premium onBannerCollapsed");

        adView.removeAd();
        clearRootListener();
    }

    /**
     * Only the first unmatched call disables the menu, stops drawing and installs this object as
     * back handler. For an opaque ad with a listener, the listener handles the expanded state;
     * otherwise the app is soft-paused with isSoftPausing set on this thread for the duration.
     */
    private void pauseApp() {
        Logger.debug("==1190==", "pauseApp, paused = "+paused);
        paused++;
        if (paused > 1)
            return;

        adManagerCallback.incMenuDisabled();
        adManagerCallback.stopDrawing();
        adManagerCallback.setupBackground(false);

        if (!adView.isTransparent() && listener != null) {
            listener.adExpanded();
        } else {
            isSoftPausing.set(true);
            adManagerCallback.softPause();
            isSoftPausing.set(false);
        }

        // Installed both as the single back handler and in the listener list; resumeApp undoes
        // each.
        adManagerCallback.setOnBackPressedListener(this);
        adManagerCallback.addOnBackPressedListener(this);
    }

    /**
     * Extra calls at zero are ignored, and only the call that brings the count from 1 to 0
     * restores the app. Example: two pauses and one resume leave paused at 1 and change nothing.
     */
    private void resumeApp() {
        Logger.debug("==1190==", "resumeApp, paused = "+paused);
        if (paused == 0)
            return;

        paused--;
        if (paused > 0)
            return;

        // Once the ad is gone, back presses are no longer consumed, since this handler returns
        // false where onBackPressed returns true.
        adManagerCallback
        .setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                return false;
            }
        });
        adManagerCallback.removeOnBackPressedListener(this);

        adManagerCallback.decMenuDisabled();
        adManagerCallback.startDrawing();

        if (!adView.isTransparent() && listener != null) {
            listener.adContracted();
        } else {
            adManagerCallback.softResume();
        }
    }

    /**
     * Logs a request event with the saved country code for every position except the idle
     * animations one.
     */
    private void logPotentialImpression(String position) {
        if ("o7_ad_pos_idle_anims".equals(position)) {
            return;
        }

        adManagerCallback.logEvent("InContextAdRequest", jsonResponse.clientCountryCode, position);
    }

    public synchronized boolean showAd(String position) {
        return showAd(position, null);
    }

    /**
     * Checks run in order: an unused loaded ad, no ad already active, both app policies (skipped
     * in debug mode), and a match against the ad's positions. On success the ad is marked
     * delivered at once, so hasAd and a second showAd return false, and true is returned before
     * the UI thread actually shows the view.
     */
    public synchronized boolean showAd(String position, Listener listener) {
        Logger.debug("==1190==", "showAd");
        if (lastAdReceived <= lastAdDelivered) {
            Logger.debug("==1190==", "No ad available");
            return false;
        }

        if (adView.isActive()) {
            Logger.debug("==1190==", "Already showing an ad");
            return false;
        }

        if (!adManagerCallback.canShowPremium()
                && !adManagerCallback.isInDebugMode()) {
            Logger.debug("==1190==", "Won't show, blocked by app premium ad policy");
            return false;
        }

        if (!adManagerCallback.getAdManager().canShowFullPageAd()
                && !adManagerCallback.isInDebugMode()) {
            Logger.debug("==1190==", "Won't show, blocked by app full page ad policy");
            return false;
        }

        if (!adManagerCallback.positionInKeywords(position, positions)) {
            Logger.debug("==1190==", "Won't show, requested position: " + position + ", available positions: " + positions);
            return false;
        }

        setListener(listener);

        setLastAdShown();
        lastAdDelivered = lastAdReceived;
        // Starts watching the content view before the show is posted, so a CloseableLayout added
        // while showing is passed to moveToDlg.
        setRootListener();

        adManagerCallback.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adView == null)
                    return;

                adView.showAd(position);
            }
        });

        return true;
    }

    public synchronized void hideFloater() {
        // Hides only a transparent ad, and does nothing when called from within softPause on the
        // thread that is pausing for it.
        if (adView == null || !adView.isTransparent() || isSoftPausing.get()) {
            return;
        }

        hideAd();
    }

    public synchronized void hideAd() {
        hideAd(true);
    }

    /**
     * Posts the hide to the UI thread, where a view not yet created is ignored.
     */
    public synchronized void hideAd(boolean isAnimated) {
        adManagerCallback.getActivity().runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    if (adView == null)
                        return;

                    adView.hideAd();
                }
            });
    }

    /**
     * Stores the show time under Premium.lastAdShown in the private prefs file, the value
     * getLastAdShown reads for the load interval check.
     */
    private void setLastAdShown() {
        Activity context = adManagerCallback.getActivity();
        SharedPreferences.Editor editor = context
            .getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        editor.putLong("Premium.lastAdShown", System.currentTimeMillis());
        editor.commit();

        adManagerCallback.premiumShown();
    }

    /**
     * Returns 0 when no ad has been shown yet.
     */
    public static long getLastAdShown(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getLong("Premium.lastAdShown", 0);
    }

    /**
     * Uses the premium policy and position checks of showAd but skips the active-ad and full-page
     * checks, and it marks nothing as delivered.
     */
    public synchronized boolean hasAd(String position) {
        if (!adManagerCallback.canShowPremium()
                && !adManagerCallback.isInDebugMode()) {
            return false;
        }

        if (!adManagerCallback.positionInKeywords(position, positions)) {
            return false;
        }

        return lastAdReceived > lastAdDelivered;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * ViewGroup holds a single hierarchy listener, so this replaces any listener already set on
     * the content view; each added CloseableLayout is handed, with its parent, to
     * adView.moveToDlg.
     */
    private void setRootListener() {
        ViewGroup mainView = (ViewGroup) adManagerCallback.getActivity()
                .findViewById(android.R.id.content);
        mainView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewRemoved(View parent, View child) {
                Logger.debug("==1190==", "- " +parent+" > " + child);
            }

            @Override
            public void onChildViewAdded(View parent, View child) {
                Logger.debug("==1190==", "+ " +parent+" > " + child);

                if (!(child instanceof CloseableLayout)) {
                    return;
                }

                adView.moveToDlg((ViewGroup) parent, child);
            }
        });
    }

    private void clearRootListener() {
        ViewGroup mainView = (ViewGroup) adManagerCallback.getActivity()
                .findViewById(android.R.id.content);
        mainView.setOnHierarchyChangeListener(null);
    }

    /**
     * Told by pauseApp and resumeApp when an opaque ad expands and contracts; without a listener
     * the app is soft-paused instead.
     */
    public interface Listener {
        public void adExpanded();

        public void adContracted();
    }

    /**
     * Settings restored in setup; adRichMediaTimespan is a minimum gap in seconds between a shown
     * ad and the next load.
     */
    private static class JSONResponse implements NonObfuscatable {

        public long adRichMediaTimespan = -1;
        public String clientCountryCode = "";
    }

    public interface AdLoadedListener {
        void adLoaded();
    }

    /**
     * Posted to the UI thread; ignored if the view has not been created yet.
     */
    public void setDialogTheme(final int theme) {
        adManagerCallback.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adView != null)
                    adView.setTheme(theme);
            }
        });
    }

    public void setAdShownCallback(PremiumShownCallback adShownCallback) {
        this. adShownCallback = adShownCallback;
    }

    public void setAdHiddenCallback(PremiumHiddenCallback adHiddenCallback) {
        this.adHiddenCallback = adHiddenCallback;
    }

    public void setLoadFailedCallback(PremiumLoadFailedCallback adLoadFailedCallback) {
        this.adLoadFailedCallback = adLoadFailedCallback;
    }

    /**
     * Receives the view's position from onAttachedToWindow and passes it on as the dimension
     * argument.
     */
    private void notifyAdShown(String dimension) {
        if (adShownCallback != null)
            adShownCallback.premiumAdShown(dimension);
    }

    private void notifyAdHidden() {
        if (adHiddenCallback != null)
            adHiddenCallback.premiumAdHidden();
    }

    private void notifyLoadFailed() {
        if (adLoadFailedCallback != null)
            adLoadFailedCallback.premiumLoadFailed();
    }

    /**
     * Prefixes the event with floater- and builds key-value pairs: p1 carrier, p2 provider, p3
     * duration, p4 waterfall position, p5 failure reason. Example: load-failed with provider X,
     * position 0, duration 5000 and code 2 gives p2 X, p3 5000, p4 0, p5 timeout, plus p1 when a
     * carrier is known.
     */
    private void log(String event, String provider, int positionInWaterfall, long duration, int loadFailedCode) {
        event = "floater-" + event;

        List<String> params = new ArrayList<String>();
        if (provider != null) {
            String carrier = AdProviderBase.getCarrier();
            if (carrier.length() > 0) {
                params.add("p1");
                params.add(carrier);
            }

            params.add("p2");
            params.add(provider);
        }

        // A duration or waterfall position of -1 means none, so its pair is left out.
        if (duration != -1) {
            params.add("p3");
            params.add(""+duration);
        }

        if (positionInWaterfall != -1)
        {
            params.add("p4");
            params.add(""+positionInWaterfall);
        }

        // Only load failures get p5: 1 maps to no-fill, 2 to timeout, and 3 or any other code to
        // error.
        if ("floater-load-failed".equals(event)) {
            params.add("p5");
            switch (loadFailedCode) {
                case 1:
                    params.add("no-fill");
                break;
                case 2:
                    params.add("timeout");
                break;
                case 3:
                    params.add("error");
                break;
                default:
                    params.add("error");
                break;
            }
        }

        // Every event goes to the ads category; shown events are also sent to ads-show with the
        // extra true argument.
        adManagerCallback.getAdManager().logEvent(event, "ads", params.toArray(new String[0]));
        if ("floater-shown".equals(event)) {
            adManagerCallback.getAdManager().logEvent(event, "ads-show", true, params.toArray(new String[0]));
        }

        Logger.debug("==1190==", "event = " + event);
        Logger.debug("==1190==", "provider = " + provider);
        Logger.debug("==1190==", "index = " + positionInWaterfall);
        Logger.debug("==1190==", "duration = " + duration);
    }
}
