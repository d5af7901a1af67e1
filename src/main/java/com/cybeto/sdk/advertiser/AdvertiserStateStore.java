/*
 * Persists two advertiser state values in the database state table: a rejected flag and the
 * rewarded session as JSON. Each load and save runs inside database.executeInTransaction. Reads
 * pass true to the state table lookup and treat a false second element of the returned pair as
 * tampering, throwing TamperedStoreException instead of returning the stored text. An absent entry
 * loads as false for the flag and null for the session.
 */
package com.cybeto.sdk.advertiser;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractStateStore;
import com.cybeto.sdk.common.TamperedStoreException;
import com.cybeto.sdk.common.db.DatabaseExecuteCallback;
import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class AdvertiserStateStore extends AbstractStateStore {
    
    private static final String KEY_SESSION = "session";
    private static final String KEY_REJECTED_ID = "rejected";
    
    /**
     * Kept with its concrete type because getStateTable and executeInTransaction are called on it.
     */
    private final AdvertiserDatabase database;
    
    public AdvertiserStateStore(AdvertiserDatabase database) {
        super(database);
        this.database = database;
    }
    
    public boolean loadRejectedStatus() throws TamperedStoreException {
        Logger.debug(TAG, "Loading rejected status...");
        String jsonStr = database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            @Override
            public String doInDatabase(SQLiteDatabase db) {
                Pair<String, Boolean> rejectedPair = database.getStateTable().get(db, KEY_REJECTED_ID, true);
                // No stored value yields null, which Boolean.parseBoolean turns into false, so a
                // store with no entry counts as not rejected.
                if (rejectedPair == null) return null;
                if (!rejectedPair.second) {
                    throw new TamperedStoreException();
                }
                return rejectedPair.first;
            }
        });
        Logger.debug(TAG, "Loaded rejected status: {0}", jsonStr);
        // Only the text "true", ignoring case, gives true; any other stored text reads as not
        // rejected.
        return Boolean.parseBoolean(jsonStr);
    }
    
    public void saveRejectedStatus(final boolean rejected) {
        Logger.debug(TAG, "Saving rejected status {0}...", rejected);
        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                // Stored as the text "true" or "false" so that loadRejectedStatus can parse it
                // back.
                database.getStateTable().put(db, KEY_REJECTED_ID, Boolean.toString(rejected));
                return null;
            }
        });
        Logger.debug(TAG, "Saved rejected status");
    }
    
    public RewardedSession loadSession() throws TamperedStoreException, JSONException {
        Logger.debug(TAG, "Loading session...");
        String jsonStr = database.executeInTransaction(new DatabaseExecuteCallback<String>() {
            @Override
            public String doInDatabase(SQLiteDatabase db) {
                Pair<String, Boolean> sessionPair = database.getStateTable().get(db, KEY_SESSION, true);
                if (sessionPair == null) return null;
                if (!sessionPair.second) {
                    throw new TamperedStoreException();
                }
                return sessionPair.first;
            }
        });
        RewardedSession session;
        if (jsonStr != null) {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // totalPoints and sessionTime are required: a missing or mistyped value throws
            // JSONException to the caller.
            int totalPoints = jsonObj.getInt("totalPoints");
            long sessionTime = jsonObj.getLong("sessionTime");
            boolean firstRun = false;
            // firstRun is optional, so entries written without it load with firstRun false.
            try {
                firstRun = jsonObj.getBoolean("firstRun");
            } catch (JSONException e) {
                Logger.debug(TAG, "missing firstRun in reward session");
            }
            session = new RewardedSession(totalPoints, sessionTime, firstRun);
        } else {
            session = null;
        }
        Logger.debug(TAG, "Loaded session: {0}", session);
        return session;
    }
    
    public void saveSession(RewardedSession session) throws JSONException {
        Assert.notNull(session, "session must not be null");
        Logger.debug(TAG, "Saving session {0}...", session);
        // The JSON is built before the transaction and captured as final, so the callback only
        // writes the finished string.
        final JSONObject jsonObj = new JSONObject();
        jsonObj.put("totalPoints", session.getTotalPoints());
        jsonObj.put("sessionTime", session.getSessionTime());
        jsonObj.put("firstRun", session.inFirstRun());
        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                database.getStateTable().put(db, KEY_SESSION, jsonObj.toString());
                return null;
            }
        });
        Logger.debug(TAG, "Saved session");
    }

}
