/*
 * Parses a VAST reply in loadAd and keeps its first media URL. loadAd then registers the presenter
 * in Communication under its hash, flags the bridge as VAST and queues the presenter with the
 * adapter callback. showAd makes it the bridge's current VAST presenter and starts
 * O7VASTAdActivity with the hash. That activity reads this presenter's getters through
 * Communication. fail and cleanUp drop both Communication mappings for the hash.
 */
package com.ixtenix.ads.s2s.presenters;

import android.app.Activity;
import android.content.Intent;

import com.ixtenix.ads.barcode.FingerprintPayload;
import com.ixtenix.ads.configuration.ClipConfig;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SFullpageJSBridge;
import com.ixtenix.ads.s2s.presenters.interfaces.VASTPresenter;
import com.ixtenix.ads.s2s.presenters.interfaces.VASTPresenterCallback;
import com.ixtenix.ads.s2s.presenters.vast.Communication;
import com.ixtenix.ads.s2s.presenters.vast.O7VASTAdActivity;
import com.ixtenix.ads.s2s.presenters.vast.interfaces.MainCommunication;
import com.ixtenix.ads.s2s.presenters.vast.interfaces.VASTCommunication;

import java.util.List;

import o7.org.nexage.sourcekit.vast.model.VASTModel;

/**
 * A VAST reply: read on load and queued with the adapter; shown in O7VASTAdActivity, which reaches
 * it through Communication under this presenter's hash.
 */
public class VASTPresenterImpl implements VASTPresenter, MainCommunication {

    private final String adResponse;
    private final VASTPresenterCallback callback;
    private final S2SFullpageJSBridge javascriptBridge;
    private final boolean isRewarded;
    private final boolean closeUponCompletion;
    private final FingerprintPayload payload;
    private final int fingerPrint;
    private final String clickUrl;
    /**
     * Key in Communication's maps and in the activity's adInstance extra, taken from the identity
     * hash code at construction.
     */
    private final String hash = String.valueOf(hashCode());
    /**
     * Model and media URL stay null until loadAd succeeds.
     */
    private VASTModel vastModel;
    private String mediaUrl;

    public VASTPresenterImpl(String adResponse, VASTPresenterCallback callback, S2SFullpageJSBridge javascriptBridge,
                             boolean isRewarded, ClipConfig config, boolean closeUponCompletion,
                             FingerprintPayload payload, int fingerPrint, String clickUrl) {
        this.adResponse = adResponse;
        this.callback = callback;
        this.javascriptBridge = javascriptBridge;
        this.isRewarded = isRewarded;
        this.closeUponCompletion = closeUponCompletion;
        this.payload = payload;
        this.fingerPrint = fingerPrint;
        this.clickUrl = clickUrl;
    }

    @Override
    public boolean loadAd(Activity activity) {
        // A reply that fails to parse returns false before anything is registered or queued.
        try {
            vastModel = new VASTModel(adResponse);
        } catch (Exception e) {
            return false;
        }
        List<String> mediaFiles = vastModel.getMediaFileUrls();
        // No media file also fails early, so a failed load leaves no mapping behind.
        if (mediaFiles.isEmpty()) {
            return false;
        }
        // Only the first media file is used: of three URLs, index 0.
        mediaUrl = mediaFiles.get(0);
        // Registered before queuing, so the presenter is reachable by hash as soon as the adapter
        // holds it.
        Communication.registerInstance(hash, this);
        javascriptBridge.isVast(true);
        callback.storePresenter(this);
        return true;
    }

    @Override
    public boolean showAd(Activity activity) {
        javascriptBridge.setCurrentVASTPresenter(this);
        // The adInstance extra carries the hash; returns true without waiting for the screen to
        // open.
        activity.startActivity(new Intent(activity, O7VASTAdActivity.class).putExtra("adInstance", hash));
        return true;
    }

    @Override
    public void fail() {
        cleanUp();
    }

    @Override
    public VASTCommunication getVASTCommunicationInterface() {
        // The screen's controls registered under this hash via registerTarget; null before that or
        // after cleanUp.
        return Communication.getTarget(hash);
    }

    @Override
    public void cleanUp() {
        Communication.removeInstanceMapping(hash);
    }

    @Override
    public void execJS(String javascript) {
        javascriptBridge.exec(javascript);
    }

    @Override
    public VASTModel getVastModel() {
        return vastModel;
    }

    @Override
    public String getMediaUrl() {
        return mediaUrl;
    }

    @Override
    public boolean closeUponCompletion() {
        return closeUponCompletion;
    }

    @Override
    public String getClickUrl() {
        return clickUrl;
    }

    @Override
    public int getFingerprint() {
        return fingerPrint;
    }

    @Override
    public boolean getUseExtendedBarcode() {
        // Extended barcode data exists only when a payload was given.
        return payload != null;
    }

    @Override
    public boolean isRewarded() {
        return isRewarded;
    }

    @Override
    public int getPayload() {
        // Reads the payload's field directly, so it holds only where getUseExtendedBarcode is
        // true.
        return payload.payload;
    }

    @Override
    public long getTimestamp() {
        return payload.timestamp;
    }

    @Override
    public void runEndCardDelayedClosingRoutine() {
        callback.runEndCardDelayedClosingRoutine();
    }
}
