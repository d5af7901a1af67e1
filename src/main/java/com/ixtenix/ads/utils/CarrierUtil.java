/*
 * Looks up the network operator name once and caches it in a static field for every later call,
 * holding a lock so concurrent first callers share one result.
 */
package com.ixtenix.ads.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class CarrierUtil {

	private static String carrier = null;
	private static Object carrierMonitor = new Object();

	public static String getCarrier(Context context){
		synchronized(carrierMonitor){
			if(carrier==null){
				try {
					carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
				} catch(Throwable t){
					// ignore errors
				}
				// A failed or null lookup is cached as an empty string, so later calls return that
				// value and never retry.
				if(carrier==null){
					carrier = "";
				}
			}
		}
		return carrier;
	}

}
