/*
 * Applies personalization and child-directed settings to an ad request for one adapter, and
 * supplies a hashed device id for test requests. setIBA picks the branch: in IBA mode it sends age
 * and gender and marks the request as not child-directed. Otherwise setContextualAdSettings
 * decides from the filter result and the COPPA value. Every method is static and synchronized on
 * the class, so calls from different adapters run one at a time.
 */
package com.ixtenix.ads.adapters;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.ixtenix.ads.interfaces.Adapter;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.Util;

import java.util.GregorianCalendar;
import java.util.Locale;

public class AdxManager {


    static synchronized void setIBA(Adapter adapter, PublisherAdRequest.Builder builder, Bundle bundle, String currentCoppa) {
        AgeGateInfo ageGateInfo = adapter.getAgeGateInfo();
        adapter.getLogger().debug(
                "adapter = " + adapter.getName() +
                        " coppa = " + currentCoppa);

        adapter.getLogger().debug(
                "adapter = " + adapter.getName() +
                        " adapterIsIBAMode = " + adapter.isIBAMode());
        adapter.getLogger().debug(
                "adapter = " + adapter.getName() +
                        " adapterIsIBAFiltersPassed = " + adapter.isIBAFiltersPassed());

        if (adapter.isIBAMode()) { // iba mode
            setAgeAndGender(builder, ageGateInfo);
            setChildDirectedInfo(false, ageGateInfo.isGdprCountry(), bundle, builder);
        } else { // contextual ads
            setContextualAdSettings(adapter, ageGateInfo, builder, bundle, currentCoppa);
        }
    }

    /**
     * With filters passed, "eval" sends age and gender and marks the request not child-directed,
     * and null marks it child-directed. Any other value, such as "none", adds no tag at all. With
     * filters failed, the request is always child-directed.
     */
    static synchronized void setContextualAdSettings(Adapter adapter, AgeGateInfo info, PublisherAdRequest.Builder builder, Bundle bundle, String currentCoppa) {
        if (adapter.isIBAFiltersPassed()) {
            if (currentCoppa != null && currentCoppa.equals("eval")) {
                setAgeAndGender(builder, info);
                setChildDirectedInfo(false, info.isGdprCountry(), bundle, builder);
            } else if (currentCoppa == null) {
                setChildDirectedInfo(true, info.isGdprCountry(), bundle, builder);
            }
        } else {
            setChildDirectedInfo(true, info.isGdprCountry(), bundle, builder);
        }
    }

    private static synchronized void setAgeAndGender(PublisherAdRequest.Builder builder, AgeGateInfo ageGateInfo) {
        if (ageGateInfo.canPassAge()) {
            if (ageGateInfo.getAgeGateYearOfBirth() > 0) {
                // GregorianCalendar months are zero-based, so month 1 is February: a year of 1990
                // sends 1 February 1990. A year of zero or less sends no birthday.
                builder.setBirthday(new GregorianCalendar(ageGateInfo.getAgeGateYearOfBirth(), 1, 1).getTime()); // year of birth
            }
        }
        if (ageGateInfo.canPassGender()) {
            // Only 0, 1 and 2 are forwarded; any other value leaves the gender unset.
            int gender = ageGateInfo.getAgeGateUserGender().getValue();
            if (gender == 0) {
                builder.setGender(0);
            }
            if (gender == 1) {
                builder.setGender(1);
            }
            if (gender == 2) {
                builder.setGender(2);
            }
        }
    }

    /**
     * The tag goes to exactly one place: the extras bundle key for GDPR countries, or the
     * builder's child-directed flag elsewhere.
     */
    private static synchronized void setChildDirectedInfo(boolean isChildDirected, boolean isGDPR, Bundle bundle, PublisherAdRequest.Builder builder) {
        if (isGDPR) {
            bundle.putBoolean("tag_for_under_age_of_consent", isChildDirected);
        } else {
            builder.tagForChildDirectedTreatment(isChildDirected);
        }
    }

    /**
     * Returns the given id unchanged when it is non-null; otherwise it returns the MD5 of the
     * Android ID in upper case. Reassigning the parameter affects only this call, and if reading
     * or hashing throws, the null passed in is returned.
     */
    static synchronized String getAndSetDeviceIdinMD5(Context context, String deviceId) {
        String ANDROID_ID = "android_id";
        if (null == deviceId) {
            try {
                deviceId = Util.getMd5(Settings.Secure.getString(context.getContentResolver(),
                        ANDROID_ID)).toUpperCase(Locale.US);
            } catch (Exception e) {

            }
        }
        return deviceId;
    }


}
