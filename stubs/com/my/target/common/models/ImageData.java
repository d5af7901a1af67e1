package com.my.target.common.models;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for myTarget's image asset (not the real SDK): a small solid bitmap.
 */
public class ImageData {

    private final Bitmap mBitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);

    public ImageData() {
        mBitmap.eraseColor(Color.rgb(200, 0, 60));
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
