/*
 * Builds Android view rows that paint numbers as vertical bars of colored columns. The extended
 * form measures the screen's shorter side and sizes each column to a 1/240 share of it. It then
 * fills a horizontal row with black padding columns, columns for each bit list returned by
 * AdBarcodeProcessor, and six fixed check columns, and a weighted spacer pushes the row to the
 * right. The short form turns a long into binary and lays its bits out as equal-weight black or
 * white cells. BIT_WIDTH_PX is static state written by setupExtendedBarCode and read by the
 * private column builders, so it must be set before they run.
 */
package com.ixtenix.ads.barcode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.util.Util;

import java.util.BitSet;
import java.util.List;

public class AdBarcodePainter {

    private static final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(AdBarcodePainter.class);

    /**
     * Subtracted from MAX_NUMBER_OF_BITS to get the padding count: 240 - 101 = 139 black columns.
     */
    private static final int NUMBER_OF_BITS = 101;

    private static final int MAX_NUMBER_OF_BITS = 240;

    /**
     * Written on each extended build before any column is created; every private column builder
     * reads it for the column width.
     */
    private static int BIT_WIDTH_PX;

    public static LinearLayout setupExtendedBarCode(Context context, long adId, int version, int frames, long cacheInvalidationSeconds) {
        // The context must be an Activity, otherwise the cast throws ClassCastException.
        int screenSize = getShortestScreenLength((Activity) context);
        // Integer division, e.g. 1080 / 240 = 4 px per column; a shorter side under 240 px gives
        // zero-width columns.
        BIT_WIDTH_PX = screenSize / MAX_NUMBER_OF_BITS;
        mLogger.debug("screenSize = " + screenSize);
        mLogger.debug("bit width = " + BIT_WIDTH_PX);

        LinearLayout removedBitsContainer = new LinearLayout(context);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        removedBitsContainer.setLayoutParams(containerParams);

        // A zero-width view with weight 1 takes all leftover width, so the wrap-content
        // viewContainer added after it ends up at the right edge.
        View dummy = new View(context);
        LinearLayout.LayoutParams dummyParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        dummy.setLayoutParams(dummyParams);
        removedBitsContainer.addView(dummy);

        LinearLayout viewContainer = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewContainer.setLayoutParams(params);

        // pad the barcode up to the maximum width with black bits
        int numberOfEmptyBits = MAX_NUMBER_OF_BITS - NUMBER_OF_BITS;
        viewContainer = addEmptyBits(context, viewContainer, numberOfEmptyBits);
        String countryCode = Util.getCountryCode(context);
        // Each inner list becomes its own run of columns, appended in list order after the
        // padding.
        List<List<Boolean>> imageList = AdBarcodeProcessor.getEncodedData(countryCode, frames, cacheInvalidationSeconds,
                adId, version, 0);
        for (List<Boolean> list : imageList) {
            viewContainer = viewFromBinary(context, list, viewContainer);
        }
        // Check columns always come last, after every data column.
        viewContainer = addCheckBits(context, viewContainer);
        removedBitsContainer.addView(viewContainer);

        return removedBitsContainer;
    }

    private static LinearLayout addEmptyBits(Context context, LinearLayout viewContainer, int numberOfEmptyBits) {
        for (int i = 0; i < numberOfEmptyBits; i++) {
            View bit = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BIT_WIDTH_PX, ViewGroup.LayoutParams.MATCH_PARENT);
            bit.setLayoutParams(params);
            viewContainer.addView(bit);
            bit.setBackgroundColor(Color.BLACK);
        }
        return viewContainer;
    }

    private static int getShortestScreenLength(Activity baseActivity) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = baseActivity.getWindowManager().getDefaultDisplay();
        // From API 17, getRealMetrics includes areas taken by system decorations; older versions
        // fall back to getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        // Taking the smaller side makes the column width the same in portrait and landscape.
        return (widthPixels > heightPixels) ? heightPixels : widthPixels;
    }

    private static LinearLayout addCheckBits(Context context, LinearLayout viewContainer) {
        // Six columns: even indices stay black, while indices 1, 3 and 5 get dark green, red and
        // blue.
        for (int i = 0; i < 6; i++) {
            View bit = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BIT_WIDTH_PX, ViewGroup.LayoutParams.MATCH_PARENT);
            bit.setLayoutParams(params);
            viewContainer.addView(bit);

            int bgColor = Color.BLACK;
            switch(i) {
                case 1:
                    bgColor = Color.parseColor("#003400");
                    break;
                case 3:
                    bgColor = Color.parseColor("#340000");
                    break;
                case 5:
                    bgColor = Color.parseColor("#000034");
                    break;
            }
            bit.setBackgroundColor(bgColor);
        }
        return viewContainer;
    }

    private static LinearLayout viewFromBinary(Context context, List<Boolean> list, LinearLayout viewContainer) {
        // Set bits become dark blue columns and clear bits black ones, one column per list entry.
        for(boolean set : list) {

            View bit = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BIT_WIDTH_PX, ViewGroup.LayoutParams.MATCH_PARENT);
            bit.setLayoutParams(params);
            viewContainer.addView(bit);
            int bgColor = Color.BLACK;
            if(set) {
                bgColor = Color.parseColor("#000034");
            }
            bit.setBackgroundColor(bgColor);
        }
        return viewContainer;
    }

    public static LinearLayout setupShortBarCode(Context context, long dataToEncode) {
        LinearLayout layout = new LinearLayout(context);

        BitSet bits = new BitSet();
        int index = 0;
        // Extracts bits least significant first, e.g. 6 sets indices 1 and 2, so length() is 3.
        // Zero gives an empty BitSet and a layout with no cells. Negative values set no bits
        // because their odd remainders are -1.
        while (dataToEncode != 0L) {
            if (dataToEncode % 2L == 1L) {
                bits.set(index);
            }
            dataToEncode /= 2L;
            ++index;
        }
        // Walks from the highest set bit down so the most significant bit is leftmost, e.g. 6
        // paints black, black, white.
        for (int i = bits.length() - 1; i >= 0; i--) {

            // Each cell is a white frame with 1 px margin and padding around its colored view,
            // which leaves white gaps between bars.
            FrameLayout fl = new FrameLayout(context);
            LinearLayout.LayoutParams flParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            flParams.setMargins(1, 0, 1, 0);
            flParams.weight = 1;
            fl.setLayoutParams(flParams);
            fl.setBackgroundColor(Color.WHITE);
            fl.setPadding(1, 0, 1, 0);
            layout.addView(fl);

            View v = new View(context);
            if (bits.get(i)) {
                v.setBackgroundColor(Color.BLACK);
            } else {
                v.setBackgroundColor(Color.WHITE);
            }
            fl.addView(v);
        }

        // The layout is 8 px per bit, e.g. 3 bits gives 24 px, and it is pinned to the parent's
        // right edge.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((bits.length()) * 8, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.setLayoutParams(params);

        return layout;
    }
}
