/*
 * Persists SDK state as strings in the database's key-value state table: the configuration JSON,
 * the configuration fetch and event send timestamps, the advertising ID and the opt-out flag.
 * Every load and save runs inside executeInTransaction, with a callback that reads or writes
 * exactly one key. A read gets back a pair of value and flag. A null pair means the key is absent
 * and yields the type's default, while a false flag raises TamperedStoreException. Conversion to
 * and from strings happens outside the callback, after the transaction returns.
 */
package com.cybeto.sdk.common;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.cybeto.sdk.common.db.DatabaseExecuteCallback;
import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractStateStore {

    private static final String KEY_CONFIG = "config";
    private static final String KEY_CONFIG_FETCH_TIMESTAMP = "configFetchTimestamp";
    private static final String KEY_EVENTS_SEND_TIMESTAMP = "eventsSendTimestamp";
    private static final String KEY_ADVERTISING_ID = "advertisingId";
    private static final String KEY_ADVERTISING_OPTOUT = "advertisingOptOut";

    /**
     * Built from getClass, so log lines carry the concrete subclass name rather than this base
     * class.
     */
    protected final String TAG = getClass().getName();

    private final AbstractDatabase database;

    public AbstractStateStore(AbstractDatabase database) {
        this.database = database;
    }

    /**
     * Removes only the configuration key; the stored fetch timestamp and the other keys remain.
     */
    protected void clearConfiguration() {
        Logger.debug(TAG, "Clearing configuration...");

        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                database.getStateTable().remove(db, KEY_CONFIG);
                return null;
            }
        });

        Logger.debug(TAG, "Cleared configuration");
    }

    public JSONObject loadConfiguration() throws TamperedStoreException, JSONException {
        Logger.debug(TAG, "Loading configuration...");

        String string = database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            @Override
            public String doInDatabase(SQLiteDatabase db) {
                // A null pair means the key was never stored, and the method then returns null.
                Pair<String, Boolean> pair = database.getStateTable().get(db, KEY_CONFIG, true);
                if (pair == null) {
                    return null;
                } else if (!pair.second) {
                    // A stored value whose flag is false is treated as tampered and is not
                    // returned.
                    throw new TamperedStoreException();
                }
                return pair.first;
            }
        });

        Logger.debug(TAG, "Loaded configuration: {0}", string);

        // The JSON is parsed outside the transaction; malformed text throws JSONException. A
        // missing configuration returns null, so callers must check for null.
        return (string != null ? new JSONObject(string) : null);
    }

    public void saveConfiguration(final JSONObject configuration) {
        Logger.debug(TAG, "Saving configuration {0}...", configuration);

        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                // Stored as the object's JSON text, which loadConfiguration parses back with new
                // JSONObject.
                String string = configuration.toString();
                database.getStateTable().put(db, KEY_CONFIG, string);
                return null;
            }
        });

        Logger.debug(TAG, "Saved configuration");
    }

    public long loadConfigurationFetchTimestamp() throws TamperedStoreException {
        Logger.debug(TAG, "Loading configuration fetch timestamp...");

        String string = database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            @Override
            public String doInDatabase(SQLiteDatabase db) {
                Pair<String, Boolean> pair = database.getStateTable().get(db,
                        KEY_CONFIG_FETCH_TIMESTAMP, true);
                if (pair == null) {
                    return null;
                } else if (!pair.second) {
                    throw new TamperedStoreException();
                }
                return pair.first;
            }
        });

        Logger.debug(TAG, "Loaded configuration fetch timestamp: {0}", string);

        // An absent key reads as 0. A stored value that is not a decimal long makes parseLong
        // throw NumberFormatException; "1500" gives 1500.
        return (string != null ? Long.parseLong(string) : 0);
    }

    public void saveConfigurationFetchTimestamp(final long ts) {
        Logger.debug(TAG, "Saving configuration fetch timestamp {0}...", ts);

        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                // Stored as decimal text so that Long.parseLong in the matching load can read it
                // back.
                database.getStateTable().put(db, KEY_CONFIG_FETCH_TIMESTAMP, Long.toString(ts));
                return null;
            }
        });

        Logger.debug(TAG, "Saved configuration fetch timestamp");
    }

    public long loadTrackingEventsSendTimestamp() throws TamperedStoreException {
        Logger.debug(TAG, "Loading tracking events send timestamp...");

        String string = database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            @Override
            public String doInDatabase(SQLiteDatabase db) {
                Pair<String, Boolean> pair = database.getStateTable().get(db,
                        KEY_EVENTS_SEND_TIMESTAMP, true);
                if (pair == null) {
                    return null;
                } else if (!pair.second) {
                    throw new TamperedStoreException();
                }
                return pair.first;
            }
        });

        Logger.debug(TAG, "Loaded tracking events send timestamp: {0}", string);

        // Like the fetch timestamp, a value that was never saved reads as 0.
        return (string != null ? Long.parseLong(string) : 0);
    }

    public void saveTrackingEventsSendTimestamp(final long ts) {
        Logger.debug(TAG, "Saving tracking events send timestamp {0}...", ts);

        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                database.getStateTable().put(db, KEY_EVENTS_SEND_TIMESTAMP, Long.toString(ts));
                return null;
            }
        });

        Logger.debug(TAG, "Saved tracking events send timestamp");
    }

    public String loadAdvertisingId() throws TamperedStoreException {
        Logger.debug(TAG, "Loading advertising ID...");

        String string = database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            @Override
            public String doInDatabase(SQLiteDatabase db) {
                Pair<String, Boolean> pair = database.getStateTable().get(db,
                        KEY_ADVERTISING_ID, true);
                if (pair == null) {
                    return null;
                } else if (!pair.second) {
                    throw new TamperedStoreException();
                }
                return pair.first;
            }
        });

        Logger.debug(TAG, "Loaded advertising ID: {0}", string);

        // Unlike the other loads there is no default: an ID that was never saved comes back as
        // null.
        return string;
    }

    public void saveAdvertisingId(final String advertisingId) {
        // The Assert.hasText check runs before any database work, so a rejected ID leaves the
        // stored value untouched.
        Assert.hasText(advertisingId, "advertisingId must not be empty");

        Logger.debug(TAG, "Saving advertising ID {0}...", advertisingId);

        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                database.getStateTable().put(db, KEY_ADVERTISING_ID, advertisingId);
                return null;
            }
        });

        Logger.debug(TAG, "Saved advertising ID");
    }

    public boolean loadAdvertisingOptOut() throws TamperedStoreException {
        Logger.debug(TAG, "Loading advertising optout...");

        String string = database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            @Override
            public String doInDatabase(SQLiteDatabase db) {
                Pair<String, Boolean> pair = database.getStateTable().get(db,
                        KEY_ADVERTISING_OPTOUT, true);
                if (pair == null) {
                    return null;
                } else if (!pair.second) {
                    throw new TamperedStoreException();
                }
                return pair.first;
            }
        });

        Logger.debug(TAG, "Loaded advertising optOut: {0}", string);

        // parseBoolean returns true only for "true", ignoring case. An absent key or any other
        // stored text reads as false, that is, not opted out.
        return (string != null ? Boolean.parseBoolean(string) : false);
    }

    public void saveAdvertisingOptOut(final boolean advertisingOptOut) {

        Logger.debug(TAG, "Saving advertising optOut {0}...", advertisingOptOut);

        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                // Boolean.toString writes "true" or "false", which round-trips exactly through
                // parseBoolean in loadAdvertisingOptOut.
                database.getStateTable().put(db, KEY_ADVERTISING_OPTOUT,
                        Boolean.toString(advertisingOptOut));
                return null;
            }
        });

        Logger.debug(TAG, "Saved advertising optOut");
    }

}
