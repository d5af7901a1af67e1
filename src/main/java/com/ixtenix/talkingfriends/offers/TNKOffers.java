/*
 * Fetches reward offers for the "tnkfactory" provider from the app's own REST backend, filters
 * them and opens a chosen offer's click URL with an ACTION_VIEW intent. getOffers builds a query
 * whose parameters, in key order, are joined with a fixed trailing string and hashed with SHA-1
 * into an "s" parameter. It then parses the JSON reply into O7Payload and turns each usable entry
 * into a TNKOffer. startOffer runs launchOffer on a new thread. serialise and deserialise share
 * the static Jackson mapper, so cached offer lists round-trip as TNKOffer objects.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Intent;
import android.net.Uri;

import com.ixtenix.ads.utils.O7AdInfo;
import com.ixtenix.ads.utils.Util;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class TNKOffers extends OfferProvider {

    private static final String TAG = Logger.createTag(TNKOffers.class);

    /**
     * One mapper serves parsing of the server reply, serialise and deserialise; the static block
     * below sets its features when the class loads.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Jackson detects fields only, not getters or setters, so the private chaining setters below
     * play no part in serialising or deserialising cached offers.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.DEFAULT, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class TNKOffer extends Offer implements NonObfuscatable {

        public String appid;
        public String packageName;

        /**
         * Returns this so getOffers can chain it ahead of the inherited Offer setters when
         * building an offer.
         */
        private TNKOffer setAppID(String appid) {
            this.appid = appid;
            return this;
        }

        private TNKOffer setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

    }

    static {
        // Reply properties with no matching field, such as any extra keys the server sends, are
        // ignored instead of failing the parse.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // A single object where a list is expected is read as a one-element list, e.g. "list":
        // {...} gives a list holding one TNKPayload.
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        // Setter detection is off as well, matching the field-only mapping of TNKOffer.
        mapper.configure(DeserializationConfig.Feature.AUTO_DETECT_SETTERS, false);
    }

    // fields
    private String urlPrefix;
    private String puid;

    public TNKOffers() {
        // This id is what getProviderID returns, and the points calls below pass it along.
        providerID = "tnkfactory";
        canPreload = true;
    }

    @Override
    protected void getOffers(String appPakcageName, List<Offer> offers) {
        O7AdInfo adInfo = AdManager.getAdInfo(main);
        // When the ad info may not be used, nothing is requested and the offers list is left as
        // given.
        if (!adInfo.canUse) {
            return;
        }
        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("https");
                builder.authority(FunNetworks.getProperAuthorityURI(main));
                builder.path("rest/talkingFriends/v2/offers/tnkfactory/offers");

                // Keys come out alphabetically, so with an advertising ID the order is adid,
                // appId, lc and without one it is appId, lc, uid; the signed string follows this
                // order.
                Map<String, String> params = new TreeMap<String, String>(); // key-alphabetically sorted!

                // use either adid or uid to determine different user
                if (adInfo.ID != null) {
                    // The advertising ID is preferred; uid is sent only when that ID is null.
                    params.put("adid", adInfo.ID);
                } else {
                    params.put("uid", getUserID());
                }

                if (isInTestMode()) {
                    params.put("appId", AdParams.TNKFactory.testAppPackage);
                } else {
                    params.put("appId", main.getPackageName());
                }
                // Only the language code is sent, e.g. "en", without a country part.
                params.put("lc", Locale.getDefault().getLanguage() + "");

                // Each pair is written as key=value& to the text that gets hashed and is also
                // added to the query, so both carry the same pairs; the builder encodes the query
                // values, while the hash sees them raw. Example: "adid=X&appId=P&lc=en&" followed
                // by the fixed string.
                StringBuilder concatedParams = new StringBuilder();
                Iterator<String> iterator = params.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = params.get(key);
                    concatedParams.append(key);
                    concatedParams.append("=");
                    concatedParams.append(value);
                    concatedParams.append("&");
                    builder.appendQueryParameter(key, value);
                }
                concatedParams.append("SIGNATURE_SALT_PLACEHOLDER");
                final String sig_concated_params = concatedParams.toString();

                try {
                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    md.update(sig_concated_params.getBytes());
                    builder.appendQueryParameter("s", Util.convToHex(md.digest()));
                } catch (NoSuchAlgorithmException e) {
                    // If SHA-1 is unavailable the error is only logged and the request goes out
                    // without an "s" parameter.
                    Logger.error(TAG, "", e);
                }

                Uri url = builder.build();
                Logger.debug("==180==", "url = %s", url);
                HttpGet request = new HttpGet(url.toString());
                HttpResponse response = httpclient.execute(request);
                StatusLine statusLine = response.getStatusLine();
                Logger.debug("==180==", "statusLine = %s", statusLine);
                // Any status other than 200 skips parsing, so no offers are added.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        try {
                            String s = EntityUtils.toString(entity, "UTF-8");
                            Logger.debug("==180==", "s = %s", s);
                            try {
                                // Parse errors are caught here, inside the inner try, so the
                                // finally below still consumes the entity.
                                O7Payload payload = mapper.readValue(s, O7Payload.class);
                                if (payload.list != null) {
                                    Iterator<O7Payload.TNKPayload> tnkIterator = payload.list.iterator();
                                    while (tnkIterator.hasNext()) {
                                        O7Payload.TNKPayload tnkPayload = tnkIterator.next();
                                        // Only entries whose os_type is "A" are kept.
                                        if ("A".equals(tnkPayload.os_type)) {
                                            // ok
                                        } else {
                                            continue;
                                        }
                                        // An entry without a package name is skipped, since the
                                        // installed check and the offer both need it.
                                        if (tnkPayload.app_pkg == null) {
                                            continue;
                                        } else {
                                            // ok
                                        }
                                        // skip offers rated above 12
                                        if (tnkPayload.app_rate > 12) {
                                            continue;
                                        }
                                        // Apps already installed on the device are not offered.
                                        if (isPackageInstalled(tnkPayload.app_pkg)) {
                                            continue;
                                        }
                                        int pointsAmount = tnkPayload.pnt_amt;
                                        // Entries with zero or negative points are dropped.
                                        if (pointsAmount > 0) {
                                            // ok
                                        } else {
                                            continue;
                                        }

                                        // The thumbnail URL is derived from app_id; the title
                                        // comes from corp_desc and the required action from
                                        // actn_desc.
                                        Offer offer = new TNKOffer().setAppID(tnkPayload.app_id)
                                            .setPackageName(tnkPayload.app_pkg).setTitle(tnkPayload.corp_desc)
                                            .setRequiredAction(tnkPayload.actn_desc)
                                            .setThumb("https://api2.tnkfactory.com/tnk/ad.icon.main?app_id=" + tnkPayload.app_id)
                                            .setPoints(pointsAmount);

                                        offers.add(offer);
                                    }
                                }
                            } catch (Exception e) {
                                Logger.error(TAG, "", e);
                            }
                        } finally {
                            try {
                                entity.consumeContent();
                            } catch (IOException e) {
                                Logger.error(TAG, "", e);
                            }
                        }
                    }
                } else {
                    Logger.error("==180==", "status code is not 200, returning");
                }

            } finally {
                // The connection manager is shut down on every path, including when execute
                // throws.
                httpclient.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            // Any failure is logged; offers added before it stay in the list.
            Logger.error(TAG, "", e);
        }
    }

    @Override
    public void startOffer(final Offer offer) {
        (new Thread()
        {

            @Override
            public void run() {
                // The cast needs an offer built by this class, as getOffers and deserialise
                // produce; any other Offer type throws ClassCastException on this thread.
                launchOffer((TNKOffer) offer);
            }
        }).start();
    }

    private void launchOffer(TNKOffer offer) {
        O7AdInfo adInfo = AdManager.getAdInfo(main);
        if (!adInfo.canUse) {
            return;
        }
        // The superclass step runs only after the ad-info check passes and before the click URL is
        // built.
        super.startOffer(offer);
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https");
            builder.authority("api2.tnkfactory.com");
            builder.path("tnk/ad.click.main");
            // The test pid is used in test mode, the regular pid otherwise.
            builder.appendQueryParameter("pid", isInTestMode() ? AdParams.TNKFactory.testPid : AdParams.TNKFactory.pid);

            if (adInfo.ID != null) {
                builder.appendQueryParameter("adid", adInfo.ID);
                // The same identifier goes under its own key and under md_user_nm, with the
                // advertising ID again taking precedence over uid.
                builder.appendQueryParameter("md_user_nm", adInfo.ID);
            } else {
                builder.appendQueryParameter("uid", getUserID());
                builder.appendQueryParameter("md_user_nm", getUserID());
            }

            builder.appendQueryParameter("app_id", offer.appid);

            if (isInTestMode()) {
                // ext_data carries the test package in test mode and the real package name
                // otherwise, mirroring the appId choice in getOffers.
                builder.appendQueryParameter("ext_data", AdParams.TNKFactory.testAppPackage);
            } else {
                builder.appendQueryParameter("ext_data", main.getPackageName());
            }
            Uri url = builder.build();
            Logger.debug("==180==", "url = %s", url);
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            // Any failure starting the activity is caught and logged.
            main.startActivity(intent);
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
    }

    @Override
    protected List<Offer> deserialise(String s) {
        try {
            // The list of TNKOffer is returned through a raw cast as a list of Offer; on a read
            // error null is returned.
            return (List) mapper.readValue(s, new TypeReference<List<TNKOffer>>()
            {
            });
        } catch (IOException e) {
            Logger.error(TAG, "", e);
            return null;
        }
    }

    @Override
    protected String serialise(List<Offer> offers) {
        try {
            // Offers are written field by field under the mapper's settings; null is returned if
            // writing fails.
            return mapper.writeValueAsString(offers);
        } catch (IOException e) {
            Logger.error(TAG, "", e);
            return null;
        }
    }

    @Override
    protected int getPoints() {// offers points
        if (!isInTestMode()) {
            // Outside test mode the superclass supplies the points; in test mode they are queried
            // for this provider and user with the test package.
            return super.getPoints();
        }
        return getO7Points(getProviderID(), getUserID(), AdParams.TNKFactory.testAppPackage);
    }

    @Override
    public void spendPoints(int amount) {
        // The superclass spend runs only outside test mode, but the cache clear and the
        // spendO7Points call with the test package run in both modes.
        if (!isInTestMode()) {
            super.spendPoints(amount);
        }
        clearCache();
        spendO7Points(amount, getProviderID(), getUserID(), AdParams.TNKFactory.testAppPackage);
    }

    @Override
    public boolean usePointsDivisor() {
        // false is returned, so no points divisor is used for this provider.
        return false;
    }

    // classes
    private static class O7Payload implements NonObfuscatable {

        /**
         * Filled from the reply's "list" key and left null when that key is absent, which
         * getOffers checks before iterating.
         */
        public List<TNKPayload> list;

        public static class TNKPayload implements NonObfuscatable {

            public String actn_id;
            public String os_type;
            public String corp_desc;
            public String actn_desc;
            public String app_id;
            public String app_pkg;
            public String app_nm;
            /**
             * Compared against 12 in getOffers, and entries above it are skipped.
             */
            public int app_rate;
            public String free_yn;
            public String pnt_unit;
            /**
             * Becomes the offer's points when greater than zero.
             */
            public int pnt_amt;
            public String bid_amt;
        }
    }
}
