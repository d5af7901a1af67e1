package com.ixtenix.talkingfriends.ad;

import com.ixtenix.ads.R;
import com.ixtenix.ads.premiums.FloaterPlacements;

/**
 * The app's ad settings.
 */
public class AdParams {

    /** The offline banner: the bundled images it shows, one per fetch in turn. */
    public static class O7Offline {
        /**
         * Resource ids from the ads library's R; the array order sets which image comes first.
         */
        public static int[] bgndRes = {R.drawable.o7offline_banner_1, R.drawable.o7offline_banner_2};
    }

    /** MoPub's ad units: the banner (general, over 13, test) and the floater's (premium). */
    public static class MoPub {
        /**
         * None of these are final, so they are defaults that can be replaced at run time.
         */
        public static String bannerUnitID = "o7-banner";
        /**
         * The twitter-prefixed ids hold the -13plus units.
         */
        public static String twitterBannerUnitID = "o7-banner-13plus";
        public static String testBannerUnitID = "o7-banner-test";
        /**
         * Copied once, when MoPub is first loaded; a later change to FloaterPlacements does not
         * reach these fields.
         */
        public static String premInterstitialUnitID = FloaterPlacements.premInterstitialUnitID;
        public static String premInterstitialUnitID13Plus = FloaterPlacements.premInterstitialUnitID13Plus;
        public static String testPremInterstitialUnitID = FloaterPlacements.testPremInterstitialUnitID;
        public static String interstitialUnitID = "o7-interstitial";
        public static String testInterstitialUnitID = "o7-interstitial-test";
        public static String interstitialVideoUnitID = "o7-interstitial-video";
        public static String testInterstitialVideoUnitID = "o7-interstitial-video-test";
        public static String twitterInterstitialUnitID = "o7-interstitial-13plus";
        public static String twitterInterstitialVideoUnitID = "o7-interstitial-video-13plus";
        public static String interstitialMopubFirstUnitID = "o7-interstitial-first";
        public static String rewardedVideoID = "o7-rewarded";
        public static String testRewardedVideoID = "o7-rewarded-test";
        public static String twitterRewardedVideoUnitID = "o7-rewarded-13plus";
        public static String firstRewardedVideoUnitID = "o7-rewarded-first";
    }

    /** InMobi's placements (general and over 13); the grid gives them. */
    public static class InMobi {
        /**
         * Null until set. InmobiManager.initInMobi hands InMobiSdk.init whatever is here on its
         * first run only.
         */
        public static String accountID;
        /**
         * Boxed so that null can mean not given. Unboxing a null throws, so check before using one
         * as a long.
         */
        public static Long bannerPlacement;
        public static Long bannerPlacement13Plus;
        public static Long interstitialPlacement;
        public static Long interstitialPlacement13Plus;
        public static Long rewardedPlacement;
        public static Long rewardedPlacement13Plus;
    }

    /** WelreNex's placements: the banner, the interstitial and the rewarded video (and tests). */
    public static class WelreNex {
        public static String bannerID = "o7-welrenex-banner";
        public static String testBannerID = "o7-welrenex-banner-test";
        public static String interstitialID = "o7-welrenex-interstitial";
        public static String testInterstitialID = "o7-welrenex-interstitial-test";
        public static String rewardedVideoID = "o7-welrenex-rewarded";
        public static String testRewardedVideoID = "o7-welrenex-rewarded-test";
    }

    /** The game wall SDK's video unit key. */
    public static class Bee7 {
        public static String apiKey = "o7-bee7-clips";
    }

    /** TNK Factory's offer wall: the publisher id, and the test publisher and app it names. */
    public static class TNKFactory {
        public static String pid = "o7-tnk-pid";
        public static String testPid = "o7-tnk-pid-test";
        public static String testAppPackage = "com.ixtenix.tnk.test";
    }

    /** Smaato's publisher and ad spaces (interstitial and clips: general, over 13, second, test); the grid gives them. */
    public static class Smaato {
        /**
         * Boxed like InMobi's: each stays null until set, test ids included, and unboxing a null
         * throws.
         */
        public static Integer publisherID;
        public static Integer interstitialAdspaceID;
        public static Integer interstitialAdspaceID13plus;
        public static Integer interstitialAdspaceID_2nd;
        public static Integer clipAdspaceID;
        public static Integer clipAdspaceID13plus;
        public static Integer clipAdspaceID_2nd;
        public static Integer test_publisherID;
        public static Integer test_adspaceID;
        public static Integer test_clipPublisherID;
        public static Integer test_clipAdspaceID;
    }
}
