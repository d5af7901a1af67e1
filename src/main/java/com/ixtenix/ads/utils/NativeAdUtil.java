/*
 * Small static helpers for native ads: one fetches an image from a URL into a Drawable, and one
 * wraps a Drawable in an ImageView sized in dp.
 */
package com.ixtenix.ads.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixtenix.funnetworks.util.Util;

import java.io.InputStream;
import java.net.URL;

public class NativeAdUtil {
    /**
     * Blocks on network I/O while reading the URL; every exception, including a malformed URL or a
     * failed read, is caught and becomes a null return.
     */
    public static Drawable loadImageFromWeb(String url) {
        try {
            InputStream is = (InputStream) new URL(url).getContent();
            Drawable d = Drawable.createFromStream(is, "src name");
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    public static ImageView createImageView(Context context, Drawable drawable, int widthDp,
                                      int heightDp) {
        ImageView img = new ImageView(context);
        // Width and height are given in dp and converted to pixels.
        img.setLayoutParams(new LinearLayout.LayoutParams(Util.dpToPx(context, widthDp), Util.dpToPx(context, heightDp)));
        img.setImageDrawable(drawable);
        return img;
    }
}
