/*
 * Shows banners: show stores the container and runs a waterfall fetch. When the fetch loads, on
 * the UI thread, the adapter's view replaces whatever the container held and the adapter is shown.
 * The adapter stays loaded while it is shown; hide takes it, so the next show fetches afresh.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.ads.adapters.BannerAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.BannerConfig;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7BannerAd;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;

import java.util.List;

/**
 * Banners: show fetches through the grid's banner providers and puts the loaded banner's view in
 * the app's container; hide takes it out, and the next show fetches a new one.
 */
public class BannerAdManager extends WaterfallAdManager<BannerConfig> implements O7BannerAd {

    private ViewGroup mContainer;
    /**
     * Cleared by hide at once, so a fetch that finishes after hide leaves the container empty and
     * its adapter loaded for the next show to reuse.
     */
    private boolean mShowing;

    public BannerAdManager(Activity activity, ConfigurationParser configurationParser, AdSelector adSelector,
                           AdProvidersRegistry adProvidersRegistry, Handler uiHandler, Handler handler,
                           DeviceSizeProvider deviceSizeProvider, BaseEventHandler eventHandler,
                           AdSummaryEventHandler adSummaryEventHandler) {
        super(activity, configurationParser, adSelector, adProvidersRegistry, uiHandler, handler,
                O7AdType.BANNER, deviceSizeProvider, eventHandler, adSummaryEventHandler);
    }

    @Override
    protected List<String> getProviderList(BannerConfig config) {
        return config.adProviderPriority;
    }

    @Override
    public Class<BannerConfig> getManagerConfigClass() {
        return BannerConfig.class;
    }

    @Override
    public void show(Activity activity, ViewGroup container) {
        mContainer = container;
        mShowing = true;
        fetch(activity);
    }

    @Override
    protected void onAdLoaded(Activity activity, BaseAdapter adapter) {
        View view = ((BannerAdapter) adapter).getView();
        // With no container, while hidden, or with no view, nothing is shown and the adapter is
        // not taken.
        if (!mShowing || mContainer == null || view == null) {
            return;
        }
        // An Android view may have only one parent, so addView would throw if a reused banner were
        // still attached elsewhere.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mContainer.removeAllViews();
        mContainer.addView(view);
        // Passing this manager as the callback routes the adapter's shown, clicked and closed
        // reports to the app.
        adapter.show(activity, this);
    }

    @Override
    public void hide() {
        mShowing = false;
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // Taking the adapter clears the loaded slot, so the next show's fetch runs the
                // waterfall again instead of reusing this banner.
                BaseAdapter adapter = takeLoadedAdapter();
                if (mContainer != null) {
                    mContainer.removeAllViews();
                }
                if (adapter != null) {
                    adapter.hide();
                }
            }
        });
    }
}
