/*
 * Exposes native calls to the JavaScript of a fullpage ad web view: reading raw resources,
 * decoding Base64, reading screen size, and driving the current VAST presenter's controls such as
 * close, replay, mute and click. The close delay, close-on-completion and end card display are
 * forwarded to the parent fullpage provider, while end card trackers and the VAST flag are stored
 * here for native code to read. The presenter must be set through setCurrentVASTPresenter before
 * the script calls any control method, since those methods call it directly. exec sends JavaScript
 * back into the web view on the UI handler, and destroy removes the presenter mapping and unpins
 * this bridge.
 */
package com.ixtenix.ads.s2s.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.s2s.S2SAdapterEventCallback;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SFullpageAdapterJSInfoProvider;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SFullpageJSBridge;
import com.ixtenix.ads.s2s.presenters.interfaces.VASTPresenter;
import com.ixtenix.ads.s2s.presenters.vast.Communication;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.signature.SignatureType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * S2S Fullpage Adapter JSBridge implementation.
 *
 */
public class S2SFullpageJSBridgeImpl extends S2SBaseJSBridgeImpl implements S2SFullpageJSBridge {

    /**
     * Set by fail(); finish() reads it to skip the close report after a failure.
     */
    private boolean failed;
    private boolean isRewarded;
    /**
     * Set by native code through isVast(boolean); finish() reports a close only while it is true.
     */
    private boolean isVast;
    /**
     * Presenter whose controls the script drives; its hashCode string is the key removed from
     * Communication on clean up.
     */
    private VASTPresenter currentVASTPresenter;

    /**
     * Tracker arrays handed in by the script and returned as is, possibly null, to native callers.
     */
    private String[] endCardImpressionTrackers;
    private String[] endCardClickTrackers;

    private S2SFullpageAdapterJSInfoProvider adapterJSInfoProvider;

    public S2SFullpageJSBridgeImpl(S2SFullpageAdapterJSInfoProvider parentAdapter,
                                   S2SAdapterEventCallback adapterEventCallback,
                                   Handler uiHandler, BaseConfig config,
                                   Context context, DeviceSizeProvider deviceSizeProvider,
                                   boolean isRewarded) {

        super(parentAdapter, adapterEventCallback, uiHandler, config, context, deviceSizeProvider);

        // Kept with the narrower fullpage type so fullpage-only calls such as showEndCard need no
        // cast.
        adapterJSInfoProvider = parentAdapter;

        this.isRewarded = isRewarded;
    }

    @Override
    @JavascriptInterface
    public void fail() {
        // Set before the callback runs so that a later finish() already sees the failure.
        failed = true;
        adapterEventCallback.adLoadFailed("String JS fail", O7LoadStatus.OTHER);
    }

    private void cleanUp() {

        // The key is the presenter's hashCode as a decimal string; with no presenter set, only the
        // unpin happens.
        if (currentVASTPresenter != null) {
            Communication.removeInstanceMapping(currentVASTPresenter.hashCode() + "");
        }

        unpinJSInterface(this);
    }

    @Override
    protected void destroy() {
        cleanUp();
    }

    /**
     * Gets the specified resource as a {@link String}.
     *
     * @param rawName resource name.
     * @param packageName name of the package holding the resource.
     * @return {@link String} containing the raw code.
     */
    @JavascriptInterface
    public String loadFromResource(String rawName, String packageName) {

        Resources resources = context.getResources();
        // With a null type, the name must carry it, as in "raw/name"; an unknown name yields 0,
        // and opening resource 0 throws Resources.NotFoundException.
        int id = resources.getIdentifier(rawName, null, packageName);

        return getResourceAsString(id);
    }

    /**
     * Returns a {@link String} with the contents of the resource with
     * provided id.
     *
     * @param resourceId id of the resource to return as a {@link String}.
     * @return {@link String} holding the contents of the provided resource.
     */
    private String getResourceAsString(int resourceId) {

        StringBuilder string = new StringBuilder();

        // The reader uses the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resourceId)));

        try {
            String line;

            // Each line gets a trailing newline, so the result ends in '\n' even when the resource
            // does not, and CRLF endings become LF.
            while ((line = reader.readLine()) != null) {
                string.append(line).append('\n');
            }
        }
        catch (IOException e) {
            // Read errors are only logged; the text read up to that point is still returned.
            mLogger.debug("" + e);
        }
        finally {
            try {
                reader.close();
            }
            catch (IOException e) {
                mLogger.debug("" + e);
            }
        }

        return string.toString();
    }

    @JavascriptInterface
    public String decodeBase64(String base64String) throws UnsupportedEncodingException {
        // The decoded bytes are read as UTF-8, e.g. "aGk=" becomes "hi"; invalid Base64 makes
        // Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(base64String, Base64.DEFAULT), "UTF-8");
    }



