/*
 * Wraps one ad provider payload string for a preferences list, parsed through
 * AdProviderGridPayload into a backend id, payload text and S2S flag. sortArray orders a list as
 * "Grid defined" entries first, then the other non-S2S providers by name, then the S2S providers
 * by name.
 */
package com.ixtenix.ads.utils.preferences;

import com.ixtenix.ads.models.AdProviderGridDetails;
import com.ixtenix.ads.models.AdProviderGridPayload;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdsPreferenceProviderItem {
	
	private String providerPayload = "Grid defined";
	public String providerName = "Grid defined";
	
	private boolean isS2S;
  private int compareIndex;

   /**
    * When parsing returns null, both name and payload keep "Grid defined" and isS2S stays false,
    * which puts the item at the top when sorted.
    */
   AdsPreferenceProviderItem(String providerPayload) {
		AdProviderGridPayload payload = AdProviderGridPayload.getAdProviderGridPayload(providerPayload);
		if (payload != null) {
			this.providerPayload = payload.providerBackendId + ":"
					+ payload.providerPayloadJson;
			this.isS2S = payload.details.integrationType == AdProviderGridDetails.IntegrationType.s2s;
			this.providerName = payload.providerBackendId;
		}

	}
	
	/**
	 * The "(S2S) - " prefix is for display only; sorting uses the raw providerName.
	 */
	public String getProviderName() {
    if (isS2S){
      return "(S2S) - " + providerName;
    }
		return providerName;
	}

	String getProviderPayload() {
		return providerPayload;
	}
	
	private static Comparator<AdsPreferenceProviderItem> AdsPrefProviderItemNameComparator = new Comparator<AdsPreferenceProviderItem>() {


		@Override
		public int compare(AdsPreferenceProviderItem lhs, AdsPreferenceProviderItem rhs) {
			return lhs.providerName.compareToIgnoreCase(rhs.providerName);
		}
	};
	
	private static Comparator<AdsPreferenceProviderItem> AdsPrefProviderItemComparator = new Comparator<AdsPreferenceProviderItem>() {

		@Override
		public int compare(AdsPreferenceProviderItem lhs, AdsPreferenceProviderItem rhs) {
			return Integer.compare(lhs.compareIndex , rhs.compareIndex);
		}
	};

	 /**
	  * Example: names [b (S2S), Grid defined, a] sort by name to a, b, Grid defined, get indices
	  * 0, 1001 and -1000, and end as Grid defined, a, b. The +1000 offset keeps S2S items after
	  * the others only while the list has fewer than 1000 items.
	  */
	 static void sortArray(List<AdsPreferenceProviderItem> current) {
		
		Collections.sort(current, AdsPrefProviderItemNameComparator);
		
		for (int i = 0; i < current.size(); ++i){
			current.get(i).compareIndex = i;
      if(current.get(i).isS2S) {
        current.get(i).compareIndex+=1000;
      }
			if(current.get(i).providerName.equals("Grid defined")){
				current.get(i).compareIndex = -1000;
			}
		}
		
		Collections.sort(current, AdsPrefProviderItemComparator);

	}

}
