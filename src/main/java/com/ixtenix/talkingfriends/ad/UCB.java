package com.ixtenix.talkingfriends.ad;

import com.ixtenix.funnetworks.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reorders ad providers by their upper confidence bound (UCB) scores.
 */
public class UCB {
	
	private static final String LOG_TAG = "==UCB==";

	/**
	 * Updates the confidence bound stats of the ad providers, computes their UCB
	 * scores and returns them sorted by score, if personalized waterfall is active.
	 * @param adProviders ad providers to reorder
	 * @param jResponse ad server response with the UCB parameters
	 * @return sorted copy of the list, or the given list if personalized waterfall is not active
	 */
	public static List<AdProvider> reorderAdProvidersList(final List<AdProvider> adProviders, final BaseAdManager.JSONResponse jResponse) {
		// When inactive the caller's list is returned as is and no provider stats are touched, so
		// scores keep their previous values.
		if (!jResponse.ad.UCB_personalizedWaterfallActive) {
			Logger.debug(LOG_TAG, "Personalized waterfall not active");
			return adProviders;

		} else {
			// Sorting works on a copy so the caller's list keeps its order; the AdProviderUCB
			// objects themselves are shared and updated in place.
			final List<AdProvider> updAdProviderList = new ArrayList<AdProvider>(adProviders);
			
			// Calculate average confidence bounds.
			for (AdProvider adProvider : updAdProviderList) {
				
				// Apply internal ad provider stats.
				AdProviderUCB adProviderUCB = adProvider.getAdProviderUCB();
				// A reset factor of zero or a provider with no requests skips the
				// cumulative-average update entirely, but a score is still computed below.
				if (jResponse.ad.u.averageConfidenceBoundResetFactor != 0.0f && adProviderUCB.getNumberOfRequests() != 0) {
					// -- Calculate upper & lower Confidence Bounds
					double nImpressions = (double)adProviderUCB.getNumberOfImpressions();
					double priorCountThisAdProvider = (double)jResponse.ad.u.priorPowerCa;
					// Float division; a priorCa of zero gives an infinite or NaN ratio and so a
					// NaN fill rate.
					double priorCountRatio = jResponse.ad.u.priorPowerCa / jResponse.ad.u.priorCa;
					double nRequests = (double)adProviderUCB.getNumberOfRequests();
					double denominator = nRequests + priorCountRatio;
					
					// Example: priorPowerCa 2, priorCa 4, 10 impressions over 20 requests gives (2
					// + 10) / (20 + 0.5) = 0.585.
					double fillRate = (priorCountThisAdProvider + nImpressions) / denominator;
					double upperConfidenceBound = fillRate + jResponse.ad.u.averageConfidenceBoundResetFactor*jResponse.ad.u.z*Math.sqrt(fillRate*(1-fillRate)/denominator);
					double lowerConfidenceBound = fillRate - jResponse.ad.u.averageConfidenceBoundResetFactor*jResponse.ad.u.z*Math.sqrt(fillRate*(1-fillRate)/denominator);
					// The raw bounds are kept because the cumulative-average step overwrites the
					// working values, and resetStats needs the raw ones.
					double upperConfidenceBoundOld = upperConfidenceBound;
					double lowerConfidenceBoundOld = lowerConfidenceBound;
					// -- Calculate upper & lower Cumulative Averages 
					if (adProviderUCB.getNumberOfRequests() == 1) {
						upperConfidenceBound = upperConfidenceBoundOld;
						lowerConfidenceBound = lowerConfidenceBoundOld;
					} else {
						// Moves the stored average towards the new bound by 1/denominator of the
						// gap, so later updates shift it less as requests grow.
						upperConfidenceBound = adProviderUCB.getUpperCumulativeAverage() + (upperConfidenceBoundOld - adProviderUCB.getUpperCumulativeAverage())/denominator;
						lowerConfidenceBound = adProviderUCB.getLowerCumulativeAverage() + (lowerConfidenceBoundOld - adProviderUCB.getLowerCumulativeAverage())/denominator;
					}
					
					adProviderUCB.setUpperCumulativeAverage(upperConfidenceBound);
					adProviderUCB.setLowerCumulativeAverage(lowerConfidenceBound);
									
					// -- After noResetIterations requests, reset stats if the fill rate falls outside the cumulative averages
					if (adProviderUCB.getNumberOfRequests() > jResponse.ad.u.noResetIterations) {	
						// Compares against the averages just stored, so the fill rate must leave
						// the band after this update to trigger a reset.
						if (fillRate > adProviderUCB.getUpperCumulativeAverage() || fillRate < adProviderUCB.getLowerCumulativeAverage()) {
							if(Logger.isDebugEnabled()) {
								Logger.debug(LOG_TAG, "%s\t\tlca: %s\tfill: %s\tuca: %s",
									adProvider.getName(),
									adProviderUCB.getLowerCumulativeAverage(),
									fillRate,
									adProviderUCB.getUpperCumulativeAverage()
								);
							}
							adProviderUCB.resetStats(upperConfidenceBoundOld,lowerConfidenceBoundOld);
						}
					}
				}
				
				// -- Calculate ucb score for each ad provider
				double priorCount = adProviderUCB.getPriorPower();
				// Unlike the bounds above, the score uses the provider's own prior, not the
				// server's priorCa values.
				double priorCountRatio = adProviderUCB.getPriorPower() / adProviderUCB.getPrior();
				double nRequests = (double)adProviderUCB.getNumberOfRequests();
				double nImpressions = (double)adProviderUCB.getNumberOfImpressions();
				double denominator = nRequests + priorCountRatio;
				double fillRate = (priorCount + nImpressions) / denominator;
				// No reset factor here, only z, so the score bound is never damped by the factor.
				double upperConfidenceBound = fillRate + jResponse.ad.u.z*Math.sqrt(fillRate*(1-fillRate)/denominator);
				
				// -- take the root of UCB and scale it by ecpm
				double ucbScore = adProviderUCB.getUcbEcpm() * Math.pow(upperConfidenceBound, ((double)1)/jResponse.ad.u.root);
				adProviderUCB.setUcbScore(ucbScore);
			}
			
			// Sort list.
			Collections.sort(updAdProviderList, new Comparator<AdProvider>() {
				@Override
				public int compare(final AdProvider adProv1, final AdProvider adProv2) {
					// Order is decided entirely by compareScoreTo on the stored scores set in the
					// loop above.
					return adProv1.getAdProviderUCB().compareScoreTo(adProv2.getAdProviderUCB());
				}
			});
			
			// Log list.
			Logger.debug(LOG_TAG, "Sorted Ad Providers list:");
			for (AdProvider adProvider : updAdProviderList) {
				AdProviderUCB adProviderUCB = adProvider.getAdProviderUCB(); 
				Logger.debug(LOG_TAG, String.format("%1$25s", adProvider.getName())
							+ "\treq: " + adProviderUCB.getNumberOfRequests()
							+ "   \timp: " + adProviderUCB.getNumberOfImpressions()
							+ "   \tscr: " + String.format("%.5f", adProviderUCB.getUcbScore()));
			}
			Logger.debug(LOG_TAG, "-----------------------------------------------------------------------");
			
			return updAdProviderList;
		}
	}

}
