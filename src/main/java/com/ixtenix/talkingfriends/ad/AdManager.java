package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.utils.O7AdInfo;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;

/**
 * The older banner ad manager, as its providers call it; the app's callback is set at the start.
 */
public abstract class AdManager extends BaseAdManager {

    /**
     * Static and shared by every manager. It is null until setAdManagerCallback runs, and
     * AdProviderBase.getCarrier dereferences it.
     */
    private static AdManagerCallback sAdManagerCallback;

    public static AdManagerCallback getAdManagerCallback() {
        return sAdManagerCallback;
    }

    public static void setAdManagerCallback(AdManagerCallback adManagerCallback) {
        sAdManagerCallback = adManagerCallback;
    }

    /** The advertising id and its limit-ad-tracking flag. */
    public static O7AdInfo getAdInfo(Activity activity) {
        return O7Ads.getO7AdInfo();
    }

    /** The age gate's gender code: 1 male, 2 female, -1 unknown. */
    public static int getAgeGateUserGender(Context context) {
        return new AgeGateInfo(context).getAgeGateUserGender().getValue();
    }

    public abstract Activity getActivity();

    public abstract boolean runAdsInTestMode();

    public abstract boolean isInDebugMode();

    public abstract boolean canShowFullPageAd();

    public abstract int getNCycle();

    public abstract int getAdWidthLP();

    public abstract int getAdHeightLP();

    public abstract int getAgeGateYearOfBirth();

    public abstract void incMenuDisabled();

    public abstract void decMenuDisabled();

    public abstract void softPause();

    public abstract void softResume();

    /** A full-page ad of the named provider is about to show. */
    public void checkIfInterstitialWillBeShown(String adProviderName) {
        // This only logs. "adProvider" goes as the group and the name as the one param, and
        // nothing here stops the show.
        logEvent("FullPageAdWillShow", "adProvider", adProviderName);
    }

    public abstract void bannerExpanded();

    public abstract void bannerCollapsed();

    public abstract void logEvent(String eventId, String group, String... params);

    /**
     * A boolean third argument picks this overload; a call with only strings takes the other one.
     */
    public abstract void logEvent(String eventId, String group, boolean userBehaviour, String... params);
}
