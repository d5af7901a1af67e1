/*
 * Adds an error-info DATA parameter to event params when the adapter is an AdmobNativeAdapter and
 * one of two static flags, set outside this class, is raised. The image-list flag wins over the
 * content/install flag. Both flags are cleared after every Admob native check, so each raised flag
 * is reported at most once. Other adapters leave params and flags untouched.
 */
package com.ixtenix.ads.workarounds;

import android.text.TextUtils;

import com.ixtenix.ads.adapters.AdmobNativeAdapter;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.events.O7EventParams;
import com.ixtenix.ads.events.enums.O7EventParamType;
import com.ixtenix.ads.utils.Workaround;

@Workaround
public class NativeAdapterShowFailDataWorkaround {

    public static boolean imageListEmpty = false;
    public static boolean contentAndInstallAppNull = false;


    public static O7EventParams checkIfSpecificProviderAndReturnParamsWithData(BaseAdapter adapter, O7EventParams params){

        if ( adapter instanceof AdmobNativeAdapter ){

            String error = "";

            if (imageListEmpty){
                error = "imageListEmpty";
            } else if (contentAndInstallAppNull){
                error = "contentAndInstallNull";
            }

            if ( !TextUtils.isEmpty(error)){
                // Produces, for example, DATA = {"error-info":"imageListEmpty"}.
                params.addParam(O7EventParamType.DATA,"{\"error-info\":\""+error+"\"}");
            }

            imageListEmpty = false;
            contentAndInstallAppNull = false;
        }
        return params;
    }

}
