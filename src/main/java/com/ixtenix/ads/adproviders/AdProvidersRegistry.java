/*
 * Builds a fixed table of adapter instances once, at construction, with one inner map for each ad
 * type, keyed by the id the grid uses. Managers first pick the map for their ad type and then look
 * up a grid id in it, so the same id such as "admob" can name different adapters under different
 * types. Each entry is a single shared instance, and the inner maps are handed out live, so
 * anything a caller adds becomes visible to later lookups of that type.
 */
package com.ixtenix.ads.adproviders;

import android.content.Context;

import com.ixtenix.ads.adapters.AdNetworkName;
import com.ixtenix.ads.adapters.AdxBannerAdapter;
import com.ixtenix.ads.adapters.AdxNativeAdapter;
import com.ixtenix.ads.adapters.MobvistaInterstitialAdapter;
import com.ixtenix.ads.adapters.MobvistaNonRewardedAdapter;
import com.ixtenix.ads.adapters.MobvistaRewardedAdapter;
import com.ixtenix.ads.adapters.MytargetBannerAdapter;
import com.ixtenix.ads.adapters.MytargetNativeAdapter;
import com.ixtenix.ads.adapters.MytargetRewardedAdapter;
import com.ixtenix.ads.adapters.AdmobInlineBannerAdapter;
import com.ixtenix.ads.adapters.AdmobNativeAdapter;
import com.ixtenix.ads.adapters.AdmobNonRewardedAdapter;
import com.ixtenix.ads.adapters.AdmobRewardedAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.Bee7RewardedAdapter;
import com.ixtenix.ads.adapters.ChartboostCall;
import com.ixtenix.ads.adapters.ChartboostNonRewardedAdapter;
import com.ixtenix.ads.adapters.ChartboostRewardedAdapter;
import com.ixtenix.ads.adapters.MoPubBannerAdapter;
import com.ixtenix.ads.adapters.MoPubNonRewardedAdapter;
import com.ixtenix.ads.adapters.MoPubRewardedAdapter;
import com.ixtenix.ads.adapters.NoBannerBannerAdapter;
import com.ixtenix.ads.adapters.NoNonRewardedAdapter;
import com.ixtenix.ads.adapters.NoRewardedAdapter;
import com.ixtenix.ads.adapters.O7OfflineBannerAdapter;
import com.ixtenix.ads.adapters.SupersonicNonRewardedAdapter;
import com.ixtenix.ads.adapters.SupersonicRewardedAdapter;
import com.ixtenix.ads.adapters.VungleNonRewardedAdapter;
import com.ixtenix.ads.adapters.VungleRewardedAdapter;
import com.ixtenix.ads.adapters.SmaatoBannerAdapter;
import com.ixtenix.ads.adapters.SmaatoNonRewardedAdapter;
import com.ixtenix.ads.adapters.SmaatoRewardedAdapter;
import com.ixtenix.ads.adapters.SuperawesomeBannerAdapter;
import com.ixtenix.ads.adapters.SuperawesomeNonRewardedAdapter;
import com.ixtenix.ads.adapters.SuperawesomeRewardedAdapter;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.inventory.adapters.MobvistaBannerAdapter;
import com.ixtenix.inventory.adapters.MobvistaNativeAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * The adapters this build has, per ad type, under the ids that the grid's entries name ("pI").
 * An id ending in "-13plus" is the same network in IBA mode, for users who passed the age gate.
 */
public class AdProvidersRegistry {

    /**
     * Outer key is the ad type and inner key is the adapter's name; a type with no registered
     * adapters still has an empty inner map.
     */
    private final Map<O7AdType, Map<String, BaseAdapter>> mAdProviders = new HashMap<>();

