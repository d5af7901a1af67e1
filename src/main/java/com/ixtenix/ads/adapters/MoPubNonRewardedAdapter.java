/*
 * Loads and shows a MoPub full-page interstitial, turning MoPub's interstitial callbacks into the
 * base adapter's load, show, click and close events. fetch creates a new MoPubInterstitial each
 * time, with the unit id picked by test mode and a comma-joined keyword string. show displays
 * whichever instance the latest fetch created. The keywords cover installed apps from stored grid
 * data, app and device details, a user id when the age gate permits, and age and gender in IBA
 * mode.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdParams;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MoPubNonRewardedAdapter extends FullpageAdapter<MoPubNonRewardedAdapter.GridParams> implements MoPubInterstitial.InterstitialAdListener {

    private static final String TAG = "MoPubNonRewardedAdapter";

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        public GridParams() {}

        public GridParams(String placement) {
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    /**
     * Replaced on every fetch and null until the first one, so show must come after a fetch.
     */
    private MoPubInterstitial mMopub;

    public MoPubNonRewardedAdapter(Context context, String id, O7AdType adType) {
        super(context, id, adType);
    }

    @Override
    public void fetch(Activity activity) {
        getLogger().debug("fetch()");

        // Each fetch builds a new interstitial and registers this adapter as its listener before
        // loading.
        mMopub = new MoPubInterstitial(activity, getId(isTestMode()));
        mMopub.setInterstitialAdListener(this);
        mMopub.setKeywords(getKeywords(activity));
        mMopub.load();
    }

    @Override
    public void show(Activity activity) {
        getLogger().debug("show()");
        mMopub.show();
    }

    private String getId(boolean testMode) {
        return testMode ? AdParams.MoPub.testInterstitialUnitID : getGridParams().placement;
    }

    private String getKeywords(Activity activity) {

        Map<String, String> keywords = new HashMap<>();

        // The stored grid data is read on every keyword build; an IOException only leaves out the
        // installed-app keywords.
        try {
            String oldData = Util.retrieveData(activity, "gridData");
            String installedApps = Util.getIas(activity, oldData);
            if (installedApps != null) {
                String[] apps = installedApps.split(",");
                for (String app : apps) {
                    keywords.put(app, "1");
                }
            }
        } catch (IOException ioe) {

        }

        // These puts come after the app entries, so they overwrite any app entry with the same
        // key.
        keywords.put("o7v", FunNetworks.getVersion());
        keywords.put("o7lc", Locale.getDefault().getLanguage());
        keywords.put("o7wifi", Util.isWifi(activity) + "");
        keywords.put("o7appid", activity.getPackageName() + "");

        // o7uid is sent only when the age-gate ad info allows it, using that info's ID if present
        // and getUserID otherwise.
        if (getAgeGateInfo().getO7AdInfo().canUse) {
            if (getAgeGateInfo().getO7AdInfo().ID != null) {
                keywords.put("o7uid", getAgeGateInfo().getO7AdInfo().ID + "");
            } else {
                keywords.put("o7uid", getUserID(activity) + "");
            }
        }

        if (isIBAMode()) {
            if (getAgeGateInfo().canPassAge()) {
                int year = getAgeGateInfo().getAgeGateYearOfBirth();

                if (year > 0) {
                    // Age is the current calendar year minus the birth year, and it is sent only
                    // for a positive birth year.
                    keywords.put("m_age", (Calendar.getInstance().get(Calendar.YEAR) - year) + "");
                }
            }

            if (getAgeGateInfo().canPassGender()) {
                int gender = getAgeGateInfo().getAgeGateUserGender().getValue();

                // 1 sends m and 2 sends f; other gender values leave m_gender out.
                if (gender == 1) {
                    keywords.put("m_gender", "m");
                }

                if (gender == 2) {
                    keywords.put("m_gender", "f");
                }
            }
        }

        // Joins the entries as key:value,key:value with the last comma removed; the order follows
        // HashMap iteration, and an empty map gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : keywords.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append(",");
        }

        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    protected String getUserID(Activity activity) {
        return Util.getUniqueUserID(activity);
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        getLogger().debug("onInterstitialLoaded()");
        super.onAdLoadSuccess();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        getLogger().debug("onInterstitialFailed()");
        // NO_FILL is passed through as is; all other error codes become OTHER.
        if (errorCode == MoPubErrorCode.NO_FILL) {
            super.onAdLoadFailed(O7LoadStatus.NO_FILL);
        } else {
            super.onAdLoadFailed(O7LoadStatus.OTHER);
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        getLogger().debug("onInterstitialShown()");
        super.onAdShowSuccess();
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        getLogger().debug("onInterstitialClicked()");
        super.onAdClicked();
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        getLogger().debug("onInterstitialDismissed()");
        // Dismissal is reported as a close with the flag set to false.
        super.onAdClosed(false);
    }

    @Override
    public String getPlacementId() {
        return getGridParams().placement;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

}
