/*
 * Sets the child-directed and targeting flags on an AdMob request before each adapter builds it.
 * setIBA is the entry point. In IBA mode it adds birthday and gender and marks the request as not
 * child-directed. Otherwise it hands off to setContextualAdSettings, which decides from the filter
 * result and the COPPA string. setChildDirectedInfo writes the flag into the extras bundle or onto
 * the builder, so callers must wrap the extras into the builder after setIBA returns. All methods
 * are static synchronized, so concurrent calls from different adapters run one at a time.
 */
package com.ixtenix.ads.adapters;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdRequest.Builder;
import com.ixtenix.ads.interfaces.Adapter;
import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.ads.utils.Util;

import java.util.GregorianCalendar;
import java.util.Locale;

public class AdmobManager {

    static synchronized void setIBA(
            Adapter adapter,
            Builder builder,
            Bundle extras,
            String coppa) {

        AgeGateInfo ageGateInfo = adapter.getAgeGateInfo();

        adapter.getLogger().debug( "adapter = " + adapter.getName() + " coppa = " + coppa );
        adapter.getLogger().debug( "adapter = " + adapter.getName() + " adapterIsIBAMode = " + adapter.isIBAMode() );
        adapter.getLogger().debug( "adapter = " + adapter.getName() + " adapterIsIBAFiltersPassed = " + adapter.isIBAFiltersPassed() );

        if ( adapter.isIBAMode() )  { // if adapter is IBA do this + COPPA

            setAgeAndGender(builder, ageGateInfo);
            setChildDirectedInfo(false, ageGateInfo.isGdprCountry(), extras, builder);

        } else {
            setContextualAdSettings(adapter, ageGateInfo, builder, extras, coppa);
        }
    }

    /**
     * With filters passed, "eval" gives age, gender and child-directed false, and null gives
     * child-directed true. Any other non-null value, such as "none", sets nothing. With filters
     * failed, child-directed is always true.
     */
    static synchronized void setContextualAdSettings( Adapter adapter, AgeGateInfo ageGateInfo, Builder builder, Bundle extras, String coppa ) {

        if ( adapter.isIBAFiltersPassed() ) { // if all IBA filters are passed, check COPPA mode

            if( (coppa != null) && coppa.equals( "eval" ) ) { // if COPPA is in EVAL mode do this

                setAgeAndGender(builder, ageGateInfo);
                setChildDirectedInfo(false, ageGateInfo.isGdprCountry(), extras, builder);

            } else if(coppa == null){
            	setChildDirectedInfo(true, ageGateInfo.isGdprCountry(), extras, builder);
            }

        } else {  // if IBAFiltersPassed is false do this + COPPA

        	setChildDirectedInfo(true, ageGateInfo.isGdprCountry(), extras, builder);

        }
    }

    private static synchronized void setAgeAndGender( Builder builder, AgeGateInfo ageGateInfo ) {
        // A year of 0 or below is treated as unknown, and no birthday is set.
        if( ageGateInfo.canPassAge() && ageGateInfo.getAgeGateYearOfBirth() > 0 ) {
            // GregorianCalendar months are zero-based, so month 1 is February; a birth year of
            // 1990 yields 1 February 1990.
            GregorianCalendar birthday = new GregorianCalendar( ageGateInfo.getAgeGateYearOfBirth(), 1, 1 );
            builder.setBirthday( birthday.getTime() );
        }
        if( ageGateInfo.canPassGender() ){
            int gender = ageGateInfo.getAgeGateUserGender().getValue();
            // Gender values other than 0, 1 or 2 leave the gender unset on the builder.
            if( gender == 0 ) {
                builder.setGender( AdRequest.GENDER_UNKNOWN );
            }
            if( gender == 1 ) {
                builder.setGender( AdRequest.GENDER_MALE );
            }
            if( gender == 2 ) {
                builder.setGender( AdRequest.GENDER_FEMALE );
            }
        }
    }

    // Under GDPR the flag goes into the extras bundle, otherwise onto the request builder
    private static synchronized void setChildDirectedInfo( boolean enable, boolean isGdpr, Bundle extras, Builder builder ) {
        if(isGdpr) {
            extras.putBoolean("tag_for_under_age_of_consent", enable);
        } else {
            builder.tagForChildDirectedTreatment(enable);
        }
    }

    /**
     * Only when no test id is supplied is the ANDROID_ID hashed and upper-cased. If that throws,
     * the exception is swallowed and the null test id is returned.
     */
    static synchronized String getAndSetDeviceIdinMD5( Context context, String testDeviceId ) {
        if ( testDeviceId == null ) {

            try {
                return Util.getMd5(Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID)).toUpperCase( Locale.US );
            } catch (Exception e) {
            }

        }
        return testDeviceId;
    }


}
