package com.mintegral.msdk.out;

import java.util.List;

/**
 * Stand-in for the Mintegral SDK's native listener types (not the real SDK).
 */
public class NativeListener {

    public static class Template {
        public Template(int type, int count) {
        }
    }

    public interface NativeAdListener {
        void onAdClick(Campaign campaign);

        void onAdFramesLoaded(List<Frame> frames);

        void onAdLoadError(String errorMessage);

        void onAdLoaded(List<Campaign> campaigns, int templateType);

        void onLoggingImpression(int adType);
    }
}
