package com.ixtenix.o7sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtenix.billing.PayingUserUtil;
import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.interfaces.O7BannerAd;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7FullpageAd;
import com.ixtenix.ads.managers.FloaterAdManager;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.funnetworks.game.GoogleGameCenter;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.promo.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.funnetworks.promo.news.GridDataEventReporter;
import com.ixtenix.funnetworks.promo.news.NewsContext;
import com.ixtenix.funnetworks.promo.news.NewsCreativeHandler;
import com.ixtenix.funnetworks.promo.news.NewsDataParser;
import com.ixtenix.funnetworks.promo.news.NewsEventReporter;
import com.ixtenix.funnetworks.promo.news.NewsGridDataProxy;
import com.ixtenix.funnetworks.promo.news.NewsInteraction;
import com.ixtenix.funnetworks.promo.news.NewsManager;
import com.ixtenix.funnetworks.promo.news.auto.AutoNewsCreativeDataParser;
import com.ixtenix.funnetworks.promo.news.auto.AutoNewsDataParser;
import com.ixtenix.funnetworks.promo.news.auto.AutoNewsEventReporter;
import com.ixtenix.funnetworks.promo.news.auto.AutoNewsInteraction;
import com.ixtenix.funnetworks.promo.news.auto.AutoNewsManager;
import com.ixtenix.funnetworks.promo.news.manual.ManualNewsButtonHandler;
import com.ixtenix.funnetworks.promo.news.manual.ManualNewsCreativeDataParser;
import com.ixtenix.funnetworks.promo.news.manual.ManualNewsDataParser;
import com.ixtenix.funnetworks.promo.news.manual.ManualNewsEventReporter;
import com.ixtenix.funnetworks.promo.news.manual.ManualNewsInteraction;
import com.ixtenix.funnetworks.promo.news.manual.ManualNewsManager;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.remoteconfig.domain.RemoteConfigManager;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.ui.UpdateAppView;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.ui.obstructions.DisplaySafeArea;
import com.ixtenix.funnetworks.ui.videogallery.VideoGalleryCallback;
import com.ixtenix.funnetworks.ui.videogallery.webview.VideoEnabledWebView;
import com.ixtenix.funnetworks.util.AdvertisingIdUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.o7sdk.interstitials.InterstitialManager;
import com.ixtenix.funnetworks.util.agegate.AgeGateUtil;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

/**
 * The app SDK facade: the start initialises it with the main activity, and the bridges reach the
 * SDK's parts through it.
 */
public class O7SDK {
    /**
     * Static state set by init; before it the getters return null and calls that use these fields
     * fail.
     */
    private static Activity activity;
    private static GridManager gridManager;
    private static GameCenter gameCenter;
    private static PurchaseManager iapManager;
    private static NewsGridDataProxy newsGridDataProxy;
    private static AutoNewsManager autoNewsManager;
    private static ManualNewsManager manualNewsManager;
    private static AutoNewsInteraction autoNewsInteraction;
    private static ManualNewsInteraction manualNewsInteraction;
    /**
     * The creative last shown by newsShown, shared by automatic and manual news; newsClicked needs
     * it and newsClosed clears it.
     */
    private static NewsCreativeHandler shownCreativeHandler;
    private static O7CrossPromoController crossPromoController;
    private static InterstitialManager interstitialManager;
    private static O7AdManager adManager;

    /** Tells the cross promo controller each change of the news' readiness (-23, -26). */
    private static final EventListener newsListener = new EventListener() {
        @Override
        public void onEvent(int eventType, Object eventData) {
            // Events before the game hands over a controller are dropped, not replayed.
            if (crossPromoController == null) {
                return;
            }
            // Both readiness flags are sent on either event, so each event refreshes both.
            crossPromoController.onAutoNewsReady(autoNewsManager.isNewsReady());
            // Manual news counts as ready only when a button image is cached; an empty path means
            // not ready.
            crossPromoController.onManualNewsReady(!getManualNewsButtonPath().isEmpty());
        }
    };

