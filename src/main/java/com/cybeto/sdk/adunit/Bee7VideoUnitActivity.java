/*
 * Plays a single video app offer full screen for one ad unit, then fades to an end screen showing
 * the offer's icon, name, star rating, blurred creative background and download button. onCreate
 * pulls the offer, prequal config, unit config and listener from the AdUnitManager singleton, and
 * settupContentLayout binds views and click handlers; the player is created lazily by pauseVideo
 * on the first window focus gain. Player callbacks drive the progress bar, the timed reveal of the
 * in-video download and close buttons, and hideVideoShowEnd, which swaps the video layout for the
 * end layout. Flags such as onCloseAlreadyCalled and onVideoEndAlreadyCalled keep listener events
 * from repeating, and onDestroy sends any still owed. A Handler-based buffer timeout first reveals
 * the close button and later forces the end screen when playback stalls.
 */
package com.cybeto.sdk.adunit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.TypedValue;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybeto.sdk.adunit.exoplayer.ExoVideoPlayer;
import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.assets.AssetsManager;
import com.cybeto.sdk.common.assets.AssetsManagerSetBitmapTask;
import com.cybeto.sdk.common.util.IconDrawableHelper;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferDefaultIconListener;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResultImpl;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Reads its ad unit id from the launching Intent's "adUnitId" extra; every listener event carries
 * that id together with the wrapped offer built in onCreate.
 */
public class Bee7VideoUnitActivity extends Activity implements NonObfuscatable {
    private final String TAG = Bee7VideoUnitActivity.class.getSimpleName();

    /**
     * Events the activity reports while it runs; onCreate assigns the AdUnitManager singleton as
     * the implementation. Progress arguments come from the player's getProgress, or 0 when no
     * player has been created yet.
     */
    public interface Bee7VideoUnitInterface {
        void onVideoStart(String adUnitId, AppOfferWithResult offer);

        /**
         * automatic is false when sent from onDestroy or from a finish detected on focus regain;
         * from the player callback it carries the player's own flag.
         */
        void onVideoEnd(int progress, boolean automatic, String adUnitId, AppOfferWithResult offer);

        void onVideoMute(boolean on, String adUnitId, AppOfferWithResult offer);

        void onVideoReplay(String adUnitId, AppOfferWithResult offer);

        /**
         * The activity passes a Callable that dismisses its redirect spinner, so the
         * implementation can close the spinner by calling onReturn.
         */
        void onEndScreenClick(String adUnitId, AppOfferWithResult offer, Callable<Void> onReturn);

        void onVideoScreenClick(String adUnitId, AppOfferWithResult offer, Callable<Void> onReturn);

        void onClose(String adUnitId, AppOfferWithResult offer, int progress);

        void onPause(int progress, String adUnitId, AppOfferWithResult offer);

        void onResume(String adUnitId);

        void onDestroy(String adUnitId);

        /**
         * Sent once, when the in-video download button starts fading in; time is the configured
         * downloadBtnSecs value.
         */
        void onVideoClickEnabled(String adUnitId, AppOfferWithResult offer, int time);

        /**
         * progress here is progressOfVideoAlreadyPlayed, the last positive progress seen in
         * onProgress, not a fresh read from the player.
         */
        void onError(String message, boolean fatal, String adUnitId, AppOfferWithResult offer, int progress);
    }

    /**
     * Subdirectory of the app cache directory that holds downloaded offer icons, one file per icon
     * named by the md5 of its URL string.
     */
    private static final String CACHE_LOCAL_DIR = ".Bee7PublisherImgCache";

    /**
     * Fade lengths in milliseconds for AlphaTransformAnimation: short for the video frame, medium
     * for buttons and the replay layout swap, long for the end screen cross-fade.
     */
    private final long ANIMATION_DURATION_SHORT = 200;
    private final long ANIMATION_DURATION_MEDIUM = 350;
    private final long ANIMATION_DURATION_LONG = 550;
    /**
     * Wait in milliseconds before the end screen fades in after a video ends normally; errors and
     * timeouts use no wait.
     */
    private final long ANIMATION_AFTER_VIDEO_END = 850;

    private RelativeLayout videoLayout;
    private FrameLayout videoFrame;
    private ProgressBar progressBar;
    private ImageView videoMute;

    private RelativeLayout endLayout;

    private ImageView offerIcon;

    private View closeIcon;
    private View videoCloseIcon;

    private DialogSpinnerRedirect dialogSpinnerRedirect;
    private LinearLayout downloadButton;
    private ImageView backgroundImage;

    /**
     * Null until pauseVideo creates the player on the first focus gain; every caller checks for
     * null and falls back to progress 0.
     */
    private VideoPlayerInterface videoPlayerInterface;
    private GameWallConfiguration.VideoPrequalGlobalConfig videoPrequalGlobalConfig;
    private AppOfferWithResult offer;
    /**
     * Bar whose pixel width is set in onProgress in proportion to playback position inside its
     * LinearLayout parent.
     */
    private View videoProgressBar;
    private LinearLayout videoDownload;
    private LinearLayout videoUnitPopup;
    private PublisherConfiguration.VideoAdUnitConfig adUnitConfig;

    private Bee7VideoUnitInterface bee7VideoUnitInterface;

    /**
     * Starts true so the first focus gain treats the video as the visible screen and creates the
     * player; cleared when the end screen fade begins and set again when showVideoLayout's fade
     * begins.
     */
    private boolean videoShown = true;
    private boolean endScreenShown = false;
    /**
     * Both flags stop onDestroy from repeating a close or end event already sent by a click, the
     * back key or a player callback.
     */
    private boolean onCloseAlreadyCalled = false;
    private boolean onVideoEndAlreadyCalled = false;
    /**
     * Set by an end-screen click; onResume then forces the end screen if the spinner is still up,
     * and a replay clears it.
     */
    private boolean onClickWasTriggered = false;