    public AdProvidersRegistry(Context context) {
        // Creates an empty map for every O7AdType before any registration, because register and
        // getAdProvidersMap index straight into this map and would otherwise meet null.
        for (O7AdType adType : O7AdType.values()) {
            mAdProviders.put(adType, new HashMap<String, BaseAdapter>());
        }
        // The no-*, o7offline, bee7, chartboost, vungle, supersonic and superawesome adapters are
        // registered without setNetworkName or enableIBAMode, so they keep whatever network name
        // and mode their own classes give them.
        register(new NoBannerBannerAdapter(context, "nobanner", O7AdType.BANNER));
        register(new O7OfflineBannerAdapter(context, "o7offline", O7AdType.BANNER));
        register(new NoNonRewardedAdapter(context, "nointerstitial", O7AdType.INTERSTITIAL));
        // setNetworkName returns the adapter itself, which lets the call chain straight into
        // register.
        register(new AdmobNonRewardedAdapter(context, "admob", O7AdType.INTERSTITIAL).setNetworkName(AdNetworkName.ADMOB));
        // The "-13plus" twin is a separate instance that enableIBAMode switches to IBA mode and
        // tags with the same network name, so one network can appear twice in a waterfall with
        // different settings.
        register(new AdmobNonRewardedAdapter(context, "admob-13plus", O7AdType.INTERSTITIAL).enableIBAMode(AdNetworkName.ADMOB));
        register(new NoRewardedAdapter(context, "norewarded", O7AdType.REWARDED));
        register(new AdmobRewardedAdapter(context, "admob", O7AdType.REWARDED).setNetworkName(AdNetworkName.ADMOB));
        register(new AdmobRewardedAdapter(context, "admob-13plus", O7AdType.REWARDED).enableIBAMode(AdNetworkName.ADMOB));
        register(new AdmobNativeAdapter(context, "admob", O7AdType.NATIVE_AD).setNetworkName(AdNetworkName.ADMOB));
        // Registered only as a GAME_AD_INLINE_BANNER under "admob"; no "-13plus" variant exists
        // for this type or for AdMob native ads, so such a grid id finds no adapter in that type's
        // map.
        register(new AdmobInlineBannerAdapter(context, "admob", O7AdType.GAME_AD_INLINE_BANNER).setNetworkName(AdNetworkName.ADMOB));
        register(new Bee7RewardedAdapter(context, "bee7", O7AdType.REWARDED, false));
        // The two Chartboost ids are distinct instances of the same class, told apart only by the
        // ChartboostCall value they are given.
        register(new ChartboostNonRewardedAdapter(context, "chartboost", O7AdType.INTERSTITIAL, ChartboostCall.FIRST_CALL));
        register(new ChartboostNonRewardedAdapter(context, "chartboost-2nd", O7AdType.INTERSTITIAL, ChartboostCall.SECOND_CALL));
        register(new ChartboostRewardedAdapter(context, "chartboost", O7AdType.REWARDED, ChartboostCall.FIRST_CALL));
        register(new ChartboostRewardedAdapter(context, "chartboost-2nd", O7AdType.REWARDED, ChartboostCall.SECOND_CALL));
        register(new VungleNonRewardedAdapter(context, "vungle", O7AdType.INTERSTITIAL));
        register(new VungleRewardedAdapter(context, "vungle", O7AdType.REWARDED));
        register(new SupersonicNonRewardedAdapter(context, "supersonic", O7AdType.INTERSTITIAL));
        register(new SupersonicRewardedAdapter(context, "supersonic", O7AdType.REWARDED));
        // MoPub, Smaato, Mintegral, myTarget and adx each register a plain and a "-13plus"
        // instance for every type they support; vungle, supersonic, superawesome and chartboost
        // have no "-13plus" id.
        register(new MoPubBannerAdapter(context, "mopub", O7AdType.BANNER).setNetworkName(AdNetworkName.MOPUB));
        register(new MoPubBannerAdapter(context, "mopub-13plus", O7AdType.BANNER).enableIBAMode(AdNetworkName.MOPUB));
        register(new MoPubNonRewardedAdapter(context, "mopub", O7AdType.INTERSTITIAL).setNetworkName(AdNetworkName.MOPUB));
        register(new MoPubNonRewardedAdapter(context, "mopub-13plus", O7AdType.INTERSTITIAL).enableIBAMode(AdNetworkName.MOPUB));
        register(new MoPubRewardedAdapter(context, "mopub", O7AdType.REWARDED).setNetworkName(AdNetworkName.MOPUB));
        register(new MoPubRewardedAdapter(context, "mopub-13plus", O7AdType.REWARDED).enableIBAMode(AdNetworkName.MOPUB));
        register(new SmaatoBannerAdapter(context, "smaato", O7AdType.BANNER).setNetworkName(AdNetworkName.SMAATO));
        register(new SmaatoBannerAdapter(context, "smaato-13plus", O7AdType.BANNER).enableIBAMode(AdNetworkName.SMAATO));
        register(new SmaatoNonRewardedAdapter(context, "smaato", O7AdType.INTERSTITIAL).setNetworkName(AdNetworkName.SMAATO));
        register(new SmaatoNonRewardedAdapter(context, "smaato-13plus", O7AdType.INTERSTITIAL).enableIBAMode(AdNetworkName.SMAATO));
        register(new SmaatoRewardedAdapter(context, "smaato", O7AdType.REWARDED).setNetworkName(AdNetworkName.SMAATO));
        register(new SmaatoRewardedAdapter(context, "smaato-13plus", O7AdType.REWARDED).enableIBAMode(AdNetworkName.SMAATO));
        register(new SuperawesomeBannerAdapter(context, "superawesome", O7AdType.BANNER));
        register(new SuperawesomeNonRewardedAdapter(context, "superawesome", O7AdType.INTERSTITIAL));
        register(new SuperawesomeRewardedAdapter(context, "superawesome", O7AdType.REWARDED));
        // Mintegral ("mobvista"), myTarget and Google Ad Manager ("adx")
        register(new MobvistaBannerAdapter(context, "mobvista", O7AdType.BANNER).setNetworkName(AdNetworkName.MINTEGRAL));
        register(new MobvistaBannerAdapter(context, "mobvista-13plus", O7AdType.BANNER).enableIBAMode(AdNetworkName.MINTEGRAL));
        register(new MobvistaNonRewardedAdapter(context, "mobvista", O7AdType.INTERSTITIAL).setNetworkName(AdNetworkName.MINTEGRAL));
        register(new MobvistaNonRewardedAdapter(context, "mobvista-13plus", O7AdType.INTERSTITIAL).enableIBAMode(AdNetworkName.MINTEGRAL));
        // A second Mintegral interstitial class under its own id, "mobvistainterstitial",
        // alongside the "mobvista" interstitial above.
        register(new MobvistaInterstitialAdapter(context, "mobvistainterstitial", O7AdType.INTERSTITIAL).setNetworkName(AdNetworkName.MINTEGRAL));
        register(new MobvistaInterstitialAdapter(context, "mobvistainterstitial-13plus", O7AdType.INTERSTITIAL).enableIBAMode(AdNetworkName.MINTEGRAL));
        register(new MobvistaRewardedAdapter(context, "mobvista", O7AdType.REWARDED).setNetworkName(AdNetworkName.MINTEGRAL));
        register(new MobvistaRewardedAdapter(context, "mobvista-13plus", O7AdType.REWARDED).enableIBAMode(AdNetworkName.MINTEGRAL));
        register(new MobvistaNativeAdapter(context, "mobvista", O7AdType.NATIVE_AD).setNetworkName(AdNetworkName.MINTEGRAL));
        register(new MobvistaNativeAdapter(context, "mobvista-13plus", O7AdType.NATIVE_AD).enableIBAMode(AdNetworkName.MINTEGRAL));
        register(new MytargetBannerAdapter(context, "mytarget", O7AdType.BANNER).setNetworkName(AdNetworkName.MYTARGET));
        register(new MytargetBannerAdapter(context, "mytarget-13plus", O7AdType.BANNER).enableIBAMode(AdNetworkName.MYTARGET));
        register(new MytargetRewardedAdapter(context, "mytarget", O7AdType.REWARDED).setNetworkName(AdNetworkName.MYTARGET));
        register(new MytargetRewardedAdapter(context, "mytarget-13plus", O7AdType.REWARDED).enableIBAMode(AdNetworkName.MYTARGET));
        register(new MytargetNativeAdapter(context, "mytarget", O7AdType.NATIVE_AD).setNetworkName(AdNetworkName.MYTARGET));
        register(new MytargetNativeAdapter(context, "mytarget-13plus", O7AdType.NATIVE_AD).enableIBAMode(AdNetworkName.MYTARGET));
        // The adx adapters carry ADMOB as their network name, so any check by network name, such
        // as a consent lookup, treats them as AdMob.
        register(new AdxBannerAdapter(context, "adx", O7AdType.BANNER).setNetworkName(AdNetworkName.ADMOB));
        register(new AdxBannerAdapter(context, "adx-13plus", O7AdType.BANNER).enableIBAMode(AdNetworkName.ADMOB));
        register(new AdxNativeAdapter(context, "adx", O7AdType.NATIVE_AD).setNetworkName(AdNetworkName.ADMOB));
        register(new AdxNativeAdapter(context, "adx-13plus", O7AdType.NATIVE_AD).enableIBAMode(AdNetworkName.ADMOB));
    }

    /**
     * Files the adapter under its own ad type and name; a second adapter with the same type and
     * name would replace the first without error.
     */
    private void register(BaseAdapter adapter) {
        mAdProviders.get(adapter.getAdType()).put(adapter.getName(), adapter);
    }

    /**
     * @return the type's adapters by id; the managers add the S2S adapters they create to it
     */
    public Map<String, BaseAdapter> getAdProvidersMap(O7AdType adType) {
        // Returns the stored inner map itself, not a copy, so anything a caller puts into it is
        // found by later lookups of that type; a null ad type gets null.
        return mAdProviders.get(adType);
    }
}
