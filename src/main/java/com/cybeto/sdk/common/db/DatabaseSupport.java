/*
 * Extends SQLiteOpenHelper to remember the database name and requested version, and runs caller
 * work inside one transaction on the writable database.
 */
package com.cybeto.sdk.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DatabaseSupport extends SQLiteOpenHelper {

    public static final String COLUMN_ID = "_id";

    private final String name;
    private final int desiredVersion;

    public DatabaseSupport(Context context, String name, int desiredVersion) {
        super(context, name, null, desiredVersion);
        this.name = name;
        this.desiredVersion = desiredVersion;
    }

    /**
     * Executes a transaction.
     */
    public synchronized <T> T executeInTransaction(DatabaseExecuteCallback<T> callback) {
        // The method is synchronized on this helper, so calls to it never interleave; the
        // transaction commits only if the callback returns normally, otherwise endTransaction
        // rolls it back and the exception propagates.
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            T result = callback.doInDatabase(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Gets current desired version of the database.
     */
    public int getDesiredVersion() {
        return desiredVersion;
    }
}