    public static void init(Activity mainActivity) {
        activity = mainActivity;
        // The interstitials follow the grid's settings, read when a grid is first ready.
        interstitialManager = new InterstitialManager();
        // Registered before initGrid, so the callback is in place when the first grid is ready.
        registerGridHelperCallback(new GridHelper.GridHelperCallback() {
            @Override
            public void onGridReady() {
                // Runs on every grid ready, so initialize is called again for each new grid.
                interstitialManager.initialize(activity);
            }
        });
        initGrid();
        // Read once per start, off the main thread.
        AdvertisingIdUtils.updateAdvertisingId(mainActivity.getApplicationContext());
        // Follows the activity's lifecycle over the EventBus from its create (-5) on.
        gameCenter = new GoogleGameCenter(mainActivity, EventBus.getInstance());
        EventTracker.startSession(activity);
        iapManager = new PurchaseManager(mainActivity);
    }

    /**
     * Creates the grid and starts its check. When the check is over, a grid (downloaded now or
     * kept from before) goes to GridHelper and the backend counts as configured (-1101 on the
     * EventBus); a failed download with no grid kept disables it (-1100).
     */
    private static void initGrid() {
        FunNetworks.init(activity);
        BigQueryTracker bigQueryTracker = new BigQueryTracker(activity);
        // This one tracker is shared by GridManager, the age gate, the news reporters and the ads.
        GridManager.setBigQueryTracker(bigQueryTracker);
        // The age gate logs the user's first answer; the grid may give that answer.
        AgeGateUtil.setEventTracker(new EventTracker(activity, bigQueryTracker));

        GridDataEventReporter gridDataEventReporter = new GridDataEventReporter();
        gridDataEventReporter.setContext(activity.getApplicationContext());
        gridDataEventReporter.setBigQueryTracker(bigQueryTracker);
        // The reporter is fully set up before initNews hands it to the news proxy.
        gridDataEventReporter.init();
        initNews(bigQueryTracker, gridDataEventReporter);

        gridManager = new GridManager(activity, 0, System.currentTimeMillis(), new RemoteConfigManager());
        gridManager.setOnGridReadyCallback(new GridManager.OnGridReadyCallback() {
            @Override
            public void onGridReady() {
                // A ready call with no stored grid file does nothing; a last-modified time of 0
                // means the file was never written.
                if (isGridStored()) {
                    // GridHelper and the news proxy get the grid before -1101 is fired, so
                    // listeners of that event see its data.
                    GridHelper.getInstance().onGridDownloaded(activity);
                    GridHelper.getInstance().onGridReady(activity);
                    newsGridDataProxy.onGridReady();
                    EventBus.getInstance().fireEvent(-1101);
                    showUpdateBanner();
                }
            }
        });
        gridManager.setOnGridErrorCallback(new GridManager.OnGridErrorCallback() {
            @Override
            public void onGridError(String error) {
                // With a grid kept from before, an error leaves that grid in use and -1100 is not
                // fired.
                if (!isGridStored()) {
                    EventBus.getInstance().fireEvent(-1100);
                }
            }
        });
        // The ads are built before the grid's check, so its provider lists reach their managers.
        O7Ads.init(activity, bigQueryTracker);
        adManager = new O7AdManager(activity);
        // The callback is set before the grid's check starts.
        AdManager.setAdManagerCallback(adManager);
        // The cast assumes the registry holds a FloaterAdManager for FLOATER; any other type
        // throws ClassCastException here.
        FloaterAdManager floater = (FloaterAdManager) O7Ads.getManagerRegistry().getAdManager(O7AdType.FLOATER);
        floater.setFloaterCallback(adManager);
        // The floater reads the debug menu's flags from the same default preferences.
        floater.setAppSharedPreferences(adManager.getPreferences());
        // Set just before gridCheck, so the providers get the grid this check brings.
        gridManager.setAdProvidersCallback(O7Ads.getManagerRegistry());
        // All callbacks above must be in place before this, as a kept grid can make the check
        // finish at once.
        gridManager.gridCheck();
    }

