/*
 * Loads one MoPub banner view per fetch and turns its listener callbacks into the base adapter's
 * load, fail and click events. Each fetch builds a fresh MoPubView with auto-refresh off and picks
 * the unit id by test mode. It also attaches a keyword string built from stored installed-app
 * data, grid position, size, device and app details, and age-gate information. getView returns
 * whichever view the latest fetch created.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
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

public class MoPubBannerAdapter extends BannerAdapter<MoPubBannerAdapter.GridParams> implements MoPubView.BannerAdListener {

    private static final String TAG = "MoPubBannerAdapter";

    /**
     * Grid configuration holding the MoPub ad unit id; getParams renders it as placement=<value>,
     * which reads placement=null when unset.
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        public GridParams() {
        }

        public GridParams(String placement) {
            this.placement = placement;
        }

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    private MoPubView adView;

    private boolean isMopubFirst = false;

    /**
     * Read once in the constructor; it stays null if reading the stored grid data throws, and then
     * no installed-app keywords are sent.
     */
    private String installedApps = null;

    public MoPubBannerAdapter(Context context, String id, O7AdType adType) {
        super(context, id, adType);

        try {
            String oldData = Util.retrieveData(context, "gridData");
            installedApps = Util.getIas(context, oldData);
        } catch (IOException ioe) {
        }
    }

    private String getId(boolean testMode) {
        return testMode ? AdParams.MoPub.testBannerUnitID : getGridParams().placement;
    }

    @Override
    public void fetch(Activity activity) {
        // A new view replaces the previous one on every fetch, and getView returns only the
        // newest.
        adView = new MoPubView(activity);
        adView.setBannerAdListener(this);
        adView.setTesting(isTestMode());
        // do not auto refresh
        adView.setAutorefreshEnabled(false);
        adView.setAdUnitId(getId(isTestMode()));
        adView.setKeywords(getKeywords(activity));
        adView.loadAd();
    }

    protected String getUserID(Activity activity) {
        return Util.getUniqueUserID(activity);
    }

    /**
     * Returns this so the call can be chained after construction; the flag only adds the
     * o7mopubfirst keyword.
     */
    public MoPubBannerAdapter enableMopubFirstMode() {
        isMopubFirst = true;
        return this;
    }

    private String getKeywords(Activity activity) {

        Map<String, String> keywords = new HashMap<>();

        // Each comma-separated app entry becomes its own key with value 1; a later put with the
        // same key, such as o7v, overwrites it.
        if (installedApps != null) {
            String[] apps = installedApps.split(",");
            for (String app : apps) {
                keywords.put(app, "1");
            }
        }

        if (isMopubFirst) {
            // Only the first grid position, index 0, is marked 1; every other index gets 0.
            keywords.put("o7mopubfirst", getGridIndex() == 0 ? "1" : "0");
        }

        keywords.put("o7seqcount", getGridIndex() + "");

        keywords.put("o7w", getWidth() + "");
        keywords.put("o7h", getHeight() + "");

        keywords.put("o7v", FunNetworks.getVersion());
        keywords.put("o7lc", Locale.getDefault().getLanguage());
        keywords.put("o7wifi", Util.isWifi(activity) + "");
        keywords.put("o7appid", activity.getPackageName() + "");

        // A user id is sent only when the age-gate ad info allows it, and its own ID is preferred
        // over the locally derived one.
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
                    // Age is the plain difference between the current calendar year and the birth
                    // year; a birth year that is not positive adds nothing.
                    keywords.put("m_age", (Calendar.getInstance().get(Calendar.YEAR) - year) + "");
                }
            }

            if (getAgeGateInfo().canPassGender()) {
                int gender = getAgeGateInfo().getAgeGateUserGender().getValue();

                // Gender value 1 maps to m and 2 maps to f; any other value sends no m_gender key.
                if (gender == 1) {
                    keywords.put("m_gender", "m");
                }

                if (gender == 2) {
                    keywords.put("m_gender", "f");
                }
            }
        }

        // Entries are joined as key:value pairs separated by commas and the trailing comma is cut,
        // e.g. o7w 320 and o7h 50 give o7w:320,o7h:50 in HashMap order; an empty map yields an
        // empty string.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : keywords.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append(",");
        }

        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        getLogger().debug("OnBannerLoaded");
        super.onAdLoadSuccess();
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        getLogger().debug("OnBannerFailed = " + errorCode);
        // Only NO_FILL keeps its own status; every other MoPub error is reported as OTHER.
        if (errorCode == MoPubErrorCode.NO_FILL) {
            super.onAdLoadFailed(O7LoadStatus.NO_FILL);
        } else {
            super.onAdLoadFailed(O7LoadStatus.OTHER);
        }
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        getLogger().debug("onBannerClicked");
        super.onAdClicked();
    }

    /**
     * Expand and collapse are only logged and raise no adapter events.
     */
    @Override
    public void onBannerExpanded(MoPubView banner) {
        getLogger().debug("onBannerExpanded");
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        getLogger().debug("onBannerCollapsed");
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
