/*
 * Checks what the publisher keeps and what it accepts. The first test reads the configuration
 * stored by the single device fetch through a new store on the same database. It then rewrites
 * that row directly and expects TamperedStoreException on the next load. The second test builds a
 * signed ClaimData and reads it back for its own target package. It expects SignatureException
 * both for a raised amount and for a different package.
 */
package com.cybeto.sdk.publisher;

import static com.cybeto.sdk.Bee7Backend.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.cybeto.sdk.Bee7Backend;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.TamperedStoreException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.SignatureException;

@RunWith(RobolectricTestRunner.class)
public class PublisherStateTest {

    @Test
    public void publisherKeepsItsConfigurationAndRefusesATamperedOne() throws Exception {
        Bee7Backend.start();
        // Exactly one configuration fetch happens during start.
        assertEquals(1, requests("/rest/publisher/v4/devices/").size());
        Application app = RuntimeEnvironment.getApplication();
        // A fresh store on the same database and key reads what the running publisher saved.
        PublisherStateStore store = new PublisherStateStore(new PublisherDatabase(app, "publisher-key"));
        JSONObject config = store.loadConfiguration();
        assertEquals(2.0, config.getDouble("exchangeRate"), 0);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("publisher.db").getPath(), null, 0);
        // Replaces the config row's value with the same JSON but exchangeRate 50, bypassing the
        // store.
        db.execSQL("UPDATE state SET value = ? WHERE key = ?", new Object[] {config.put("exchangeRate", 50).toString(), "config"});
        db.close();
        try {
            store.loadConfiguration();
            fail();
        } catch (TamperedStoreException expected) {
        }
    }

    @Test
    public void claimDataIsTakenOnlyWithItsSignatureAndForThisPublisher() throws Exception {
        JSONObject claim = new ClaimData("com.example.racer", "com.example.game", 40).toJson();
        assertEquals(40, new ClaimData(claim.toString(), "com.example.game").getPoints());
        // Two cases that must each throw: the amount raised to 400 for the right package, and the
        // untouched claim for another package.
        for (String raw : new String[] {new JSONObject(claim.toString()).put("amount", 400).toString(), claim.toString()}) {
            try {
                // The ternary picks the package, so the unchanged JSON is checked against
                // com.example.other.
                new ClaimData(raw, raw.equals(claim.toString()) ? "com.example.other" : "com.example.game");
                fail(raw);
            } catch (SignatureException expected) {
            }
        }
    }
}