    /**
     * Shows the grid's update banner at the bottom of the game: its action opens the update URL,
     * and it hides on that or on its close button.
     */
    private static void showUpdateBanner() {
        // No update banner in the grid: nothing is added.
        if (GridManager.getUpdateBanner() == null) {
            return;
        }
        // Each grid ready inflates a new banner, so a second grid adds a second one.
        final UpdateAppView banner = (UpdateAppView) View.inflate(activity, R.layout.update_app_view, null);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GridManager.getUpdateUrl(activity, false))));
                banner.setVisibility(View.GONE);
            }
        });
        banner.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                banner.setVisibility(View.GONE);
            }
        });
        // Added on top of the activity's content, aligned to the bottom.
        activity.addContentView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * The news of the grid: automatic (pc.nC) and manual (pc.gC), whose creatives are cached under
     * the app's files (promocreatives) as each grid is ready.
     */
    private static void initNews(BigQueryTracker bigQueryTracker, GridDataEventReporter gridDataEventReporter) {
        newsGridDataProxy = new NewsGridDataProxy();
        newsGridDataProxy.setContext(activity.getApplicationContext());
        newsGridDataProxy.setGridDataEventReporter(gridDataEventReporter);
        newsGridDataProxy.init();
        // One image handler pool is shared by the automatic and the manual news.
        PromoCreativeImageHandlerPool imageHandlerPool = new PromoCreativeImageHandlerPool();

        AutoNewsDataParser autoNewsDataParser = new AutoNewsDataParser();
        autoNewsDataParser.setCreativeDataParser(new AutoNewsCreativeDataParser());
        autoNewsManager = new AutoNewsManager();
        autoNewsInteraction = new AutoNewsInteraction();
        initNewsManager(autoNewsManager, autoNewsInteraction, autoNewsDataParser, new AutoNewsEventReporter(),
                bigQueryTracker, imageHandlerPool);

        ManualNewsDataParser manualNewsDataParser = new ManualNewsDataParser();
        manualNewsDataParser.setCreativeDataParser(new ManualNewsCreativeDataParser());
        manualNewsManager = new ManualNewsManager();
        manualNewsInteraction = new ManualNewsInteraction();
        initNewsManager(manualNewsManager, manualNewsInteraction, manualNewsDataParser, new ManualNewsEventReporter(),
                bigQueryTracker, imageHandlerPool);

        // Listening starts after both managers exist, so the listener never sees them null.
        EventBus.getInstance().addListener(-23, newsListener);
        EventBus.getInstance().addListener(-26, newsListener);
    }

    private static void initNewsManager(NewsManager manager, NewsInteraction interaction,
            NewsDataParser parser, NewsEventReporter eventReporter,
            BigQueryTracker bigQueryTracker, PromoCreativeImageHandlerPool imageHandlerPool) {
        eventReporter.setContext(activity);
        eventReporter.setBigQueryTracker(bigQueryTracker);
        eventReporter.setNewsGridDataProxy(newsGridDataProxy);
        manager.setContext(activity.getApplicationContext());
        manager.setNewsGridDataProxy(newsGridDataProxy);
        manager.setNewsDataParser(parser);
        manager.setNewsEventReporter(eventReporter);
        manager.setImageHandlerPool(imageHandlerPool);
        // init runs after every setter, so the manager starts with its proxy, parser, reporter and
        // pool in place.
        manager.init();
        interaction.setNewsManager(manager);
        interaction.setNewsEventReporter(eventReporter);
    }

    /** The start hands over the bridge that tells the game about the news. */
    public static void setCrossPromoController(O7CrossPromoController controller) {
        // newsClosed calls this controller, so it must be set before any news closes; readiness
        // events before it are dropped.
        crossPromoController = controller;
    }

    /**
     * The cached image file of the manual news button to show; "" when there is none (the game
     * shows the default button), null before the SDK is initialised.
     */
    public static String getManualNewsButtonPath() {
        if (manualNewsManager == null) {
            return null;
        }
        NewsContext context = manualNewsManager.getCurrentNewsContext();
        // No context, or news not ready, gives "" so the game shows its default button.
        if (context == null || !manualNewsManager.isNewsReady()) {
            return "";
        }
        ManualNewsButtonHandler button = manualNewsInteraction.getRecommendedUpcomingButtonHandler(context);
        // A button that is not ready yet counts as none.
        return button != null && button.isReady() ? button.getButtonImageHandler().getCache().getFilePath() : "";
    }

    /**
     * The game shows the ready news (automatic, or manual when the player tapped its button): it
     * opens with its upcoming creative, whose impression is sent. False when no news is ready.
     */
    public static boolean newsShown(boolean manual) {
        // Needs init to have run; before it the interactions are null.
        NewsInteraction interaction = manual ? manualNewsInteraction : autoNewsInteraction;
        NewsContext context = interaction.getNewsManager().getCurrentNewsContext();
        if (context == null || !interaction.getNewsManager().isNewsReady()) {
            return false;
        }
        // Replaces any creative kept from an earlier show; opened and shown are reported for this
        // one.
        shownCreativeHandler = interaction.getUpcomingCreativeHandler(context);
        interaction.opened(context);
        return interaction.shown(context, shownCreativeHandler);
    }

    /** The player clicked the shown creative: the click is sent and its action URL opened. */
    public static boolean newsClicked(boolean manual) {
        NewsInteraction interaction = manual ? manualNewsInteraction : autoNewsInteraction;
        NewsContext context = interaction.getNewsManager().getCurrentNewsContext();
        // A click with no show before it, or after a close, is refused.
        if (context == null || shownCreativeHandler == null) {
            return false;
        }
        return interaction.clicked(context, shownCreativeHandler, activity);
    }

    /** The news was closed; the controller hears it. */
    public static boolean newsClosed(boolean manual) {
        NewsInteraction interaction = manual ? manualNewsInteraction : autoNewsInteraction;
        NewsContext context = interaction.getNewsManager().getCurrentNewsContext();
        // Cleared before the close is reported, even when no context is left.
        shownCreativeHandler = null;
        // Without a context, closed is not called and false is returned, but the controller is
        // still told below.
        boolean valid = context != null && interaction.closed(context);
        if (manual) {
            crossPromoController.onManualNewsClosed();
        } else {
            crossPromoController.onAutoNewsClosed();
        }
        return valid;
    }

    private static boolean isGridStored() {
        // A stored grid file with a modified time above 0 counts as a grid kept.
        return Util.lastModifiedData(activity, GridManager.FILE_JSON_RESPONSE) > 0;
    }

    /** The main activity's back press: true when an open ad (a floater) consumed it. */
    public static boolean onBackPressed() {
        // init must have run; adManager is null before it.
        return adManager.onBackPressed();
    }

    /** The automatic interstitials; the game asks it to show one on a transition. */
    public static InterstitialManager getInterstitialManager() {
        return interstitialManager;
    }

    /** The grid, for the parts that follow it (the ad providers). */
    public static GridManager getGridManager() {
        return gridManager;
    }

    /** The callback gets the grid JSON (GridHelper) each time a grid is ready. */
    public static void registerGridHelperCallback(GridHelper.GridHelperCallback callback) {
        GridHelper.getInstance().registerGridHelperCallback(callback);
    }

    public static GameCenter getGameCenter() {
        return gameCenter;
    }

    public static DisplaySafeArea getSafeArea() {
        return DisplayObstructionsHelper.getSafeArea();
    }

    /**
     * Opens the grid's video gallery page over the game; back closes it, or first leaves a
     * fullscreen video. Without a gallery page from the grid nothing opens.
     */
    public static void openVideoGallery(final VideoGalleryCallback callback) {
        // Absent until a grid has given a gallery URL.
        String url = activity.getSharedPreferences(GridManager.PREFS, 0).getString("videoGalleryHtmlUrl", null);
        if (url == null) {
            Logger.warning("O7SDK", "No video gallery from the grid");
            return;
        }
        final VideoEnabledWebView webView = new VideoEnabledWebView(activity);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // On key up, back goes to the web view first (leaving a fullscreen video); when it
                // does not consume it, the dialog's default handling closes the dialog.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webView.onBackPressed();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, by back or otherwise, before the game hears the end.
                webView.destroy();
                callback.onVideoGalleryFinish();
            }
        });
        webView.loadUrl(url);
        dialog.show();
        // Follows show; the finish comes only from the one dismissal, so each start gets one
        // finish.
        callback.onVideoGalleryStart();
    }

    /** The result comes back on the EventBus: -900 subscribed, -901 not subscribed. */
    public static void subscribeToPushNotifications(Activity activity) {
        PushHandler.subscribe(activity);
    }

    public static void unsubscribeToPushNotifications(Activity activity) {
        PushHandler.unsubscribe(activity);
    }

    public static PurchaseManager getIapManager() {
        return iapManager;
    }

    public static boolean getIsPayingUser() {
        return PayingUserUtil.isPayingUser(activity);
    }

    public static O7FullpageAd getRewardedVideos() {
        return O7Ads.getRewardedVideos();
    }

    public static O7BannerAd getBanners() {
        return O7Ads.getBanners();
    }
}
