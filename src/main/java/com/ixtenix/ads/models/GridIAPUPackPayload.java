/*
 * Looks up the reward amount of an in-app pack by id. A payload comes from Util.JSONToObj under
 * the key "jsonResponse", and the first pack whose id matches and whose item list is non-empty
 * gives its first item's amount.
 */
package com.ixtenix.ads.models;

import android.app.Activity;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.util.Iterator;
import java.util.List;

public class GridIAPUPackPayload implements NonObfuscatable {
    public List<IAPPack> iapuPacks;

    public static int getProviderIAPURewardAmount(Activity activity, String packID) {
        int pReward = 0;
        // Any exception, such as a null payload or a null packID, is swallowed, so the result
        // stays 0, as it does when no pack matches.
        try {
            GridIAPUPackPayload pPayload = Util.JSONToObj(activity, "jsonResponse", GridIAPUPackPayload.class);
            if (pPayload.iapuPacks != null) {
                for (IAPPack pack : pPayload.iapuPacks) {
                    if (packID.equals(pack.id) && pack.items != null && !pack.items.isEmpty()) {
                        pReward = pack.items.get(0).amount;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return pReward;
    }
}