    /**
     * Makes hideVideoShowEnd run once; only showVideoLayout resets it, so a replayed video can
     * reach the end screen again.
     */
    private boolean videoHideAllreadyCalled = false;
    private boolean videoReplay = false; //set once the video is replayed; the timed download and close button reveal is then skipped

    /**
     * True while buffer-timeout runnables are pending; prevents posting a second pair and suspends
     * the progress-based close button toggle in onProgress.
     */
    private boolean timeoutDetector = false;
    /**
     * Set by the first timeout runnable; once true, onProgress keeps the close button shown
     * whatever closeBtnSecs says. No code in this class sets it back to false.
     */
    private boolean showVideoClose = false;

    /**
     * Last focus value acted on by pauseVideo, so repeated calls with the same value do nothing.
     */
    private boolean focus = false;
    /**
     * Set in onPause so focus changes while paused are ignored; cleared in onResume and on any
     * layout change of the video frame.
     */
    private boolean ignoreFocusChange = false;

    private String adUnitId = "";

    /**
     * Kept only so onError can report how far playback got even if the player's current progress
     * is no longer positive.
     */
    private int progressOfVideoAlreadyPlayed = 0;

    /**
     * Created on the thread running field initialisers, the main thread; it carries only the two
     * timeout runnables, so removeCallbacksAndMessages(null) cancels exactly those.
     */
    Handler bufferHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate()");

        // getStringExtra returns null when the extra is missing, which replaces the empty default.
        if(getIntent() != null) {
            adUnitId = getIntent().getStringExtra("adUnitId");
        }

        // The wrapper is built even when the manager has no current offer; that case is only
        // checked after setContentView.
        this.offer = new AppOfferWithResultImpl(AdUnitManager.getInstance().getCurrentAppOffer(adUnitId));
        // Fixed metadata for this unit (video offered, unit type, layout, position 0,0) that
        // travels with every listener event.
        this.offer.setVideoOffered(true);
        this.offer.setUnitType(GameWallConfiguration.UnitType.OFFER_VIDEO);
        this.offer.setLayoutType(GameWallConfiguration.LayoutType.LANDSCAPE_LEFT);
        this.offer.setGameWallPosition(new Pair<>(0, 0));

        videoPrequalGlobalConfig = AdUnitManager.getInstance().getVideoPrequalGlobalConfig();

        this.bee7VideoUnitInterface = AdUnitManager.getInstance();

        adUnitConfig = AdUnitManager.getInstance().getVideoAdUnitConfig(adUnitId);

        // Applied before super.onCreate and again in onResume; the listener it installs reapplies
        // the flags whenever system UI visibility changes.
        setupMainWindowDisplayMode();

        super.onCreate(savedInstanceState);

        // Resources are resolved by name in the host application's package with getIdentifier
        // throughout this class; an unknown name yields 0.
        int contentViewId = getResources().getIdentifier("bee7_video_unit_layout", "layout", getPackageName());
        setContentView(contentViewId);

        // Finishing here skips all view setup, but onDestroy still reports onVideoEnd with
        // progress 0, onClose and onDestroy, since videoShown is true and neither guard flag is
        // set.
        if (offer.getAppOffer() == null) {
            Logger.debug(TAG, "Failed to get current app offer");
            finish();
            return;
        }

