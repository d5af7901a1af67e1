/*
 * Opens advertiser.db at schema version 6 through AbstractDatabase, passing a storage hash built
 * from the caller's prefix plus a fixed suffix.
 */
package com.cybeto.sdk.advertiser;

import android.content.Context;

import com.cybeto.sdk.common.AbstractDatabase;

final class AdvertiserDatabase extends AbstractDatabase {

    private static final int DATABASE_VERSION = 6;

    private static final String HASH_SUFFIX = "hDCEzXRAnwGT7EG6hkWT";

    private static final String DATABASE_NAME = "advertiser.db";

    public AdvertiserDatabase(Context context, String storageHashPrefix) {
        super(context, DATABASE_NAME, DATABASE_VERSION, storageHashPrefix + HASH_SUFFIX);
    }
}
