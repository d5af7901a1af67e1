package com.cybeto.sdk.common.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Work run by DatabaseSupport.executeInTransaction inside one transaction.
 */
public interface DatabaseExecuteCallback<T> {

    /**
     * The work should use only db so that it stays within the one transaction.
     */
    T doInDatabase(SQLiteDatabase db);
}
