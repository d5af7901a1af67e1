package com.cybeto.sdk.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Utils;

/**
 * Stores one string value per key together with a SHA-1 of the value plus a suffix, so a read can
 * tell whether the stored value still matches its hash.
 */
public class KeyValueHashTable {
	private static final String COLUMN_KEY = "key";
	private static final String COLUMN_VALUE = "value";
	private static final String COLUMN_HASH = "redherring";
	private static final String[] COLUMNS = new String[] { COLUMN_KEY, COLUMN_VALUE, COLUMN_HASH };
	private final String tableName;
	private final String hashSuffix;

	/**
	 * @param tableName table name
	 * @param hashSuffix verifying-hash suffix string
	 */
	public KeyValueHashTable(String tableName, String hashSuffix) {
		this.tableName = tableName;
		this.hashSuffix = hashSuffix;
	}

	/**
	 * Set a value under given key and store a confounding-hash that can be used for ensuring
	 * value was not modified.
	 * 
	 * @param database
	 * @param key
	 * @param value
	 */
	public void put(SQLiteDatabase database, String key, String value) {
		// Empty or null values get no hash; get treats them as valid without checking, so the two
		// methods must agree on Utils.hasText.
		String hash = Utils.hasText(value) ? Utils.encodeWithAlgorithm(Utils.EncodingAlgorithm.SHA1, value + hashSuffix) : null;

		ContentValues values = new ContentValues();
		values.put(COLUMN_KEY, key);
		values.put(COLUMN_VALUE, value);
		values.put(COLUMN_HASH, hash);
		// Replace keeps one row per key because key is the primary key; a second put overwrites
		// value and hash together.
		database.replaceOrThrow(tableName, null, values);
	}

	/**
	 * Get value under {@code key}.
	 * 
	 * @param key
	 * @param verifyHash
	 * @return first is string value of key (might be null when value is null),
	 *         second is whether hash verification went OK when verifying is true - else null
	 */
	public Pair<String, Boolean> get(SQLiteDatabase database, String key, boolean verifyHash) {
		Cursor cursor = database.query(tableName, COLUMNS, COLUMN_KEY + "=?", new String[] {key},
				null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			
			// Key is the primary key, so more than one row means the table was not created by
			// createTable.
			Assert.state(cursor.isLast(), "More than one row found");

			int valueIndex = cursor.getColumnIndexOrThrow(COLUMN_VALUE);
			String value = cursor.getString(valueIndex);
			Boolean hashValid = null;
			if (verifyHash) {
				// Mirrors put, which stores no hash for an empty value.
				if (!Utils.hasText(value)) { // null value should be considered always correct
					hashValid = true;
				} else {
					int hashIndex = cursor.getColumnIndexOrThrow(COLUMN_HASH);
					String hash = cursor.getString(hashIndex);
					hashValid = Utils.encodeWithAlgorithm(Utils.EncodingAlgorithm.SHA1, value + hashSuffix).equals(hash);
				}
			}
			return new Pair<String, Boolean>(value, hashValid);
		} finally {
			cursor.close();
		}
	}
	
	public void remove(SQLiteDatabase database, String key) {
		database.delete(tableName, COLUMN_KEY + " = ?", new String[] { String.valueOf(key) });
	}

	public void createTable(SQLiteDatabase database) {
		// Column names are fixed constants; tableName is concatenated into the SQL unquoted.
		database.execSQL("CREATE TABLE " + tableName + " (" + COLUMN_KEY + " STRING PRIMARY KEY, "
				+ COLUMN_VALUE + " TEXT, " + COLUMN_HASH + " TEXT)");
	}
}
