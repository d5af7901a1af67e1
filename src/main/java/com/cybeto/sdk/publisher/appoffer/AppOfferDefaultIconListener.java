package com.cybeto.sdk.publisher.appoffer;

import android.graphics.Bitmap;

/**
 * Receives an offer's icon bitmap once it is loaded.
 */
public interface AppOfferDefaultIconListener {

    /**
     * The bitmap may be null, so check it before use.
     */
    void onDefaultIcon(Bitmap bitmap);
}
