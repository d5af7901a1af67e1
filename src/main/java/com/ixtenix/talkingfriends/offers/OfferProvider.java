package com.ixtenix.talkingfriends.offers;

import android.app.Activity;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * An offer wall: the network's offers for this app (kept until cleared), the user's start of one,
 * and the points the user has earned with the network, kept by the backend.
 */
public abstract class OfferProvider {

    private static final String TAG = "OfferProvider";

    protected final Activity main;
    protected String providerID;
    /** The offers may be fetched before the wall opens. */
    protected boolean canPreload;
    private String cachedOffers;

    protected OfferProvider() {
        // Read from the callback when constructed, so the callback's activity must be set before
        // any provider is built.
        main = AdManager.getAdManagerCallback().getActivity();
    }

    public String getProviderID() {
        return providerID;
    }

    /** Adds the network's offers for the app to the list. */
    protected abstract void getOffers(String appPackageName, List<Offer> offers);

    protected abstract List<Offer> deserialise(String s);

    protected abstract String serialise(List<Offer> offers);

    /** The offers, kept (serialised) after the first fetch until {@link #clearCache()}. */
    public synchronized List<Offer> loadOffers() {
        if (cachedOffers != null) {
            // After the first fetch the network is not asked again; each call deserialises the
            // cached text anew.
            return deserialise(cachedOffers);
        }
        List<Offer> offers = new ArrayList<Offer>();
        getOffers(main.getPackageName(), offers);
        // Cached even when the fetch added nothing, so an empty wall stays empty until clearCache.
        cachedOffers = serialise(offers);
        return offers;
    }

    protected synchronized void clearCache() {
        cachedOffers = null;
    }

    public void startOffer(Offer offer) {
        AdManager.getAdManagerCallback().logEvent("OfferStarted", providerID, offer.title);
    }

    protected boolean isInTestMode() {
        return AdManager.getAdManagerCallback().getAdManager().runAdsInTestMode();
    }

    protected String getUserID() {
        return Util.getUDID(main);
    }

    protected boolean isPackageInstalled(String packageName) {
        return Util.isAppInstalled(main, packageName);
    }

    /** Whether the network's points are divided before they reach the user. */
    public boolean usePointsDivisor() {
        return true;
    }

    protected int getPoints() {
        // The app's package name is sent as appId.
        return getO7Points(getProviderID(), getUserID(), main.getPackageName());
    }

    public void spendPoints(int amount) {
        spendO7Points(amount, getProviderID(), getUserID(), main.getPackageName());
    }

    /** The user's points with the network, as the backend keeps them (0 when unknown). */
    protected int getO7Points(String providerID, String userID, String appID) {
        // A blocking network call; on Android it must not run on the main thread.
        return pointsRequest(new HttpGet(pointsUrl(providerID, userID, appID).toString()));
    }

    protected void spendO7Points(int amount, String providerID, String userID, String appID) {
        // The amount goes as a query parameter on a POST with no body, e.g.
        // ...points?uid=U&appId=A&spend=50; the result is not read, so a failed spend is only
        // logged.
        pointsRequest(new HttpPost(pointsUrl(providerID, userID, appID).buildUpon()
                .appendQueryParameter("spend", String.valueOf(amount)).build().toString()));
    }

    private Uri pointsUrl(String providerID, String userID, String appID) {
        return new Uri.Builder().scheme("https").authority(FunNetworks.getProperAuthorityURI(main))
                .path("rest/talkingFriends/v2/offers/" + providerID + "/points")
                .appendQueryParameter("uid", userID).appendQueryParameter("appId", appID).build();
    }

    private int pointsRequest(HttpRequestBase request) {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse response = httpclient.execute(request);
            // Any status other than 200 counts as 0 points.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Logger.error(TAG, "points: status %s", response.getStatusLine());
                return 0;
            }
            // A missing or non-numeric "points" field reads as 0.
            return new ObjectMapper().readTree(EntityUtils.toString(response.getEntity(), "UTF-8")).path("points").getIntValue();
        } catch (Exception e) {
            Logger.error(TAG, "points", e);
            return 0;
        } finally {
            // A new client per request, shut down on every path so its connections close.
            httpclient.getConnectionManager().shutdown();
        }
    }
}
