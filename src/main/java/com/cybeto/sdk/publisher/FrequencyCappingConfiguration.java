/*
 * Parses a frequency-capping setup from a JSON object into enable and reset flags, an ordered slot
 * plan of offer types and a position limit, which read-only getters expose afterwards. All parsing
 * happens once in the constructor. A null object leaves every field at its off value and the slot
 * plan null. Any non-null object yields a non-null plan, which may be empty or cut short by a
 * parse error.
 */
package com.cybeto.sdk.publisher;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrequencyCappingConfiguration implements NonObfuscatable {

    /**
     * Only REGULAR and CROSS_PROMO are ever placed into the slot plan by the constructor below.
     */
    public static enum OfferType implements NonObfuscatable {
        REGULAR, CROSS_PROMO, EXTERNAL
    }

    /**
     * These are the names accepted in the slotPlan array, and they must match these constants
     * exactly, including case.
     */
    public static enum SlotType {
        AD_UNIT, PROMO_UNIT, AD_UNIT_EXTERNAL
    }

    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_RESET = "reset";
    private static final String KEY_SLOT_PLAN = "slotPlan";
    private static final String KEY_MAX_POSITIONS = "maxPositions";

    private boolean enabled;
    private boolean reset;
    private List<OfferType> slotPlan;
    private int maxPositions;

    public FrequencyCappingConfiguration(JSONObject json) {
        if (json != null) {
            enabled = json.optBoolean(KEY_ENABLED, false);
            reset = json.optBoolean(KEY_RESET, false);
            // Entries added before a parse error stay in the list, so
            // ["AD_UNIT","BAD","PROMO_UNIT"] yields just [REGULAR].
            slotPlan = new ArrayList<OfferType>(5);
            // parsing an array if json "slotPlan": ["AD_UNIT_EXTERNAL","PROMO_UNIT","PROMO_UNIT","PROMO_UNIT","AD_UNIT"]
            if (json.has(KEY_SLOT_PLAN)) {
                try {
                    JSONArray array = json.getJSONArray(KEY_SLOT_PLAN);
                    for (int i = 0; i < array.length(); i++) {
                        // Slot names go through SlotType, so AD_UNIT_EXTERNAL entries are skipped
                        // and an unknown name throws IllegalArgumentException, which ends parsing
                        // like a JSONException does.
                        SlotType type = SlotType.valueOf(array.getString(i));
                        if (type.equals(SlotType.AD_UNIT)) {
                            slotPlan.add(OfferType.REGULAR);

                        } else if (type.equals(SlotType.PROMO_UNIT)) {
                            slotPlan.add(OfferType.CROSS_PROMO);
                        }
                    }
                } catch (JSONException e) {
                    Logger.debug("FrequencyCappingConfiguration", e, "Failed to parse slot plan");
                } catch (IllegalArgumentException e) {
                    Logger.debug("FrequencyCappingConfiguration", e, "Failed to parse slot plan");
                }
            }
            // Both exceptions are caught above and this is read after the slot plan, so a bad plan
            // never stops maxPositions from being set; when the key is absent it defaults to 15.
            maxPositions = json.optInt(KEY_MAX_POSITIONS, 15);
        } else {
            enabled = false;
            reset = false;
            slotPlan = null;
            maxPositions = 0;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isReset() {
        return reset;
    }

    /**
     * Returns the internal list itself, so changes made by a caller are seen by every other
     * reader; it is null only when built from a null object.
     */
    public List<OfferType> getSlotPlan() {
        return slotPlan;
    }

    public int getMaxPositions() {
        return maxPositions;
    }

    @Override
    public String toString() {
        return "FrequencyCappingConfiguration [enabled=" + enabled + ", reset=" + reset + ", slotPlan=" + slotPlan
                + ", maxPositions=" + maxPositions + "]";
    }
}
