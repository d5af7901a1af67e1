package com.mopub.mraid;

import android.content.Context;
import android.webkit.WebView;

/**
 * Stand-in for MoPub's MRAID bridge (not the real SDK): the creative's web view, whose
 * {@code mraid.close()} closes the ad.
 */
public class MraidBridge {

    public static class MraidWebView extends WebView {

        private final Runnable mOnClose;

        public MraidWebView(Context context, Runnable onClose) {
            super(context);
            mOnClose = onClose;
        }

        @Override
        public void loadUrl(String url) {
            super.loadUrl(url);
            if ("javascript:mraid.close()".equals(url)) {
                post(mOnClose);
            }
        }
    }
}
