package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.mopub.common.MoPub;
import com.mopub.mraid.MraidBridge;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for MoPub's banner view (not the real SDK), of the standard banner size (320x50 dp) as
 * far as its place allows: a load asks the ad server ({@link MoPub#adServerUrl}, path /m/ad with
 * the ad unit as id) for its creative and answers on the main looper after {@link #LOAD_MILLIS}
 * with it in a web view, or no-fill when the server has none or a test sets {@link #answerNoFill};
 * the creative's {@code mraid.close()} reports the ad collapsed. Each load is recorded in
 * {@link MoPub#requests}.
 */
public class MoPubView extends FrameLayout {

    /** How long a load takes. */
    public static final long LOAD_MILLIS = 100;

    /** Set by a test so that every load answers no-fill. */
    public static boolean answerNoFill;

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

    /** The banner takes the SDK's standard banner size, 320x50 dp, as far as its place allows. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        super.onMeasure(MeasureSpec.makeMeasureSpec(resolveSize(Math.round(320 * density), widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resolveSize(Math.round(50 * density), heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    /**
     * Ignored here; with auto-refresh enabled, the real MoPub banner loads a new ad on a timer.
     */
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
        final String url = MoPub.adServerUrl + "/m/ad?id=" + Uri.encode(mAdUnitId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String creative = answerNoFill ? null : fetch(url);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (creative == null) {
                            mListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                            return;
                        }
                        Map<String, String> serverExtras = new HashMap<>();
                        serverExtras.put("Html-Response-Body", creative);
                        loadCustomEvent("com.mopub.mraid.MraidBanner", serverExtras);
                    }
                }, LOAD_MILLIS);
            }
        }).start();
    }

    /** The ad server's creative, or null when it has none. */
    private static String fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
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
