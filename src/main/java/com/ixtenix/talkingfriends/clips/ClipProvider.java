package com.ixtenix.talkingfriends.clips;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

/**
 * The older rewarded video clips: a network's clip loads (the caller waits up to the timeout),
 * shows, and its completion is reported with the reward earned; then the next clip preloads.
 */
public abstract class ClipProvider<T extends BaseAdManager.GridParams> {

    private static final String TAG = "ClipProvider";
    /** How long a load waits for the network, in milliseconds. */
    protected long timeout = BaseAdManager.AD_REFRESH_TIMEOUT;
    /**
     * Volatile, as loads run on other threads (see preloadVideo) while callers read it.
     */
    protected volatile boolean hasClip;
    private T gridParams;

    public abstract String getProviderID();

    public abstract String getIAPUID();

    public abstract String getO7CallProviderID();

    public void setup() {
    }

    /** Loads a clip; true when one is ready to show. */
    public abstract boolean loadClip();

    public abstract boolean showClip();

    public void onResume() {
    }

    public void onPause() {
    }

    /** Clips keep no points of their own. */
    protected int getPoints() {
        // Always 0 here.
        return 0;
    }

    protected boolean spendPoints(Activity activity, int points) {
        // Always succeeds, as clips keep no points to spend.
        return true;
    }

    protected abstract T newGridParams();

    public T getGridParams() {
        // Made by the subclass on first use and then kept.
        if (gridParams == null) {
            gridParams = newGridParams();
        }
        return gridParams;
    }

    protected Activity getActivity() {
        return AdManager.getAdManagerCallback().getActivity();
    }

    protected AdManager getAdManager() {
        return AdManager.getAdManagerCallback().getAdManager();
    }

    protected boolean isInDebugMode() {
        return AdManager.getAdManagerCallback().isInDebugMode();
    }

    protected boolean isInTestMode() {
        return getAdManager().runAdsInTestMode();
    }

    protected static boolean canUseOver13AdPositions() {
        return BaseAdManager.canUseOver13AdPositions();
    }

    /** An over-13 clip needs the age gate passed. */
    protected boolean canUse(boolean is13plus) {
        // A clip that is not over-13 is always usable; an over-13 one only once the age gate is
        // passed.
        return !is13plus || canUseOver13AdPositions();
    }

    /** The reward of one watched clip. */
    protected int getAmount() {
        return 1;
    }

    protected void videoCompleted() {
        // Watched to the end: reward getAmount(), which is 1 unless a subclass overrides it.
        videoCompleted(getAmount(), false);
    }

    /** The clip closed, with the reward earned (0 when not watched to the end). */
    protected void videoCompleted(int amount, boolean cancelled) {
        Logger.debug(TAG, "%s completed, reward %d", getProviderID(), amount);
        // The provider id is the param name and the amount its value as text, e.g. 1 is sent as
        // "1".
        AdManager.getAdManagerCallback().logEvent("VideoClipCompleted", getProviderID(), String.valueOf(amount));
    }

    /** Loads the next clip off the main thread, as loads wait for the network. */
    protected void preloadVideo() {
        // Each call starts its own thread, since loadClip may block up to the timeout waiting for
        // the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadClip();
            }
        }).start();
    }

    protected void preloadVideoDelayed() {
        // Waits timeout ms on the main looper (AD_REFRESH_TIMEOUT unless changed), then
        // preloadVideo moves the load itself off the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                preloadVideo();
            }
        }, timeout);
    }
}
