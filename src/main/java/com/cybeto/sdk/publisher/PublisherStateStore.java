/*
 * Persists publisher state as strings under fixed keys in the state table of a PublisherDatabase:
 * a JSON array of pending-install app IDs, two JSON objects that map app IDs to the millisecond
 * time of a rewarding click, and a promo configuration JSON object. Every read and write runs
 * inside database.executeInTransaction. Every read returns a pair whose boolean must be true, or
 * TamperedStoreException is thrown. The rewarding-click methods take a RewardingClickSource to
 * pick which of the two maps they use. The save and remove methods for that map read, change and
 * rewrite it within a single transaction callback.
 */
package com.cybeto.sdk.publisher;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractStateStore;
import com.cybeto.sdk.common.TamperedStoreException;
import com.cybeto.sdk.common.db.DatabaseExecuteCallback;
import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PublisherStateStore extends AbstractStateStore {

    /**
     * Selects the rewarding-click map. COMMON uses KEY_REWARDING_CLICK_APPS. SVC uses
     * KEY_REWARDING_CLICK_SVC_APPS, and so does a null source, because the code only tests for
     * COMMON.
     */
    public enum RewardingClickSource {
        COMMON,
        SVC
    }

    /**
     * The stored value is a JSON array of app ID strings.
     */
    private static final String KEY_PENDING_INSTALL_APP_IDS = "pendingInstallAppIds";
    /**
     * The values under this key and the next are JSON objects from app ID to the click time in
     * milliseconds, stored as a string.
     */
    private static final String KEY_REWARDING_CLICK_APPS = "rewardingClickApps";
    private static final String KEY_REWARDING_CLICK_SVC_APPS = "rewardingClickSvcApps";
    private static final String KEY_PROMO_CONFIG = "promoConfig";

    /**
     * Held here so the methods can reach getStateTable() on the PublisherDatabase type.
     */
    private final PublisherDatabase database;

    public PublisherStateStore(final PublisherDatabase database) {
        super(database);

        this.database = database;
    }

    /**
     * Deletes the entry, so a later loadPendingInstallAppIds returns null rather than an empty
     * list.
     */
    public void clearPendingInstallAppIds() {
        Logger.debug(TAG, "Clearing pending install app IDs...");

        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                database.getStateTable().remove(db, KEY_PENDING_INSTALL_APP_IDS);
                return null;
            }
        });

        Logger.debug(TAG, "Cleared pending install app IDs");
    }

    /**
     * Returns null when no entry exists. An entry whose pair flag is false raises
     * TamperedStoreException. Text that is not a JSON array raises JSONException, and only after
     * the transaction has finished, because parsing happens outside the callback.
     */
    public List<String> loadPendingInstallAppIds() throws TamperedStoreException, JSONException {
        Logger.debug(TAG, "Loading pending install app IDs...");

        String pendingInstallAppIdsJson = database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            @Override
            public String doInDatabase(SQLiteDatabase db) {
                Pair<String, Boolean> pair = database.getStateTable()
                        .get(db, KEY_PENDING_INSTALL_APP_IDS, true);
                if (pair == null) {
                    return null;
                }
                if (!pair.second) {
                    throw new TamperedStoreException();
                }
                return pair.first;
            }
        });

        List<String> result = null;
        if (pendingInstallAppIdsJson != null) {
            JSONArray appIdsJson = new JSONArray(pendingInstallAppIdsJson);
            result = Utils.convertToStrings(appIdsJson);
        }

        Logger.debug(TAG, "Loaded pending install app IDs: {0}", result);
        return result;
    }

    /**
     * Overwrites the whole array, so the collection replaces the stored IDs rather than extending
     * them. For example, saving [a, b] over a stored [c] leaves [a, b].
     */
    public void savePendingInstallAppIds(Collection<String> appIds) {
        Assert.notNull(appIds, "appIds must not be null");

        Logger.debug(TAG, "Saving pending install app IDs {0}...", appIds);

        final JSONArray appIdsJ = new JSONArray(appIds);

        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                database.getStateTable()
                        .put(db, KEY_PENDING_INSTALL_APP_IDS, appIdsJ.toString());
                return null;
            }
        });

        Logger.debug(TAG, "Saved pending install app IDs");
    }

    /**
     * Unlike loadPendingInstallAppIds, this returns an empty map, never null, when the entry is
     * missing or is an empty string. The debug line logs the raw stored JSON, not the converted
     * map.
     */
    public Map<String, String> loadRewardingClickApps(final RewardingClickSource source)
            throws TamperedStoreException, JSONException {
        Logger.debug(TAG, "Loading rewarding click apps...");

        String rewardingClickAppsJson = database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            @Override
            public String doInDatabase(SQLiteDatabase db) {
                String key = source == RewardingClickSource.COMMON ? KEY_REWARDING_CLICK_APPS : KEY_REWARDING_CLICK_SVC_APPS;
                Pair<String, Boolean> pair = database.getStateTable()
                        .get(db, key, true);
                if (pair == null) {
                    return null;
                }
                if (!pair.second) {
                    throw new TamperedStoreException();
                }
                return pair.first;
            }
        });

        Map<String, String> result = new HashMap<String, String>(0);
        if ((rewardingClickAppsJson != null) && !rewardingClickAppsJson.isEmpty()) {
            JSONObject jsonObject = new JSONObject(rewardingClickAppsJson);
            result = Utils.convertToStringMap(jsonObject);
        }

        Logger.debug(TAG, "Loaded rewarding click apps: {0}", rewardingClickAppsJson);
        return result;
    }

    /**
     * Records or refreshes a click by mapping the app ID to the current System.currentTimeMillis()
     * value. For example, with {"a":"100"} stored, saving "b" at time 200 gives
     * {"a":"100","b":"200"}. Saving "a" again would replace 100 with the new time.
     */
    public void saveRewardingClickApp(final String appId, final RewardingClickSource source)
            throws TamperedStoreException, JSONException {
        Assert.notNull(appId, "appId must not be null");

        Logger.debug(TAG, "Saving rewarding click app {0}...", appId);

        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                String key = source == RewardingClickSource.COMMON ? KEY_REWARDING_CLICK_APPS : KEY_REWARDING_CLICK_SVC_APPS;
                Pair<String, Boolean> pair = database.getStateTable().get(db, key, true);
                Map<String, String> map = new HashMap<String, String>(1);
                if (pair != null) {
                    if (!pair.second) {
                        throw new TamperedStoreException();
                    }

                    String json = pair.first;
                    // A stored value that fails to parse is only logged and map stays empty. The
                    // write below then replaces the unreadable value with a map that holds just
                    // this app.
                    if ((json != null) && !json.isEmpty()) {
                        try {
                            map = Utils.convertToStringMap(new JSONObject(json));
                        } catch (JSONException je) {
                            Logger.debug(TAG, je, "failed to parse json: {0}", json);
                        }
                    }
                }

                map.put(appId, String.valueOf(System.currentTimeMillis()));

                JSONObject mapJson = new JSONObject(map);
                database.getStateTable().put(db, key, mapJson.toString());
                return null;
            }
        });

        Logger.debug(TAG, "Saved rewarding click app: {0}", appId);
    }

    /**
     * Removes the given IDs from the selected map and rewrites it. IDs that are not present are
     * ignored.
     */
    public void removeRewardingClickApps(final Collection<String> appIds, final RewardingClickSource source) {
        Assert.notNull(appIds, "appIds must not be null");

        Logger.debug(TAG, "Removing rewarding click apps {0}...", appIds);

        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                String key = source == RewardingClickSource.COMMON ? KEY_REWARDING_CLICK_APPS : KEY_REWARDING_CLICK_SVC_APPS;
                Pair<String, Boolean> pair = database.getStateTable().get(db, key, true);
                Map<String, String> map = new HashMap<>(1);
                // Nothing is written when there is no entry, an empty string, or JSON that fails
                // to parse, so in those cases the stored value is left as it was.
                if (pair != null) {
                    if (!pair.second) {
                        throw new TamperedStoreException();
                    }

                    String json = pair.first;
                    if ((json != null) && !json.isEmpty()) {
                        try {
                            map = Utils.convertToStringMap(new JSONObject(json));
                        } catch (JSONException je) {
                            Logger.debug(TAG, je, "failed to parse json: {0}", json);
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }

                for (String appId : appIds) {
                    map.remove(appId);
                }

                JSONObject mapJson = new JSONObject(map);
                database.getStateTable().put(db, key, mapJson.toString());
                return null;
            }
        });

        Logger.debug(TAG, "Removed rewarding click apps: {0}", appIds);
    }

    /**
     * Returns null when no entry exists. Malformed text raises JSONException from the parse that
     * runs after the transaction.
     */
    public JSONObject loadPromoConfiguration() throws TamperedStoreException, JSONException {
        Logger.debug(TAG, "Loading promo configuration...");

        String promoConfigJson = database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            @Override
            public String doInDatabase(SQLiteDatabase db) {
                Pair<String, Boolean> pair = database.getStateTable()
                        .get(db, KEY_PROMO_CONFIG, true);
                if (pair == null) {
                    return null;
                }
                if (!pair.second) {
                    throw new TamperedStoreException();
                }
                return pair.first;
            }
        });
        Logger.debug(TAG, "Loaded promo configuration: {0}", promoConfigJson);
        if (promoConfigJson == null) {
            return null;
        }
        return new JSONObject(promoConfigJson);
    }

    /**
     * Replaces the stored configuration with configJ.toString(). loadPromoConfiguration reads it
     * back as a new JSONObject.
     */
    public void savePromoConfiguration(final JSONObject configJ) {
        Logger.debug(TAG, "Saving promo configuration {0}...", configJ);

        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                String json = configJ.toString();
                database.getStateTable().put(db, KEY_PROMO_CONFIG, json);
                return null;
            }
        });

        Logger.debug(TAG, "Saved promo configuration");
    }

}