    @JavascriptInterface
    public void enableCloseButton() {
        // Needs setCurrentVASTPresenter to have run first; the same holds for the other presenter
        // control methods below.
        currentVASTPresenter.getVASTCommunicationInterface().enableCloseButton();
    }

    @JavascriptInterface
    public void enableReplayButton() {
        currentVASTPresenter.getVASTCommunicationInterface().enableReplayButton();
    }

    @JavascriptInterface
    public void disableReplayButton() {
        currentVASTPresenter.getVASTCommunicationInterface().disableReplayButton();
    }

    @JavascriptInterface
    public void enableClick() {
        currentVASTPresenter.getVASTCommunicationInterface().enableClick();
    }

    @JavascriptInterface
    public String getO7Url() {
        // Without a live activity the script gets null instead of a URL.
        Activity activity = adapterJSInfoProvider.getWeakReferenceActivity();

        if (activity == null) {
            return null;
        }

        String url = FunNetworks.getGridUrl(FunNetworks.getBaseUrl(context), 0L, 0L, SignatureType.GRID, activity, null);
        mLogger.debug("burek", "getO7Url: " + url);
        return url;
    }

    @JavascriptInterface
    public void enableMuteButton() {
        currentVASTPresenter.getVASTCommunicationInterface().enableMuteButton();
    }

    @JavascriptInterface
    public void disableMuteButton() {
        currentVASTPresenter.getVASTCommunicationInterface().disableMuteButton();
    }

    @JavascriptInterface
    public void showCloseButtonDelayedSeconds(int seconds) {
        // Only forwarded; the provider decides when the close button appears.
        adapterJSInfoProvider.setCloseButtonDelayedSeconds(seconds);
    }

    @Override
    public void isVast(boolean isVast) {
        this.isVast = isVast;
    }

    @JavascriptInterface
    @Override
    public void finish() {
        super.finish();
        // A close is reported only for a VAST ad that did not fail, so the argument passed is
        // always false here.
        if (!failed && isVast) {
            adapterEventCallback.adClosed(failed);
        }
    }

    @JavascriptInterface
    @Override
    public int adWidth() {
        // Fullpage ads expose no ad size, so a script calling this gets an exception instead of a
        // value.
        throw new RuntimeException("adWidth() not supported on clips and interstitials.");
    }

    @JavascriptInterface
    @Override
    public int adHeight() {
        throw new RuntimeException("adHeight() not supported on clips and interstitials.");
    }

    @JavascriptInterface
    @Override
    public int screenWidth() {
        // Uses the provider's LP variants, unlike the banner bridge, which returns the plain
        // screen size.
        return deviceSizeProvider.getScreenWidthLP();

    }

    @JavascriptInterface
    @Override
    public int screenHeight() {
        return deviceSizeProvider.getScreenHeightLP();
    }

    @JavascriptInterface
    public void setCloseUponCompletion(boolean closeUponCompletion) {
        adapterJSInfoProvider.setCloseUponCompletion(closeUponCompletion);
    }

    @JavascriptInterface
    public void close() {
        currentVASTPresenter.getVASTCommunicationInterface().close();
    }

    @JavascriptInterface
    public boolean isRewarded() {
        return isRewarded;
    }

    @Override
    public String[] getEndcardClickTrackers() {
        return endCardClickTrackers;
    }

    @Override
    public String[] getEndcardImpressionTrackers() {
        return endCardImpressionTrackers;
    }

    @JavascriptInterface
    public void issueReward() {

    }

    @JavascriptInterface
    public void setVideoType(int videoType) {
    }

    @Override
    public void exec(final String javascript) {
        // Posted to the UI handler because WebView methods must run on the UI thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The script runs through a javascript: URL, so the text is passed without
                // escaping.
                webView.loadUrl("javascript:" + javascript);
            }
        });
    }

    @Override
    public void setCurrentVASTPresenter(VASTPresenter currentVASTPresenter) {
        this.currentVASTPresenter = currentVASTPresenter;
    }

    @JavascriptInterface
    public void showEndCard(String url, String width, String height) {
        mLogger.debug("showEndCard");
        // Width and height arrive as strings, e.g. "320" and "480" become 320 and 480; non-numeric
        // input throws NumberFormatException before the end card is shown.
        setWidth(Integer.parseInt(width));
        setHeight(Integer.parseInt(height));
        adapterJSInfoProvider.showEndCard(url);
    }

    @JavascriptInterface
    public void setEndCardClickTrackers(String[] trackers) {
        // Logs the array contents, or "null" when none is given, then replaces any earlier
        // trackers with the array as is.
        mLogger.debug("setEndCardClickTrackers = " + (trackers == null ? "null" : Arrays.asList(trackers)));
        this.endCardClickTrackers = trackers;
    }

    @JavascriptInterface
    public void setEndCardImpressionTrackers(String[] trackers) {
        mLogger.debug("setEndCardImpressionTrackers = " + (trackers == null ? "null" : Arrays.asList(trackers)));
        this.endCardImpressionTrackers = trackers;
    }
}
