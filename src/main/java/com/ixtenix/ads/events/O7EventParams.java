/*
 * Collects event parameters keyed by slot type and flattens them into an alternating name/value
 * string array for event loggers. Insertion order is kept, so the array follows the order of the
 * first addParam call for each slot.
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.events.enums.O7EventParamType;
import com.ixtenix.ads.interfaces.O7LoadStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class O7EventParams {

    /**
     * LinkedHashMap keeps insertion order; adding the same type again replaces the value but keeps
     * its original position.
     */
    private Map<O7EventParamType, String> mEventParams = new LinkedHashMap<>();

    /**
     * Returns this, so calls can be chained while building an event.
     */
    public O7EventParams addParam(O7EventParamType type, String param) {
        mEventParams.put(type, param);
        return this;
    }

    public O7EventParams addParam(O7EventParamType type, O7LoadStatus status) {
        addParam(type, status.toString());
        return this;
    }

    /**
     * Checks key presence, not the value, so a slot mapped to null still adds its name followed by
     * null.
     */
    private void addIfNotNull(List<String> params, O7EventParamType type) {
        if (mEventParams.containsKey(type)) {
            params.add(type.toString());
            params.add(mEventParams.get(type));
        }
    }

    /**
     * Example: addParam(P1, "a").addParam(P4, "2") yields four entries: P1's string form, "a",
     * P4's string form, "2". No params yields an empty array.
     */
    public String[] getParamsArray() {
        List<String> params = new ArrayList<>();
        Set<O7EventParamType> keySet = mEventParams.keySet();

        for (O7EventParamType type : keySet) {
            addIfNotNull(params, type);
        }

        return params.toArray(new String[0]);
    }
}