        settupContentLayout();
    }

    @Override
    protected void onResume() {
        setupMainWindowDisplayMode();

        super.onResume();

        Logger.debug(TAG, "onResume()");

        // After an end-screen click, coming back while the redirect spinner still shows stops the
        // video and forces the end screen at once instead of resuming playback.
        if (onClickWasTriggered) {

            if (dialogSpinnerRedirect != null && dialogSpinnerRedirect.isShowing()) {

                dialogSpinnerRedirect.dismiss();

                if (videoPlayerInterface != null) {
                    videoPlayerInterface.stopVideo();
                }
                if (videoShown) {
                    hideVideoShowEnd(false);
                }
            }
        }

        // Also dismisses the spinner shown by clickOnVideoDownload, which does not set
        // onClickWasTriggered, so in that case the video resumes on the next focus gain.
        if(dialogSpinnerRedirect != null && dialogSpinnerRedirect.isShowing()) {
            dialogSpinnerRedirect.dismiss();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (bee7VideoUnitInterface != null) {
            bee7VideoUnitInterface.onResume(adUnitId);
        }
        // Re-enables focus handling so the focus gain that follows resume restarts playback
        // through pauseVideo.
        ignoreFocusChange = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.debug(TAG, "onPause()");

        if (bee7VideoUnitInterface != null) {
            // Progress is read before pauseVideo(false) pauses the player.
            bee7VideoUnitInterface.onPause(videoPlayerInterface != null ? videoPlayerInterface.getProgress() : 0,
                    adUnitId, offer);
        }

        // Pauses and then blocks further focus handling until onResume or a frame layout change;
        // on older API levels pausing relies on focus loss alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pauseVideo(false);
            ignoreFocusChange = true;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop()");
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy()");

        // Sent only if the video was still the visible screen and no end event went out, with
        // automatic false.
        if (videoShown && !onVideoEndAlreadyCalled && bee7VideoUnitInterface != null) {
            bee7VideoUnitInterface.onVideoEnd(videoPlayerInterface != null ? videoPlayerInterface.getProgress() : 0, false, adUnitId, offer);
        }
        // Covers exits that did not go through a close button or the back key, such as the system
        // finishing the activity.
        if (!onCloseAlreadyCalled && bee7VideoUnitInterface != null) {
            bee7VideoUnitInterface.onClose(adUnitId, offer, videoPlayerInterface != null ? videoPlayerInterface.getProgress() : 0);
        }
        if (bee7VideoUnitInterface != null) {
            bee7VideoUnitInterface.onDestroy(adUnitId);
        }
        // The player is released after the listener calls above, so their getProgress reads still
        // see the live player.
        if (videoPlayerInterface != null) {
            videoPlayerInterface.onDestroy();
        }

        if(dialogSpinnerRedirect != null && dialogSpinnerRedirect.isShowing()) {
            dialogSpinnerRedirect.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the video plays until the in-video close button is visible or the
        // end screen is shown; onClose is sent first and flagged so onDestroy does not repeat it.
        if (endScreenShown || (videoCloseIcon != null && videoCloseIcon.getVisibility() == View.VISIBLE)) {
            if (bee7VideoUnitInterface != null) {
                bee7VideoUnitInterface.onClose(adUnitId, offer, videoPlayerInterface != null ? videoPlayerInterface.getProgress() : 0);
                onCloseAlreadyCalled = true;
            }
            super.onBackPressed();
        }
    }

    /**
     * focus is the wanted state: true resumes or first creates playback, false pauses it. Calls
     * from onWindowFocusChanged and every global layout pass land here, so a repeated value such
     * as true, true only acts on the first call.
     */
    void pauseVideo(boolean focus) {
        if (focus == this.focus || ignoreFocusChange) {
            return;
        }
        this.focus = focus;

        if (focus) {
            if (videoShown) {
                if (videoPlayerInterface != null) {
                    // If the video finished while the activity lacked focus, the end is reported
                    // and the end screen shown after the usual delay instead of resuming.
                    if (videoPlayerInterface.isFinishedPlaying()) {
                        Logger.debug(TAG, "isFinishedPlaying");
                        if (bee7VideoUnitInterface != null) {
                            bee7VideoUnitInterface.onVideoEnd(videoPlayerInterface.getProgress(), false, adUnitId, offer);
                            onVideoEndAlreadyCalled = true;
                        }
                        hideVideoShowEnd(true);
                    } else {
                        Logger.debug(TAG, "videoPlayerInterface onResume");
                        videoPlayerInterface.onResume();
                        // The timeout is armed each time playback resumes unless one is already
                        // pending; onVideoStart or a buffer end cancels it.
                        if (!timeoutDetector) {
                            postVideoBufferTimeout();
                        }
                    }
                } else if (videoPrequalGlobalConfig != null) {
                    Logger.debug(TAG, "videoPlayerInterface onResume 2");
                    videoPlayerInterface = createExoVideoPlayer();
                    videoPlayerInterface.onResume();

                    // Hides both in-video buttons so their timed reveal starts fresh, and fades
                    // the layout in because onSurfaceView left its alpha at 0.
                    showVideoLayout(false);

                    if (!timeoutDetector) {
                        postVideoBufferTimeout();
                    }
                }
            }
        } else {
            // Focus lost: the player is paused but kept, so the next focus gain resumes it rather
            // than creating a new one.
            if (videoPlayerInterface != null) {
                Logger.debug(TAG, "videoPlayerInterface onPause");
                videoPlayerInterface.onPause();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.debug(TAG, "onWindowFocusChanged: " + hasFocus);
        pauseVideo(hasFocus);
    }

    /**
     * Builds the player for the offer's video URL starting at position 0, muted when the unit
     * config says so. The anonymous listener maps each player event onto this activity's views and
     * listener calls.
     */
    private VideoPlayerInterface createExoVideoPlayer() {
        ExoVideoPlayer player;

        player = new ExoVideoPlayer(this, offer.getAppOffer().getVideoUrl(), 0, (adUnitConfig != null && adUnitConfig.isMuteOn()), false, false, new VideoCallbackListener() {

            // Cached on the first progress update; a parentWidth of 0 means the parent was not
            // measured yet, so it is read again on the next update.
            ViewGroup.LayoutParams progressParams = null;
            float parentWidth = 0;

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public ViewGroup onSurfaceView(TextureView textureView) {
                // The player hands over its TextureView; the frame keeps only this view, and the
                // layout alpha is set to 0 so showVideoLayout's alpha check fades it in.
                Logger.debug(TAG, "onSurfaceView");
                videoFrame.removeAllViews();
                videoFrame.addView(textureView);
                videoLayout.setAlpha(0f);
                return videoFrame;
            }

            @Override
            public void onError(String exception, boolean fatal) {
                Logger.debug(TAG, "onError " + exception);
                // Errors report the last positive progress, then the end screen is shown with no
                // delay.
                if (bee7VideoUnitInterface != null) {
                    bee7VideoUnitInterface.onError(exception, fatal, adUnitId, offer, progressOfVideoAlreadyPlayed);
                }
                hideVideoShowEnd(false);
            }

            @Override
            public void onVideoEnd(int currentVideoProgress, boolean fromNext) {
                Logger.debug(TAG, "onVideoEnd " + currentVideoProgress + ", error " + fromNext);
                if (bee7VideoUnitInterface != null) {
                    bee7VideoUnitInterface.onVideoEnd(currentVideoProgress, fromNext, adUnitId, offer);
                    onVideoEndAlreadyCalled = true;
                }
                // A normal end waits ANIMATION_AFTER_VIDEO_END before the end screen fades in.
                hideVideoShowEnd(true);
            }

            @Override
            public void onTimeToEndUpdate(long timeToEnd) {

            }

            @Override
            public void onVideoStart() {
                Logger.debug(TAG, "onVideoStart");
                if (bee7VideoUnitInterface != null) {
                    bee7VideoUnitInterface.onVideoStart(adUnitId, offer);
                }
                showVideoFrame(true);
                removeVideoBufferTimeout();
            }

            @Override
            public void onBuffer(boolean bufferStart) {
                Logger.debug(TAG, "onBuffer " + bufferStart);
                if (bufferStart) {
                    progressBar.setVisibility(View.VISIBLE);
                    if (!timeoutDetector) {
                        postVideoBufferTimeout();
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    removeVideoBufferTimeout();
                }
            }

            @Override
            public void onProgress(long progress, long max) {

                // Timed button reveal runs only on the first playthrough with a config; after a
                // replay showVideoLayout(true) has already shown both buttons. Progress is
                // compared in milliseconds, so downloadBtnSecs 5 shows the button from progress
                // 5000.
                if (videoReplay == false && adUnitConfig != null) {
                    if ((adUnitConfig.getDownloadBtnSecs() > 0) && progress >= (adUnitConfig.getDownloadBtnSecs() * 1000)) {
                        // The GONE check makes the fade and onVideoClickEnabled happen once;
                        // INVISIBLE during the fade stops later progress updates from starting it
                        // again.
                        if (videoDownload.getVisibility() == View.GONE) {
                            videoDownload.setVisibility(View.INVISIBLE);
                            Animation a = createAlphaShow(videoDownload);
                            a.setDuration(ANIMATION_DURATION_MEDIUM);
                            a.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    videoDownload.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            videoDownload.startAnimation(a);
                            if (bee7VideoUnitInterface != null) {
                                bee7VideoUnitInterface.onVideoClickEnabled(adUnitId, offer, adUnitConfig.getDownloadBtnSecs());
                            }
                        }
                    } else if (videoDownload.getVisibility() != View.GONE) {
                        videoDownload.setVisibility(View.GONE);
                    }

                    // Skipped while a buffer timeout is pending so the timeout's own reveal is not
                    // hidden again.
                    if ((timeoutDetector == false)) {
                        // Shows from closeBtnSecs seconds, e.g. 3 gives progress 3000, or at any
                        // time once the timeout has set showVideoClose.
                        if (((adUnitConfig.getCloseBtnSecs() > 0) && (progress >= 1000 * adUnitConfig.getCloseBtnSecs())) || showVideoClose == true) {
                            if (videoCloseIcon.getVisibility() == View.GONE) {
                                videoCloseIcon.setVisibility(View.INVISIBLE);
                                Animation a = createAlphaShow(videoCloseIcon);
                                a.setDuration(ANIMATION_DURATION_MEDIUM);
                                a.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        videoCloseIcon.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                videoCloseIcon.startAnimation(a);
                            }
                        } else if (videoCloseIcon.getVisibility() != View.GONE) {
                            videoCloseIcon.setVisibility(View.GONE);
                        }
                    }
                }

                // The parent width is read lazily because it is only known after layout; the cast
                // requires the bar to sit in a LinearLayout.
                if (parentWidth == 0) {
                    LinearLayout parent = (LinearLayout) videoProgressBar.getParent();
                    parentWidth = parent.getWidth();
                }

                if (progressParams == null) {
                    progressParams = videoProgressBar.getLayoutParams();
                }

                // Remembered for onError, which may fire after the player's progress is no longer
                // positive.
                if (videoPlayerInterface.getProgress() > 0) {
                    progressOfVideoAlreadyPlayed = videoPlayerInterface.getProgress();
                }

                // Width is parentWidth scaled by progress over max, e.g. 1000 px, max 20000,
                // progress 5000 gives 250 px.
                float newWidth = parentWidth / max * (progress);
                progressParams.width = (int) newWidth;
                videoProgressBar.setLayoutParams(progressParams);
            }
        }, videoPrequalGlobalConfig, new ExoVideoPlayer.GameWallCallback() {
            @Override
            public void refreshGameWall() {
                Logger.debug(TAG, "refreshGameWall");
            }
        });
        return player;
    }

    /**
     * Posts two runnables on bufferHandler: after closeButtonAfterSecs the close button is
     * revealed, and after closeButtonAfterSecs times the factor the video is stopped and the end
     * screen forced. For example 5 seconds with factor 3 gives 5000 ms and 15000 ms. Nothing is
     * posted without a unit config.
     */
    private void postVideoBufferTimeout() {
        if (adUnitConfig == null) {
            return;
        }
        // Set before posting so onBuffer and pauseVideo do not post a second pair while these
        // wait.
        timeoutDetector = true;
        bufferHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The reveal only happens while the video screen is still visible; after it,
                // onProgress keeps the button up through showVideoClose.
                if (videoShown == true) {
                    showVideoClose = true;

                    if (videoCloseIcon.getVisibility() == View.GONE) {
                        videoCloseIcon.setVisibility(View.INVISIBLE);
                        Animation a = createAlphaShow(videoCloseIcon);
                        a.setDuration(ANIMATION_DURATION_MEDIUM);
                        a.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                videoCloseIcon.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        videoCloseIcon.startAnimation(a);
                    }
                }
            }
        }, (long) (adUnitConfig.getCloseButtonAfterSecs() * 1000));

        bufferHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Second stage: closes any redirect spinner, stops playback and shows the end
                // screen without delay if it is not already showing.
                if (dialogSpinnerRedirect != null && dialogSpinnerRedirect.isShowing()) {
                    dialogSpinnerRedirect.dismiss();
                }
                if (videoPlayerInterface != null) {
                    videoPlayerInterface.stopVideo();
                }
                if (videoShown == true) {
                    hideVideoShowEnd(false);
                }
            }
        }, (long) (adUnitConfig.getCloseButtonAfterSecs() * adUnitConfig.getCloseButtonAfterSecsFactor() * 1000));
    }

    /**
     * Cancels both timeout runnables at once and allows a new pair to be posted.
     */
    private void removeVideoBufferTimeout() {
        timeoutDetector = false;
        bufferHandler.removeCallbacksAndMessages(null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void settupContentLayout() {
        // Find views
        videoLayout = (RelativeLayout) findViewById(getResources().getIdentifier("bee7_video_unit_video_layout", "id", getPackageName()));
        videoFrame = (FrameLayout) findViewById(getResources().getIdentifier("bee7_video_unit_video_frame", "id", getPackageName()));

        progressBar = (ProgressBar) findViewById(getResources().getIdentifier("bee7_video_unit_progress_bar", "id", getPackageName()));
        videoMute = (ImageView) findViewById(getResources().getIdentifier("bee7_video_unit_video_mute", "id", getPackageName()));

        endLayout = (RelativeLayout) findViewById(getResources().getIdentifier("bee7_video_unit_end_layout", "id", getPackageName()));
        offerIcon = (ImageView) findViewById(getResources().getIdentifier("bee7_video_unit_offer_icon", "id", getPackageName()));

        TextView offerName = (TextView) findViewById(getResources().getIdentifier("bee7_video_unit_offer_name", "id", getPackageName()));

        View replayIcon = findViewById(getResources().getIdentifier("bee7_video_unit_replay_icon", "id", getPackageName()));

        closeIcon = findViewById(getResources().getIdentifier("bee7_video_unit_close_icon", "id", getPackageName()));
        videoCloseIcon = findViewById(getResources().getIdentifier("bee7_video_unit_video_close_icon", "id", getPackageName()));

        ImageView trademarkIcon = (ImageView) findViewById(getResources().getIdentifier("bee7_video_unit_trademark_icon", "id", getPackageName()));

        LinearLayout ratingLayout = (LinearLayout) findViewById(getResources().getIdentifier("bee7_video_unit_offer_rating_layout", "id", getPackageName()));

        downloadButton = (LinearLayout) findViewById(getResources().getIdentifier("bee7_video_unit_offer_button", "id", getPackageName()));

        backgroundImage = (ImageView) findViewById(getResources().getIdentifier("bee7_video_unit_end_layout_background", "id", getPackageName()));

        videoProgressBar = findViewById(getResources().getIdentifier("bee7_video_unit_video_progress_bar", "id", getPackageName()));

        videoDownload = (LinearLayout) findViewById(getResources().getIdentifier("bee7_video_unit_video_download", "id", getPackageName()));

        videoUnitPopup = (LinearLayout)findViewById(getResources().getIdentifier("bee7_video_unit_popup", "id", getPackageName()));

        // Fill data
        videoMute.setAlpha(0.7f);
        // The frame starts transparent; onVideoStart fades it in once the first frame plays.
        videoFrame.setAlpha(0);

        // The starting mute icon matches the mute flag passed to the player in
        // createExoVideoPlayer.
        if (adUnitConfig != null && adUnitConfig.isMuteOn()) {
            videoMute.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("bee7_video_unit_icon_sound_off_2", "drawable", getPackageName())));
        } else {
            videoMute.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("bee7_video_unit_icon_sound_on_2", "drawable", getPackageName())));
        }

        offerName.setText(offer.getAppOffer().getLocalizedName());

        // The trademark icon is always drawn tinted white.
        trademarkIcon.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

        // Hidden with INVISIBLE, so its space in the layout is kept.
        if (shouldHideFooter()) {
            trademarkIcon.setVisibility(View.INVISIBLE);
        }

        setDownloadButtonBg(adUnitConfig);

        // Runs once, on the first pre-draw when videoLayout is measured, and fits a centred 16:9
        // frame inside it. A 1920x1200 layout gives 1920x1080; a 1920x1000 layout gives height
        // 1080, too tall, so height 1000 and width 1777.
        videoLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                videoLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                int width = videoLayout.getWidth();
                int height = (int) ((width / 16.f) * 9.f);

                if(height > videoLayout.getHeight()) {
                    height = videoLayout.getHeight();
                    width = (int)((height / 9.f) * 16.f);
                }

                RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(width, height);
                frameParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                videoFrame.setLayoutParams(frameParams);

                // The creative URL is loaded as a blurred end-screen background sized to the video
                // layout; any failure, such as a malformed URL, just leaves no background.
                try {
                    URL imgUrl = new URL(offer.getAppOffer().getCreativeUrl());

                    AssetsManagerSetBitmapTask bitmapTask = new AssetsManagerSetBitmapTask(imgUrl, Bee7VideoUnitActivity.this) {
                        @Override
                        public void bitmapLoadedPost(Bitmap bitmap) {
                            if (bitmap != null && backgroundImage != null) {
                                backgroundImage.setImageBitmap(bitmap);
                            }
                        }
                    };

                    bitmapTask.setParams(offer.getAppOffer());
                    AssetsManager.getInstance().runBlurryEndScreenTask(bitmapTask, videoLayout.getWidth(), videoLayout.getHeight(), 0.7f, 3);
                } catch (Exception e) {
                }

                // Returning false drops this draw pass, so the frame is not drawn once at its old
                // size before the new params apply.
                return false;
            }
        });


        // Layout listeners are attached only from Honeycomb, where onLayoutChange exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayoutCallbacks(videoFrame);
        }

        //Setup ratings
        double ratingPoints = offer.getAppOffer().getUserRating();

        // Stars appear only when the rating reaches ratingsMin, or 100.0 without a config. Rating
        // 3.5 gives three full stars, a half star at index 3 and an empty one; rating 4.0 gives
        // four full and one empty, since halfRating is 0.
        if (ratingPoints >= (adUnitConfig != null ? adUnitConfig.getRatingsMin() : 100.0)) {
            int fullRatings = (int) ratingPoints;
            double halfRating = ratingPoints - fullRatings;

            for (int i = 0; i < 5; i++) {
                ImageView star = new ImageView(this);

                Drawable d;

                if (i < fullRatings) {
                    d = getResources().
                            getDrawable(getResources().
                                    getIdentifier("bee7_video_unit_star_full", "drawable", getPackageName()));
                } else if (i == fullRatings && halfRating > 0) {
                    d = getResources().
                            getDrawable(getResources().
                                    getIdentifier("bee7_video_unit_star_half", "drawable", getPackageName()));
                } else {
                    d = getResources().
                            getDrawable(getResources().
                                    getIdentifier("bee7_video_unit_star_empty", "drawable", getPackageName()));
                }
                star.setImageDrawable(d);

                // Size and spacing are read from dimen resources for each star; the last star also
                // gets the right margin.
                int starSize = getResources().getDimensionPixelSize(getResources().getIdentifier("bee7_video_unit_rating_icon_size", "dimen", getPackageName()));
                LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(starSize, starSize);
                starParams.rightMargin = getResources().getDimensionPixelSize(getResources().getIdentifier("bee7_video_unit_rating_spacing", "dimen", getPackageName()));
                star.setLayoutParams(starParams);
                ratingLayout.addView(star);
            }
        }else{
            ratingLayout.setVisibility(View.INVISIBLE);
        }

        // Setup listeners
        dialogSpinnerRedirect = new DialogSpinnerRedirect(this, true);

        videoMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleSound's result picks the icon: true shows sound on and reports unmuted;
                // false, or no player yet, shows sound off and reports muted.
                if (videoPlayerInterface != null && videoPlayerInterface.toggleSound(false)) {
                    Logger.debug(TAG, "toggleSound false");
                    videoMute.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("bee7_video_unit_icon_sound_on_2", "drawable", getPackageName())));
                    if (bee7VideoUnitInterface != null) {
                        bee7VideoUnitInterface.onVideoMute(false, adUnitId, offer);
                    }
                } else {
                    Logger.debug(TAG, "toggleSound true");
                    videoMute.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("bee7_video_unit_icon_sound_off_2", "drawable", getPackageName())));
                    if (bee7VideoUnitInterface != null) {
                        bee7VideoUnitInterface.onVideoMute(true, adUnitId, offer);
                    }
                }
            }
        });

        // Restarts playback and clears onClickWasTriggered so onResume will not force the end
        // screen; videoReplay makes showVideoLayout show both in-video buttons at once and turns
        // off their timed reveal.
        replayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoPlayerInterface != null) {
                    videoPlayerInterface.replayVideo();
                }
                if (bee7VideoUnitInterface != null) {
                    bee7VideoUnitInterface.onVideoReplay(adUnitId, offer);
                }
                onClickWasTriggered = false;
                videoReplay = true;
                showVideoLayout(videoReplay);
            }
        });

        // The end-screen close sends onClose once and finishes; onDestroy then skips its own
        // onClose.
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bee7VideoUnitInterface != null) {
                    bee7VideoUnitInterface.onClose(adUnitId, offer, videoPlayerInterface != null ? videoPlayerInterface.getProgress() : 0);
                    onCloseAlreadyCalled = true;
                }
                finish();
            }
        });

        // Each end-screen element records its own click origin before the shared onEndScreenClick;
        // name and rating share the offer-text origin.
        offerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "Offer name click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_OFFER_TEXT);
                onEndScreenClick();
            }
        });

        ratingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "Ratings click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_OFFER_TEXT);
                onEndScreenClick();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "Download button click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_VIDEO_BTN);
                onEndScreenClick();
            }
        });

        offerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "Offer icon click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_OFFER_ICON);
                onEndScreenClick();
            }
        });

        // The popup area records the video image button origin.
        videoUnitPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "End layout click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_VIDEO_IMG_BTN);
                onEndScreenClick();
            }
        });

        // The in-video close button ends the activity while the video may still play; onDestroy
        // still sends onVideoEnd if no end was reported.
        videoCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bee7VideoUnitInterface != null) {
                    bee7VideoUnitInterface.onClose(adUnitId, offer, videoPlayerInterface != null ? videoPlayerInterface.getProgress() : 0);
                    onCloseAlreadyCalled = true;
                }
                finish();
            }
        });

        // The in-video download button goes through clickOnVideoDownload, which pauses playback
        // rather than leaving the video screen.
        videoDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "video download click");
                offer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_VIDEO_BTN);
                clickOnVideoDownload();
            }
        });

        // Started last, after offerIcon is bound, since setAppOfferIcon throws when the view is
        // null.
        setAppOfferIcon();
    }

    /**
     * Styles both download buttons from the unit config: a top-to-bottom gradient with stroke and
     * corner radius converted from dp, and the overlay colour on their icons and texts. Two
     * identical drawables are built so the views do not share one Drawable instance. Without a
     * config or its UI parameters the layout defaults stay.
     */
    private void setDownloadButtonBg(PublisherConfiguration.VideoAdUnitConfig adUnitConfig) {
        if (adUnitConfig != null && adUnitConfig.getDownloadButtonUiParameters() != null) {
            Logger.debug(TAG, "setDownloadButtonBg");

            final PublisherConfiguration.VideoAdUnitConfig.DownloadButtonUiParameters buttonUiParameters = adUnitConfig.getDownloadButtonUiParameters();

            int[] colors = {buttonUiParameters.getStartColor(), buttonUiParameters.getEndColor()};

            float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonUiParameters.getCornerRadius(), getResources().getDisplayMetrics());

            GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

            shape.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonUiParameters.getStrokeWidth(), getResources().getDisplayMetrics()), buttonUiParameters.getStrokeColor());

            shape.setCornerRadius(cornerRadius);

            int[] colors1 = {buttonUiParameters.getStartColor(), buttonUiParameters.getEndColor()};

            GradientDrawable shape1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors1);

            shape1.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonUiParameters.getStrokeWidth(), getResources().getDisplayMetrics()), buttonUiParameters.getStrokeColor());

            shape1.setCornerRadius(cornerRadius);

            // setBackground exists from API 16; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                downloadButton.setBackground(shape);
                videoDownload.setBackground(shape1);
            } else {
                downloadButton.setBackgroundDrawable(shape);
                videoDownload.setBackgroundDrawable(shape1);
            }


            ImageView videoDownloadIcon = (ImageView) findViewById(getResources().getIdentifier("bee7_video_unit_video_download_icon", "id", getPackageName()));

            ImageView downloadButtonIcon = (ImageView) findViewById(getResources().getIdentifier("bee7_video_unit_offer_button_icon", "id", getPackageName()));

            videoDownloadIcon.setColorFilter(buttonUiParameters.getOverlayColor());

            downloadButtonIcon.setColorFilter(buttonUiParameters.getOverlayColor());

            TextView videoDownloadText = (TextView) findViewById(getResources().getIdentifier("bee7_video_unit_video_download_text", "id", getPackageName()));
            TextView downloadButtonText = (TextView) findViewById(getResources().getIdentifier("bee7_video_unit_offer_button_text", "id", getPackageName()));

            videoDownloadText.setTextColor(buttonUiParameters.getOverlayColor());
            downloadButtonText.setTextColor(buttonUiParameters.getOverlayColor());
        }
    }

    /**
     * Acts only when both the listener and the player exist: shows the spinner, pauses playback
     * and reports a video-screen click with a Callable that dismisses the spinner.
     * onClickWasTriggered is not set, so returning later resumes the video.
     */
    private void clickOnVideoDownload() {
        if (bee7VideoUnitInterface != null && videoPlayerInterface != null) {
            Logger.debug(TAG, "bee7VideoUnitInterface clickOnVideoDownload");

            if(dialogSpinnerRedirect != null) {
                Logger.debug(TAG, "dialogSpinnerRedirect show()");
                dialogSpinnerRedirect.show();
            }

            if (videoPlayerInterface != null) {
                videoPlayerInterface.onPause();
            }

            bee7VideoUnitInterface.onVideoScreenClick(adUnitId, offer, new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    if (dialogSpinnerRedirect != null && dialogSpinnerRedirect.isShowing()) {
                        dialogSpinnerRedirect.dismiss();
                    }
                    return null;
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setLayoutCallbacks(View view) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ignoreFocusChange = false;
            }
        });
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pauseVideo(getWindow().getDecorView().hasWindowFocus());
            }
        });
    }

    /**
     * Loads the large offer icon on a new thread: no URL gives the default icon; otherwise a
     * cached file is decoded, then a download is tried and stored, and if both fail the default
     * icon is used. Bitmaps are always set on the main thread.
     */
    private void setAppOfferIcon() {
        if (offerIcon == null) {
            throw new IllegalStateException("GameWallUnit icon view or spinner view must not be null!");
        }

        final int inDpi;
        // Density 2.0 gives 320 dpi, the target density passed to makeBitmap.
        inDpi = (int) (getResources().getDisplayMetrics().density * 160f);

        // Posts results from the worker thread to the main looper, where the ImageView can be
        // touched.
        final Handler mainHandler = new Handler(getMainLooper());

        Thread runnable = new Thread(new Runnable() {

            @Override
            public void run() {
                final AppOffer.IconUrlSize size = AppOffer.IconUrlSize.LARGE;
                final URL iconUrl = offer.getAppOffer().getIconUrl(size);

                // Without a URL the default icon is requested on the UI thread and the worker
                // stops.
                if (iconUrl == null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            offer.getAppOffer().getDefaultIconBitmap(Bee7VideoUnitActivity.this, size, new AppOfferDefaultIconListener() {
                                @Override
                                public void onDefaultIcon(Bitmap bitmap) {
                                    offerIcon.setImageBitmap(bitmap);
                                }
                            });
                        }
                    });
                    return;
                }

                // Check for cache
                File cacheDir = new File(getCacheDir(), CACHE_LOCAL_DIR);
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                // The cache file name is the md5 of the full URL string, so each distinct URL maps
                // to its own file.
                final File cacheFile = new File(cacheDir, IconDrawableHelper.md5(iconUrl.toString()));

                byte[] data = IconDrawableHelper.readFromDisk(cacheFile);

                // A null decode means the cached bytes are not an image, so the file is deleted
                // and a download follows; out of memory is only logged and the file kept, while
                // any other throwable also deletes it.
                if (data != null) {
                    try {
                        final Bitmap icon = IconDrawableHelper.makeBitmap(data, inDpi, Bee7VideoUnitActivity.this);
                        if (icon != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    offerIcon.setImageBitmap(icon);
                                }
                            });

                            return;
                        } else {
                            // Not an image delete it.
                            IconDrawableHelper.deleteFromDisk(cacheDir, iconUrl);
                        }
                    } catch (OutOfMemoryError e) {
                        Logger.debug(TAG, e, "Failed to get bitmap " , iconUrl);// Couldn't allocate bitmap for icon.
                    } catch (Throwable e) {
                        Logger.debug(TAG, e, "Failed to get bitmap " , iconUrl); // Something was not OK with icon bitmap. Delete it.
                        IconDrawableHelper.deleteFromDisk(cacheDir, iconUrl);
                    }
                }

                // Icon is not in cache, try download
                Logger.debug(TAG, "Downloading icon started: " , iconUrl);
                // Downloaded bytes are stored before decoding, so they stay on disk even when
                // makeBitmap returns null.
                byte[] iconData = IconDrawableHelper.download(iconUrl);
                if (iconData != null) {
                    IconDrawableHelper.storeToDisk(cacheDir, iconData, iconUrl);
                    final Bitmap icon = IconDrawableHelper.makeBitmap(iconData, inDpi, Bee7VideoUnitActivity.this);
                    if (icon != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                offerIcon.setImageBitmap(icon);
                            }
                        });

                        return;
                    }
                } else {
                    Logger.debug(TAG, "Can't get icon " , iconUrl);
                }

                // Reached when the download fails or its bytes do not decode; the default icon is
                // shown instead.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        offer.getAppOffer().getDefaultIconBitmap(Bee7VideoUnitActivity.this, size, new AppOfferDefaultIconListener() {
                            @Override
                            public void onDefaultIcon(Bitmap bitmap) {
                                offerIcon.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
            }
        });
        // The thread is not joined or tracked; its posts may run after the activity has finished.
        runnable.start();
    }

    /**
     * Shows the spinner, hands the listener a Callable that dismisses it, then sets
     * onClickWasTriggered so onResume forces the end screen. Without a listener the click does
     * nothing.
     */
    private void onEndScreenClick() {
        if (bee7VideoUnitInterface != null) {
            if (dialogSpinnerRedirect != null) {
                Logger.debug(TAG, "dialogSpinnerRedirect show()");
                dialogSpinnerRedirect.show();
            }
            bee7VideoUnitInterface.onEndScreenClick(adUnitId, offer, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    Logger.debug(TAG, "bee7VideoUnitInterface onEndScreenClick callable");
                    if (dialogSpinnerRedirect != null) {
                        dialogSpinnerRedirect.dismiss();
                        Logger.debug(TAG, "dialogSpinnerRedirect hide()");
                    }
                    return null;
                }
            });
            onClickWasTriggered = true;
        }
    }

    /**
     * Writes the view's real alpha property on each frame instead of using the Transformation, so
     * the alpha stays after the animation ends; showVideoLayout and showVideoFrame rely on this by
     * checking getAlpha. From 0 to 1 at time 0.25 gives alpha 0.25.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AlphaTransformAnimation extends Animation {
        private View view;
        private float fromAlpha;
        private float toAlpha;

        public AlphaTransformAnimation(View view, float fromAlpha, float toAlpha) {
            this.view = view;
            this.fromAlpha = fromAlpha;
            this.toAlpha = toAlpha;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // A time above 1 makes the view jump back to fromAlpha rather than go past toAlpha.
            if (interpolatedTime > 1.0f) {
                interpolatedTime = 0.0f;
            }
            float alpha = fromAlpha + ((toAlpha - fromAlpha) * interpolatedTime);

            view.setAlpha(alpha);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showVideoLayout(boolean replay) {

        // Reset so the next end, error or timeout can run hideVideoShowEnd again.
        videoHideAllreadyCalled = false;
        if (replay == true) {
            videoDownload.setVisibility(View.VISIBLE);
            videoCloseIcon.setVisibility(View.VISIBLE);
        } else {
            videoDownload.setVisibility(View.GONE);
            videoCloseIcon.setVisibility(View.GONE);
        }

        Logger.debug(TAG, "showVideoLayout()");

        // Fades in only when the layout is fully transparent, as it is after onSurfaceView or
        // after hideVideoShowEnd's fade; visibility is restored when the fade starts.
        if (videoLayout != null && videoLayout.getAlpha() <= 0) {
            Animation a = createAlphaShow(videoLayout);
            a.setDuration(ANIMATION_DURATION_MEDIUM);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (videoLayout != null) {
                        videoLayout.setAlpha(0f);
                        videoLayout.setVisibility(View.VISIBLE);
                    }
                    videoShown = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            videoLayout.startAnimation(a);
        }

        // The end screen fades out only when visible with alpha above 0; endScreenShown drops at
        // once so the back key is ignored again.
        if (endLayout != null && endLayout.getAlpha() > 0 && endLayout.getVisibility() == View.VISIBLE) {
            Animation a = createAlphaHide(endLayout);
            a.setDuration(ANIMATION_DURATION_MEDIUM);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    endScreenShown = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (endLayout != null) {
                        endLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            endLayout.startAnimation(a);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showVideoFrame(boolean show) {

        if (show) {
            if (videoFrame != null && videoFrame.getAlpha() <= 0) {
                Animation a = createAlphaShow(videoFrame);
                a.setDuration(ANIMATION_DURATION_SHORT);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (videoFrame != null) {
                            videoFrame.setAlpha(0f);
                            videoFrame.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                videoFrame.startAnimation(a);
            }
        } else if (videoFrame != null && videoFrame.getAlpha() > 0) {
            Animation a = createAlphaHide(videoFrame);
            a.setDuration(ANIMATION_DURATION_SHORT);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (videoFrame != null) {
                        videoFrame.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            videoFrame.startAnimation(a);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void hideVideoShowEnd(boolean withDelay) {
        if (videoHideAllreadyCalled) {
            return;
        }
        videoHideAllreadyCalled = true;
        timeoutDetector = false;
        bufferHandler.removeCallbacksAndMessages(null);
        Logger.debug(TAG, "hideVideoShowEnd(), enableDelay " + withDelay);
        long delay = !withDelay ? 0 : ANIMATION_AFTER_VIDEO_END;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE here, then VISIBLE with alpha 0 when the fade starts, so the end
                // screen never flashes at full opacity.
                endLayout.setVisibility(View.INVISIBLE);
                Animation a = createAlphaShow(endLayout);
                a.setDuration(ANIMATION_DURATION_LONG);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (endLayout != null) {
                            endLayout.setVisibility(View.VISIBLE);
                            endLayout.setAlpha(0f);
                        }
                        endScreenShown = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        showVideoFrame(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                endLayout.startAnimation(a);

                a = createAlphaHide(videoLayout);
                a.setDuration(ANIMATION_DURATION_LONG);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // videoShown drops when the fade starts, so onDestroy and the timeout
                        // runnables treat the video as no longer shown.
                        videoShown = false;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (videoLayout != null) {
                            videoLayout.setVisibility(View.GONE);
                            // Width 0 empties the bar for a replay; height stays MATCH_PARENT.
                            videoProgressBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
                        }
                        System.gc();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                videoLayout.startAnimation(a);
            }
        }, delay);
    }

    /**
     * Fade from fully opaque to transparent; the caller sets duration and listener.
     */
    public Animation createAlphaHide(View view) {
        return new AlphaTransformAnimation(view, 1, 0);
    }

    public Animation createAlphaShow(View view) {
        return new AlphaTransformAnimation(view, 0, 1);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupMainWindowDisplayMode() {
        setSystemUiVisibilityMode().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
            }
        });
    }

    /**
     * From API 19 the bars are hidden in sticky immersive mode with layout behind them; on API 14
     * to 18 the bars are only dimmed with low profile. Returns the decor view so the caller can
     * attach the listener.
     */
    private View setSystemUiVisibilityMode() {
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= 19) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= 14) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        return decorView;
    }

    /**
     * Joins language and country, e.g. zh and CN into zh_CN, and compares it to zh_CN ignoring
     * case; any exception returns false, so the footer stays visible.
     */
    private boolean shouldHideFooter() {
        try {
            String languageCode = Utils.getLanguageCode();
            String countryCode = Utils.getCountryCode();
            String currentCode = languageCode + "_" + countryCode;
            return "zh_CN".equalsIgnoreCase(currentCode);
        } catch (Exception e) {
            return false;
        }
    }
}
