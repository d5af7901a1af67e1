/*
 * Exposes Java methods to JavaScript running in a hidden WebView so that an ad script can make
 * HTTP requests, read device, network, locale and consent data, and hand back the chosen ad
 * response. execJS builds the WebView on the UI handler and loads the script, which then calls
 * this object through the "o7s2s" interface. Each HTTP request runs on this bridge's own
 * HandlerThread and pushes three strings into the shared results queue. It then calls back a named
 * script function on the UI thread, and the script drains the queue with getResult. finish tears
 * down the WebView and thread after a delay, and a static set holds a strong reference to each
 * bridge from construction until destroy.
 */
package com.ixtenix.ads.s2s.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtenix.ads.barcode.FingerprintPayload;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.s2s.S2SAdapterEventCallback;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SBaseAdapterJSInfoProvider;
import com.ixtenix.ads.s2s.javascript.interfaces.S2SBaseJSBridge;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.O7AdInfo;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import o7.org.nexage.sourcekit.mraid.internal.MRAIDHtmlProcessor;

public abstract class S2SBaseJSBridgeImpl implements S2SBaseJSBridge {

    /**
     * Value handed to the script by getVersion.
     */
    private static final int S2S_VERSION = 102;

    /**
     * Tag stored with the ad body in storeAd; the script's string must match a constant name
     * exactly, in upper case.
     */
    public enum S2SResponseType {
        MRAID,
        VPAID,
        VAST,
    }

    /**
     * Assigned inside execJS's UI runnable, so it stays null until that runnable has run; post's
     * callback and finish both dereference it on the UI thread.
     */
    protected WebView webView;
    /**
     * One worker thread per bridge; its Looper backs workerHandler, and finish checks isAlive so
     * teardown happens only while the thread is still running.
     */
    protected HandlerThread handlerThread;
    /**
     * Static set that keeps each pinned bridge reachable while its script runs; it is changed only
     * from tpool's single thread.
     */
    private static Set<S2SBaseJSBridge> jsInterfaces = new HashSet<S2SBaseJSBridge>();

    /**
     * FIFO shared between the worker thread, which offers request results, and the script's calls
     * to getResult, which poll them; every access locks on the queue itself.
     */
    protected Queue<String> results = new LinkedList<String>();

    /**
     * This field and the next five are only written from the script and read back through plain
     * getters.
     */
    private String baseUrl;
    private String beacon;
    private int width;
    private int height;
    private String[] clickTrackers;
    private String[] impressionTrackers;

    /**
     * Runs network work off the UI and script threads; because the Looper is single-threaded,
     * posted requests run one at a time in posting order.
     */
    protected Handler workerHandler;

    protected S2SBaseAdapterJSInfoProvider adapterInfoProvider;
    protected S2SAdapterEventCallback adapterEventCallback;
    protected Handler uiHandler;
    protected BaseConfig config;
    protected Context context;
    protected DeviceSizeProvider deviceSizeProvider;

    /**
     * Captured from the WebView in execJS and replaceable by the script through setUserAgent; both
     * user-agent getters read it.
     */
    private String userAgent;

    protected O7AdsLogger mLogger;

    /**
     * Starts the worker thread first so that workerHandler can take its Looper. The identity hash
     * in the thread name tells instances apart. The constructor ends by pinning the bridge, which
     * happens asynchronously on tpool.
     */
    public S2SBaseJSBridgeImpl(S2SBaseAdapterJSInfoProvider adapterInfoProvider,
                               S2SAdapterEventCallback adapterEventCallback,
                               Handler uiHandler,
                               BaseConfig config, Context context,
                               DeviceSizeProvider deviceSizeProvider) {

        handlerThread = new HandlerThread("s2sq-" + hashCode());
        handlerThread.start();

        workerHandler = new Handler(handlerThread.getLooper());

        this.adapterInfoProvider = adapterInfoProvider;
        this.adapterEventCallback = adapterEventCallback;

        this.uiHandler = uiHandler;

        this.config = config;

        this.context = context;
        this.deviceSizeProvider = deviceSizeProvider;
        this.mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);

