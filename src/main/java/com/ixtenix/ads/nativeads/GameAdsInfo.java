/*
 * Holds the display settings of a native game ad, with every value kept as a string, and
 * serializes them to a Gson JsonObject with snake_case keys. toJson first runs sizeCheck, which
 * rewrites the size fields in place. After a call, both the returned JSON and this object carry
 * the capped sizes.
 */
package com.ixtenix.ads.nativeads;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.repackaged.com.google.gson.JsonObject;

public class GameAdsInfo {

    public String  id;
    public String type;
    public String width;
    public String height;
    public String logoUrl;
    public String iconUrl;
    public String iconWidth;
    public String backgroundUrl;
    public String btnText;
    public String btnTextSize;
    public String btnTextColor;

    public String title;
    public String titleColor;
    public String titleSize;
    public String desc;
    public String descColor;
    public String descSize;

    private final String TAG = GameAdsInfo.class.getName();
    private String error = "";

    /**
     * The defaults already pass sizeCheck: icon 100 ≤ height 160, title 42 ≤ 100, desc 36 ≤ 42,
     * and button text 30 ≤ 36.
     */
    public GameAdsInfo(){
        id = "";
        type = "";
        width = "800";
        height = "160";
        iconUrl = "";
        iconWidth = "100";
        logoUrl = "";
        backgroundUrl = "";
        btnText = "";
        btnTextSize = "30";
        btnTextColor = "#FFFFFF";
        title = "";
        titleColor = "#2F2F2F";
        titleSize = "42";
        desc = "";
        descColor = "#8F8F8F";
        descSize = "36";
    }

    /**
     * Builds a default-valued instance that also carries an error message for getError; the
     * no-argument constructor leaves the error empty.
     */
    public GameAdsInfo(String error) {
        this();
        this.error = error;
    }

    public String getError() {
        return error;
    }

    /**
     * Mutates this object through sizeCheck before copying the fields, so once the sizes are
     * capped, later calls give the same output.
     */
    public JsonObject toJson() {
        JsonObject adsInfo = new JsonObject();
        sizeCheck();
        adsInfo.addProperty("placeholder_id", id);
        adsInfo.addProperty("type", type);
        adsInfo.addProperty("width", width);
        adsInfo.addProperty("height", height);
        adsInfo.addProperty("icon_url", iconUrl);
        adsInfo.addProperty("logo_url", logoUrl);
        adsInfo.addProperty("background_url", backgroundUrl);
        adsInfo.addProperty("btn_text", btnText);
        adsInfo.addProperty("btn_text_size", btnTextSize);
        adsInfo.addProperty("btn_text_color", btnTextColor);
        adsInfo.addProperty("title", title);
        adsInfo.addProperty("title_color", titleColor);
        adsInfo.addProperty("title_size", titleSize);
        adsInfo.addProperty("desc", desc);
        adsInfo.addProperty("desc_color", descColor);
        adsInfo.addProperty("desc_size", descSize);

        adsInfo.addProperty("icon_width", iconWidth);

        return adsInfo;
    }

    // Each size is capped by the (possibly just capped) size before it.
    private void sizeCheck() {
        // Example: height "80", iconWidth "100" and titleSize "90" become iconWidth "80" and then
        // titleSize "80". A non-numeric value stops the chain at that comparison, keeping earlier
        // caps and skipping later ones.
        try {
            if (Integer.valueOf(iconWidth) > Integer.valueOf(height)) {
                iconWidth = height;
            }

            if (Integer.valueOf(titleSize) > Integer.valueOf(iconWidth)) {
                titleSize = iconWidth;
            }

            if (Integer.valueOf(descSize) > Integer.valueOf(titleSize)) {
                descSize = titleSize;
            }

            if (Integer.valueOf(btnTextSize) > Integer.valueOf(descSize)) {
                btnTextSize = descSize;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Exception throw in Size Check: " + e);
        }
    }
}
