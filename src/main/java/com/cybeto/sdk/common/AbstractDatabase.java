/*
 * SQLite helper base that owns a tracking-event table and a key-value state table. It creates both
 * tables on a new database and migrates the event table on upgrade. Subclasses choose the file
 * name, schema version and state table name.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cybeto.sdk.common.db.DatabaseSupport;
import com.cybeto.sdk.common.db.KeyValueHashTable;
import com.cybeto.sdk.common.event.TrackingEventTable;
import com.cybeto.sdk.common.util.Logger;

public abstract class AbstractDatabase extends DatabaseSupport {

    private static final String TAG = AbstractDatabase.class.getName();

    private final TrackingEventTable trackingEventTable;
    private final KeyValueHashTable stateTable;

    public AbstractDatabase(Context context, String databaseName, int desiredVersion,
                            String stateTableName) {
        super(context, databaseName, desiredVersion);
        this.trackingEventTable = new TrackingEventTable();
        this.stateTable = new KeyValueHashTable("state", stateTableName);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug(TAG, "Creating DB named {0} version={1}...", getName(), getDesiredVersion());
        trackingEventTable.createTable(db);
        stateTable.createTable(db);
        Logger.debug(TAG, "Created DB");
    }

    public TrackingEventTable getTrackingEventTable() {
        return trackingEventTable;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion >= 2) {
            trackingEventTable.createTable(db);
        }

        if (oldVersion == 2 && newVersion >= 3) {
            trackingEventTable.updateTable(db);
            trackingEventTable.updateTable1(db);
            trackingEventTable.updateTable2(db);
            trackingEventTable.updateTable3(db);
        }

        if (oldVersion == 3 && newVersion >= 4) {
            trackingEventTable.updateTable1(db);
            trackingEventTable.updateTable2(db);
            trackingEventTable.updateTable3(db);
        }

        if (oldVersion == 4 && newVersion >= 5) {
            trackingEventTable.updateTable2(db);
            trackingEventTable.updateTable3(db);
        }

        if (oldVersion == 5 && newVersion >= 6) {
            trackingEventTable.updateTable3(db);
        }
    }

    public KeyValueHashTable getStateTable() {
        return stateTable;
    }

}