        pinJSInterface(this);
    }

    /**
     * Everything runs inside a UI-handler runnable, so the WebView is created and used on that
     * handler's thread. Callers get no signal when loading starts, because webView and userAgent
     * are only set once the runnable runs.
     */
    public void execJS(final Context context, final String data) {
        uiHandler.post(new Runnable() {
            public void run() {
                WebView localWebView = new WebView(context);
                WebSettings settings = localWebView.getSettings();
                settings.setJavaScriptEnabled(true);

                mLogger.debug("new webView = " + localWebView);

                // Returning true for every URL keeps the page from navigating anywhere, so the
                // script can reach the app only through the bridge methods.
                localWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        mLogger.debug("shouldOverrideUrlLoading = " + url);
                        return true;
                    }
                });

                // Read before the script is loaded, so getUserAgent already has a value on the
                // script's first call.
                userAgent = localWebView.getSettings().getUserAgentString();

                webView = localWebView;

                // Registered before any content is loaded, so the script finds the "o7s2s" object
                // as soon as it starts running.
                localWebView.addJavascriptInterface(S2SBaseJSBridgeImpl.this, "o7s2s");
                localWebView.loadData("", "text/html", null);
                localWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", "");
            }
        });
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    @JavascriptInterface
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public int getWidth() {
        return width;
    }

    @JavascriptInterface
    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    @JavascriptInterface
    public void setHeight(int height) {
        this.height = height;
    }

    public String getBeacon() {
        return beacon;
    }

    @JavascriptInterface
    public void setBeacon(String beacon) {
        this.beacon = beacon;
    }

    public String[] getClickTrackers() {
        return clickTrackers;
    }

    @JavascriptInterface
    public void setClickTrackers(String[] clickTrackers) {
        // Arrays from the script may be null, so the log message checks for null before wrapping
        // the array in a list.
        mLogger.debug("setClickTrackers = " + (clickTrackers == null ? "null" : Arrays.asList(clickTrackers)));
        this.clickTrackers = clickTrackers;
    }

    public String[] getImpressionTrackers() {
        return impressionTrackers;
    }

    @JavascriptInterface
    public void setImpressionTrackers(String[] impressionTrackers) {
        mLogger.debug("setImpressionTrackers = " + (impressionTrackers == null
                ? "null"
                : Arrays.asList(impressionTrackers)));
        this.impressionTrackers = impressionTrackers;
    }

    @JavascriptInterface
    public abstract int screenWidth();

    @JavascriptInterface
    public abstract int screenHeight();

    @JavascriptInterface
    public abstract int adWidth();

    @JavascriptInterface
    public abstract int adHeight();

    @JavascriptInterface
    public abstract void fail();

    /**
     * Teardown is deferred 3000 ms on the UI handler. The isAlive guard means teardown runs only
     * while the worker thread is alive. Teardown destroys the WebView, quits the worker Looper and
     * then unpins the bridge through destroy.
     */
    @JavascriptInterface
    public void finish() {

        mLogger.debug("finish()");

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                mLogger.debug("Destroying template WebView.");

                if (S2SBaseJSBridgeImpl.this.handlerThread.isAlive()) {
                    mLogger.debug("destroy = " + S2SBaseJSBridgeImpl.this.webView);
                    S2SBaseJSBridgeImpl.this.webView.destroy();

                    S2SBaseJSBridgeImpl.this.handlerThread.quit();
                    destroy();
                }
            }
        }, 3000);
    }

    @JavascriptInterface
    public int getVersion() {
        return S2S_VERSION;
    }

    @JavascriptInterface
    public void jsLog(final String msg) {
        // Logs in 100-character slices; for example, a 250-character message becomes slices 0–100,
        // 100–200 and 200–250, with the last end clamped to the length.
        for (int i = 0; i < msg.length(); i += 100) {
            mLogger.debug(getClass().getSimpleName() + "-JSLOG",
                    msg.substring(i, i + 100 >= msg.length() ? msg.length() : i + 100));
        }
    }

    /**
     * Passes null headers and body, which is exactly the case post treats as a GET.
     */
    @JavascriptInterface
    public void get(String url, String next) {
        post(url, null, null, next);
    }

    /**
     * The request is a GET only when both headers and body are null, and a POST otherwise. The
     * work runs on the worker thread. Each call leaves exactly three strings in results: status
     * line, header list, then body, with "O7ERROR" filling any slot that was not reached. Because
     * the worker runs one request at a time, those three stay contiguous across calls. Afterwards
     * nextFunction is invoked in the page; the script is expected to call getResult three times.
     */
    @JavascriptInterface
    public void post(final String url, final String[] headers, final String body, final String nextFunction) {

        final boolean isPostRequest = !(headers == null && body == null);
        String logMtd = isPostRequest ? "post" : "get";
        if (isPostRequest) {
            mLogger.debug(logMtd + ", headers = " + (headers == null ? "null" : Arrays.asList(headers)));
            mLogger.debug(logMtd + ", body = " + body);
        }
        mLogger.debug(logMtd + ", nextFunction = " + nextFunction);
        mLogger.debug(logMtd + ", url = " + url);

        // Local holder, because the anonymous Runnable can capture only final references; its
        // counter records how many of the three slots have been filled so far.
        class ResultCounter {
            //counts how many results has been stored for retrieval in getResult()
            int nResults = 0;
            //expecting 3 results
            int expectedResults = 3;
            String adResponseWithoutHeaders;
        }

        final ResultCounter rCounter = new ResultCounter();

        workerHandler.post(new Runnable() {
            public void run() {
                MyHttpResponse response = null;

                try {
                    Map<String, String> requestHeaders = new TreeMap<>();
                    // Headers arrive flattened as name/value pairs; for example,
                    // ["Accept","text/html","X-A","1"] yields two headers. An empty or odd-length
                    // array is ignored entirely. The TreeMap keeps the last value for a repeated
                    // name.
                    if (isPostRequest && headers != null && headers.length > 0 && headers.length % 2 == 0) {
                        for (int i = 0; i < headers.length; i += 2) {
                            requestHeaders.put(headers[i], headers[i + 1]);
                        }
                    }

                    // Resolves the host before connecting; a failure or a timeout throws
                    // UnknownHostException, which lands in the generic catch and is reported as
                    // OTHER.
                    checkHostName(URI.create(url.toString()));

                    response = RESTClient.getResponse(
                            url, body, isPostRequest ? RESTClient.RequestType.POST : RESTClient.RequestType.GET,
                            FunNetworks.getUserAgent(), new StringBuilder(),
                            (int) config.ad.connectionEstablishedTimeoutMilliseconds, requestHeaders);

                    // First slot: the status line, queued before the status code is checked so
                    // that the script can read it even when the request fails.
                    mLogger.debug("statusLine = " + response.getStatusLine());
                    synchronized (results) {
                        results.offer(response.getStatusLine());
                        ++rCounter.nResults;
                    }

                    int statusCode = response.getResponseCode();
                    mLogger.debug("statusCode = " + statusCode);

                    // Any status other than 200 reports a failure. The status line stays queued
                    // and the finally block pads the remaining two slots.
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        adapterEventCallback.adLoadFailed("status entity null", O7LoadStatus.OTHER);
                    } else if (response.getResponse() == null) {
                        adapterEventCallback.adLoadFailed("response.entity null", O7LoadStatus.NO_FILL);
                    } else {
                        List<String> headersList = new ArrayList<String>();

                        // Each header becomes "Name: value", or "Name: [v1, v2]" when it has
                        // several values. An entry with a null key gets no name prefix. The whole
                        // list is then queued through List.toString, e.g. "[Content-Type:
                        // text/html, Set-Cookie: [a, b]]".
                        for (Map.Entry<String, List<String>> headerEntry : response.getHeaderFieldList().entrySet()) {
                            String trValue = headerEntry.getValue().size() > 1 ? "[" : "";
                            for (int vIx = 0; vIx < headerEntry.getValue().size(); vIx++) {
                                trValue += headerEntry.getValue().get(vIx);
                                if (vIx < headerEntry.getValue().size() - 1)
                                    trValue += ", ";
                            }

                            trValue += headerEntry.getValue().size() > 1 ? "]" : "";

                            headersList.add((headerEntry.getKey() != null ? headerEntry.getKey() + ": " : "") + trValue);
                        }

                        mLogger.debug("headers = " + headersList);

                        synchronized (results) {
                            results.offer(headersList.toString());
                            ++rCounter.nResults;
                        }

                        //unzip gzip-encoded content
                        String content;

                        // Decompresses only when Content-Encoding equals "gzip", ignoring case;
                        // any other encoding is read as plain bytes.
                        String contentEncoding = response.getHeaderContentEncoding();
                        if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                            content = unzipContent(response.getResponse());
                        } else {
                            content = getStringFromInputStream(response.getResponse());
                        }

                        mLogger.debug("content = " + content);

                        synchronized (results) {
                            results.offer(content);
                            ++rCounter.nResults;
                            rCounter.adResponseWithoutHeaders = content;
                        }
                    }
                } catch (SocketException | InterruptedIOException e) {
                    mLogger.debug("" + e);
                    adapterEventCallback.adLoadFailed("socket/interrupted exception", O7LoadStatus.TIMEOUT);
                } catch (Exception e) {
                    mLogger.debug("" + e);
                    adapterEventCallback.adLoadFailed("http exception", O7LoadStatus.OTHER);
                } finally {
                    // Runs on success and on failure, so the connection is released whichever path
                    // was taken.
                    if (response != null)
                        response.closeConnection();

                    // Pads from the current count up to three; for example, a non-200 response has
                    // one result, so two "O7ERROR" strings are added.
                    synchronized (results) {
                        //if fewer than expected results were stored, add O7ERROR
                        for (int i = rCounter.nResults; i < rCounter.expectedResults; ++i) {
                            results.offer("O7ERROR");
                        }
                    }

                    // The script callback must run on the WebView's thread. If the adapter has
                    // already timed out, the thrown Error steers into the catch, which calls fail
                    // and finish instead of resuming the script. A missing webView ends up in the
                    // same catch.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (adapterEventCallback.isTimeoutCalled()) {
                                    throw new Error("timeout called");
                                }
                                mLogger.debug("+ loadUrl = " + S2SBaseJSBridgeImpl.this.webView);
                                S2SBaseJSBridgeImpl.this.webView.loadUrl("javascript:" + nextFunction + "();");
                                mLogger.debug("- loadUrl");
                            } catch (Throwable e) {
                                fail();
                                finish();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Only the exact strings VAST, VPAID and MRAID are accepted; any other value, including lower
     * case, reports a load failure instead of storing the ad.
     */
    @JavascriptInterface
    public void storeAd(String responseType, String adResponse) {
        mLogger.debug("storeAd()");

        S2SResponseType adapterResponseType;

        switch (responseType) {
            case "VAST": {
                adapterResponseType = S2SResponseType.VAST;
                break;
            }
            case "VPAID": {
                adapterResponseType = S2SResponseType.VPAID;
                break;
            }
            case "MRAID": {
                adapterResponseType = S2SResponseType.MRAID;
                break;
            }
            default:
                adapterResponseType = null;
        }

        if (adapterResponseType != null) {
            adapterInfoProvider.setAdResponseAndType(adapterResponseType, adResponse);
        } else {
            adapterEventCallback.adLoadFailed("storeAd responseType null", O7LoadStatus.OTHER);
        }

    }

    @JavascriptInterface
    public void logEvent(String eventName) {
    }

    @JavascriptInterface
    public void logEventData(String eventName, String eventData) {
    }

    /**
     * Prefers the advertising ID from getAAID and uses Util.getUniqueUserID only when that returns
     * null; an empty string is returned unchanged.
     */
    @JavascriptInterface
    public String getDeviceID() {
        String deviceId = getAAID();

        if (deviceId == null) {
            deviceId = Util.getUniqueUserID(context);
        }

        mLogger.debug("getDeviceID = " + deviceId);

        return deviceId;
    }

    /**
     * Scans every interface and keeps the last non-loopback IPv4 address it meets, so with several
     * interfaces the result depends on enumeration order. It returns null when none is found or
     * when enumeration throws SocketException.
     */
    @JavascriptInterface
    public String getIPAddress() {
        String ipAddress = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ipAddress = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
        }
        mLogger.debug("ip = " + ipAddress);

        return ipAddress;
    }

    @JavascriptInterface
    public String urlEncode(String str) {
        // Uses the single-argument URLEncoder.encode, which encodes with the platform default
        // charset and turns spaces into '+'.
        return str == null ? null : URLEncoder.encode(str);
    }

    /**
     * URL-encoded form of the captured user agent, for use in query strings; null until execJS or
     * setUserAgent has supplied a value.
     */
    @Override
    @JavascriptInterface
    public String getUserAgent() {
        mLogger.debug("userAgent = " + userAgent);
        return this.urlEncode(userAgent);
    }

    /**
     * Raw form of the same user agent value.
     */
    @JavascriptInterface
    public String getUserAgentUnencoded() {
        mLogger.debug("userAgent = " + userAgent);
        return userAgent;
    }

    @JavascriptInterface
    public boolean isTestMode() {
        boolean isTestMode = adapterInfoProvider.isTestMode();

        mLogger.debug("isTestMode = " + isTestMode);

        return isTestMode;
    }

    @JavascriptInterface
    public String getPackageName() {

        String pkgName = this.context.getPackageName();

        mLogger.debug("package = " + pkgName);

        return pkgName;
    }

    @JavascriptInterface
    public String getCountryCode() {

        String cc = config.clientCountryCode;

        mLogger.debug("cc = " + cc);

        return cc;
    }

    @JavascriptInterface
    public String getSIMOperator() {

        // Returns the SIM operator string as reported by TelephonyManager.
        String simOperator =
                ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();

        mLogger.debug("SIM operator = " + simOperator);

        return simOperator;
    }

    @JavascriptInterface
    public String getNetworkOperator() {

        // Returns the network operator string as reported by TelephonyManager.
        String operator =
                ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();

        mLogger.debug("Net operator = " + operator);

        return operator;
    }

    @JavascriptInterface
    public String getAppName() {
        return null;
    }

    /**
     * Returns null when there is no active network.
     */
    @JavascriptInterface
    public String getConnTypeName() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        String typeName = null;

        if (activeNetwork != null) {
            typeName = activeNetwork.getTypeName();
        }

        mLogger.debug("getConnTypeName = " + typeName);

        return typeName;
    }

    /**
     * Returns null when there is no active network.
     */
    @JavascriptInterface
    public String getConnSubtypeName() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        String subTypeName = null;

        if (activeNetwork != null) {
            subTypeName = activeNetwork.getSubtypeName();
        }

        mLogger.debug("getConnSubtypeName = " + subTypeName);

        return subTypeName;
    }

    /**
     * Both the device-level and the app-level checks must pass. At device level the ID must be
     * usable and limit-ad-tracking must be off; for example, canUse true with isLAT true gives
     * false whatever the app-level status is.
     */
    @JavascriptInterface
    public boolean canTrackUser() {
        AgeGateInfo ageGateInfo = adapterInfoProvider.getAgeGateInfo();
        O7AdInfo o7AdInfo = ageGateInfo.getO7AdInfo();

        boolean deviceCanTrackUser = o7AdInfo.canUse && !o7AdInfo.isLAT;

        mLogger.debug("deviceCanTrackUser = " + deviceCanTrackUser);

        boolean appCanTrackUser = ageGateInfo.getAdTrackingEnabledStatus();

        mLogger.debug("appCanTrackUser = " + appCanTrackUser);

        boolean canTrackUser = deviceCanTrackUser && appCanTrackUser;

        mLogger.debug("canTrackUser = " + canTrackUser);

        return canTrackUser;
    }

    /**
     * True only when the age-gate check returns PASSED; every other skip reason gives false.
     */
    @JavascriptInterface
    public boolean canTrackUserWithAdNetwork(String adNetworkKey) {
        AgeGateInfo ageGateInfo = adapterInfoProvider.getAgeGateInfo();

        AdapterSkipReason faRes = ageGateInfo.canTrackAndShowAgeGatePassedAds(adNetworkKey);
        return faRes == AdapterSkipReason.PASSED;
    }

    @JavascriptInterface
    public boolean hasUserPassedProviderAgeLimit(String providerAgeLimit) {
        // Integer.parseInt throws NumberFormatException for non-numeric text, so the script must
        // pass digits.
        int limit = Integer.parseInt(providerAgeLimit);

        return adapterInfoProvider.getAgeGateInfo().isProviderAgeGatePassed(limit);
    }

    @JavascriptInterface
    public boolean isUserSubjectToGdpr() {
        return adapterInfoProvider.getAgeGateInfo().isGdprCountry();
    }

    /**
     * Returns -1 for unknown: either passing the age is not allowed, or the stored birth year is
     * zero or negative. Otherwise it returns the current calendar year minus the birth year,
     * ignoring month and day.
     */
    @JavascriptInterface
    public int getUserAge() {
        boolean canPassAge = false;
        int userAge = -1;
        AgeGateInfo ageGateInfo = adapterInfoProvider.getAgeGateInfo();
        canPassAge = ageGateInfo.canPassAge();

        if (canPassAge) {
            int yearOfBirth = ageGateInfo.getAgeGateYearOfBirth();

            if (yearOfBirth > 0) {
                userAge = (Calendar.getInstance().get(Calendar.YEAR) - yearOfBirth);
                mLogger.debug("getUserAge() = " + userAge);
            } else {
                mLogger.debug("getUserAge() = yearOfBirth <= 0");
            }
        } else {
            mLogger.debug("getUserGender() = " + userAge + "  canPassAge = " + canPassAge);
        }
        return userAge;
    }

    /**
     * Returns -1 for unknown when the gender may not be passed; otherwise it returns the numeric
     * value of the stored gender.
     */
    @JavascriptInterface
    public int getUserGender() {
        boolean canPassGender = false;

        int userGender = -1; // Unknown

        AgeGateInfo ageGateInfo = adapterInfoProvider.getAgeGateInfo();
        canPassGender = ageGateInfo.canPassGender();

        if (canPassGender) {
            userGender = ageGateInfo.getAgeGateUserGender().getValue();
            mLogger.debug("getUserGender() = " + userGender);
        } else {
            mLogger.debug("getUserGender() = " + userGender + "  canPassGender = " + canPassGender);
        }

        return userGender;
    }

    @JavascriptInterface
    public float dpi() {
        return deviceSizeProvider.getDPI();
    }

    /**
     * Returns the Android ID, left-padded with zeros to 16 characters.
     */
    @JavascriptInterface
    public String getAndroidID() {
        String androidID = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Pads on the left; for example, "abc" becomes thirteen zeros followed by "abc". A null ID
        // stays null, and an ID of 16 or more characters is returned unchanged.
        while (androidID != null && androidID.length() < 16) {
            androidID = "0" + androidID;
        }
        return androidID;
    }

    @JavascriptInterface
    public String SHA1(String text) {
        return com.ixtenix.ads.utils.Util.SHA1(text);
    }

    /**
     * Replaces the value captured in execJS; both getUserAgent and getUserAgentUnencoded then
     * return the new value.
     */
    @JavascriptInterface
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Removes and returns the oldest queued result, or null when the queue is empty. After each
     * post callback, three calls yield the status line, the headers and the body, in that order.
     */
    @JavascriptInterface
    public String getResult() {
        synchronized (results) {
            mLogger.debug("getResult, results = " + results);

            if (results.isEmpty()) {
                return null;
            } else {
                return results.poll();
            }
        }
    }

    @JavascriptInterface
    public String getParams() {
        return adapterInfoProvider.getParams();
    }

    /**
     * Reads a static field reflectively from android.os.Build or one of its nested classes. For
     * example, variant "" with field "MODEL" reads Build.MODEL, and "$VERSION" with "SDK_INT"
     * reads Build.VERSION.SDK_INT as text. Any failure, including a missing class, a missing field
     * or a null value, yields null.
     */
    @JavascriptInterface
    public String getBuildInfo(String variant, String field) {
        String fieldValue = null;
        try {
            Class<?> buildClass = Class.forName("android.os.Build" + variant);
            Field buildField = buildClass.getDeclaredField(field);
            fieldValue = buildField.get(null).toString();
        } catch (Throwable e) {
            mLogger.debug("" + e);
        }
        return fieldValue;
    }

    /**
     * Calls a no-argument method found with getDeclaredMethod on the runtime class of the
     * TelephonyManager, so only methods declared on that exact class are found. Any failure or a
     * null return yields null.
     */
    @JavascriptInterface
    public String getTelephonyInfo(String methodName) {
        String returnString = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Class<?> tmClass = tm.getClass();
            Method method = tmClass.getDeclaredMethod(methodName);
            returnString = method.invoke(tm).toString();
        } catch (Throwable e) {
            mLogger.debug("" + e);
        }
        return returnString;
    }

    @JavascriptInterface
    public String getLatestIP() {
        return config.ip;
    }

    /**
     * Any exception from the lookup is swallowed, and null is returned.
     */
    @JavascriptInterface
    public String getJSONData(String key) {
        String data = null;
        try {
            data = com.ixtenix.ads.utils.Util.retrieveData(context, key);

        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Needs the adapter's Activity and returns null without it. It takes the newer of the last
     * known GPS and network fixes, with ties going to network. A missing permission or provider
     * only logs. The result is a JSON object with float lat, lon and acc, or null if there is no
     * fix or serialization fails.
     */
    @JavascriptInterface
    public String getLocation() {
        String locationObject = null;

        Activity activity = adapterInfoProvider.getWeakReferenceActivity();

        if (activity == null) {
            return locationObject;
        }

        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        Location gpsLocation = null;
        try {
            gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            mLogger.debug("Failed to retrieve GPS location: access appears to be disabled.");
        } catch (IllegalArgumentException e) {
            mLogger.debug("Failed to retrieve GPS location: device has no GPS provider.");
        }

        Location networkLocation = null;
        try {
            networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            mLogger.debug("Failed to retrieve network location: access appears to be disabled.");
        } catch (IllegalArgumentException e) {
            mLogger.debug("Failed to retrieve network location: device has no network provider.");
        }

        mLogger.debug("gpsLocation = " + gpsLocation);
        if (gpsLocation != null || networkLocation != null) {
            Location location = null;
            if (gpsLocation != null && networkLocation != null) {
                mLogger.debug("networkLocation = " + networkLocation + ", tm = " + new Date(networkLocation.getTime()));
                if (gpsLocation.getTime() > networkLocation.getTime()) {
                    location = gpsLocation;
                } else {
                    location = networkLocation;
                }
            } else if (gpsLocation != null) {
                location = gpsLocation;
            } else {
                location = networkLocation;
            }

            mLogger.debug("location = " + location);

            class LocationData {
                public float lat;
                public float lon;
                public float acc;

                public LocationData(Location location) {
                    lat = (float) location.getLatitude();
                    lon = (float) location.getLongitude();
                    acc = location.getAccuracy();
                }
            }

            try {
                LocationData ld = new LocationData(location);
                locationObject = Util.ObjToJSONString(ld);
            } catch (Throwable e) {
            }
        }

        return locationObject;
    }

    /**
     * Reads one key from the named preferences file through getAll, so a value of any stored type
     * is returned via toString; a missing key gives null.
     */
    @JavascriptInterface
    public String getPref(String prefName, String prop) {
        String value = null;

        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        Map<String, ?> map = prefs.getAll();

        Object val = map.get(prop);

        if (val != null) {
            value = val.toString();
        }

        return value;
    }

    /**
     * Returns the advertising ID only when the age-gate info marks it usable, and an empty string
     * otherwise.
     */
    @JavascriptInterface
    public String getAAID() {
        String aaid = "";

        AgeGateInfo ageGateInfo = adapterInfoProvider.getAgeGateInfo();
        O7AdInfo o7AdInfo = ageGateInfo.getO7AdInfo();

        if (o7AdInfo.canUse) {
            aaid = o7AdInfo.ID;
        }

        mLogger.debug("getIDFA = " + aaid);

        return aaid;
    }

    @JavascriptInterface
    public String processHtml(String html) {
        return MRAIDHtmlProcessor.processRawHtml(html);
    }

    @JavascriptInterface
    public void setFingerPrint(int fingerprint) {
        mLogger.debug("setFingerPrint = " + fingerprint);
        // Passes the script's fingerprint value to the adapter.
        adapterInfoProvider.setJSFingerPrint(fingerprint);
    }

    @JavascriptInterface
    public String getTimestampAndPayload() {
        FingerprintPayload fp = adapterInfoProvider.getFingerprintPayload();

        // Joined as "timestamp_payload"; null when the adapter has no payload.
        String timestampAndPayload = fp != null ? fp.timestamp + "_" + fp.payload : null;

        mLogger.debug("getPayload = " + timestampAndPayload);

        return timestampAndPayload;
    }

    @JavascriptInterface
    public String getLocale() {
        // Default locale in Locale.toString form, e.g. "en_US".
        Locale locale = Locale.getDefault();
        return locale.toString();
    }

    /**
     * tells whether the config has COPPA-compliant mode turned on
     */
    @JavascriptInterface
    public boolean isCoppaCompliant() {
        // Returns false when there is no config.
        return (config != null && config.cmads);
    }

    /**
     * Closing the GZIPInputStream also closes the response stream it wraps; post also calls
     * closeConnection in its finally block.
     */
    private String unzipContent(InputStream in) throws IOException {
        GZIPInputStream gis;

        mLogger.debug("Unzipping content");
        gis = new GZIPInputStream(in);

        try {
            return getStringFromInputStream(gis);
        } finally {
            gis.close();
        }
    }

    /**
     * Copies in 1024-byte chunks and decodes the whole buffer as UTF-8 only at the end, so a
     * multibyte character split across two chunks still decodes correctly.
     */
    private String getStringFromInputStream(InputStream is) throws IOException {

        ByteArrayOutputStream boas = new ByteArrayOutputStream();

        try {
            int len;
            byte[] buffer = new byte[1024];

            while ((len = is.read(buffer)) > 0) {
                boas.write(buffer, 0, len);
            }

            return new String(boas.toByteArray(), "UTF-8");
        } finally {
            boas.close();
        }
    }

    /**
     * Resolves the host on a separate thread so that the wait is capped at AD_REFRESH_TIMEOUT
     * milliseconds. If no address has been set when join returns, because of a timeout, a lookup
     * error or an interruption, it throws UnknownHostException. The lookup thread is not stopped
     * and may keep running after the timeout.
     */
    private void checkHostName(final URI uri) throws UnknownHostException {

        final String host = uri.getHost();

        class HostNameLookup extends Thread {
            public InetAddress addr;

            public void run() {
                try {
                    mLogger.debug("host = " + host);
                    addr = InetAddress.getByName(host);
                    mLogger.debug("addr = " + addr);
                } catch (Exception ignore) {
                }
            }
        }

        HostNameLookup l = new HostNameLookup();

        l.start();

        try {
            l.join((int) BaseConfig.AD_REFRESH_TIMEOUT);
        } catch (InterruptedException ignore) {
        }

        if (l.addr == null) {
            throw new UnknownHostException(host);
        }
    }

    /**
     * Called from finish after the worker thread has quit; it removes this bridge from the static
     * set so it can be collected.
     */
    protected void destroy() {
        unpinJSInterface(this);
    }

    /**
     * Queued on the single-thread tpool, which serializes every change to the HashSet without
     * locks; the add happens asynchronously, after the constructor may already have returned.
     */
    public static void pinJSInterface(final S2SBaseJSBridge jsInterface) {
        tpool.execute(new Runnable() {
            @Override
            public void run() {
                jsInterfaces.add(jsInterface);
                O7AdsLoggerFactory.getO7AdsLogger(this)
                        .debug("pin jsInterface " + jsInterface);
            }
        });
    }

    public static void unpinJSInterface(final S2SBaseJSBridge jsInterface) {
        tpool.execute(new Runnable() {
            @Override
            public void run() {
                jsInterfaces.remove(jsInterface);
                O7AdsLoggerFactory.getO7AdsLogger(this)
                        .debug("unpin jsInterface " + jsInterface);
            }
        });
    }

    /**
     * A single thread runs pin and unpin tasks in submission order, so an unpin submitted after
     * the matching pin always runs after it.
     */
    private static ExecutorService tpool = Executors.newFixedThreadPool(1);
}
