package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.mopub.common.MoPub;
import com.mopub.mraid.MraidBridge;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for MoPub's banner view (not the real SDK): a load answers on the main looper after
 * {@link #LOAD_MILLIS} with the creative {@link #creativeHtml} in a web view, or no-fill when a
 * test sets {@link #answerNoFill}; the creative's {@code mraid.close()} reports the ad collapsed.
 * Each load is recorded in {@link MoPub#requests}.
 */
public class MoPubView extends FrameLayout {

    /** How long a load takes. */
    public static final long LOAD_MILLIS = 100;

    /** Set by a test so that every load answers no-fill. */
    public static boolean answerNoFill;

    /** The creative the ad server serves (a test names the ad's positions in it). */
    public static String creativeHtml = "<html><body></body></html>";

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private BannerAdListener mListener;
    private String mAdUnitId;
    private String mKeywords;
    private boolean mTesting;

    public MoPubView(Context context) {
        super(context);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void setTesting(boolean testing) {
        mTesting = testing;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    public Activity getActivity() {
        return (Activity) getContext();
    }

    public void loadAd() {
        MoPub.requests.add(mAdUnitId + " " + mKeywords + (mTesting ? " test" : ""));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (answerNoFill) {
                    mListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                    return;
                }
                Map<String, String> serverExtras = new HashMap<>();
                serverExtras.put("Html-Response-Body", creativeHtml);
                loadCustomEvent("com.mopub.mraid.MraidBanner", serverExtras);
            }
        }, LOAD_MILLIS);
    }

    /** Shows the served creative in place of the previous one and reports the fill. */
    protected void loadCustomEvent(String customEventClassName, Map<String, String> serverExtras) {
        removeAllViews();
        MraidBridge.MraidWebView webView = new MraidBridge.MraidWebView(getContext(), new Runnable() {
            @Override
            public void run() {
                mListener.onBannerCollapsed(MoPubView.this);
            }
        });
        webView.loadData(serverExtras.get("Html-Response-Body"), "text/html", "UTF-8");
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mListener.onBannerLoaded(this);
    }
}
