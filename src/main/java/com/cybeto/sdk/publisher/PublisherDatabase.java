/*
 * Opens the app's publisher.db at schema version 6, passing the app id joined with a fixed suffix
 * to AbstractDatabase.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;

import com.cybeto.sdk.common.AbstractDatabase;

final class PublisherDatabase extends AbstractDatabase {

	private static final String DATABASE_NAME = "publisher.db";
	private static final int DATABASE_VERSION = 6;
	private static final String HASH_SUFFIX = "HASH_SUFFIX_PLACEHOLDER";

	public PublisherDatabase(Context context, String appId) {
		super(context, DATABASE_NAME, DATABASE_VERSION, appId + HASH_SUFFIX);
	}

}
