/*
 * Reorders and trims a list of app offers using stored impression counts and a frequency-capping
 * configuration. adjustAppOffersOrder first updates each offer's adjusted score from its
 * impression count, then fillSlotPlan calls splitOffersBySlotPlan and sortOffersByGroup and walks
 * the configured slot plan to pick offers up to the maximum number of positions. The three group
 * lists are instance fields: the split fills them, the sort reorders them and fillSlotPlan reads
 * them, so the three calls must run in that order. Impression counts are read from and written to
 * SharedPreferencesFrequencyCapHelper. Connected offers are kept out of the slotting and may be
 * appended at the end.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesFrequencyCapHelper;
import com.cybeto.sdk.publisher.FrequencyCappingConfiguration.OfferType;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferImpl;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helper class to adjust AppOffers based on frequency capping configuration and stored impressions
 */
public class FrequencyCapHelper {
    protected final String TAG = this.getClass().getName();
    private Context context;
    /**
     * Null until setConfiguration is called; isEnabled then returns false, so adjustAppOffersOrder
     * passes offers through unchanged.
     */
    private FrequencyCappingConfiguration configuration;
    /**
     * Groups built by splitOffersBySlotPlan on every fillSlotPlan call, replacing the lists from
     * any earlier call, so calls on one helper share this state.
     */
    private List<AppOffer> adOffers;
    private List<AppOffer> xpOffers;
    private List<AppOffer> bfOffers;

    public FrequencyCapHelper(Context context) {
        this.context = context;
    }

    public void setConfiguration(FrequencyCappingConfiguration configuration) {
        this.configuration = configuration;
        // A configuration flagged for reset clears the stored impressions each time it is set, but
        // only when a context is available.
        if (configuration.isReset() && context != null) {
            new SharedPreferencesFrequencyCapHelper(context).reset();
        }
    }

    /**
     * Returns false without touching storage when there is no context or no results; otherwise
     * returns the preferences helper's result.
     */
    public static boolean saveAppOffersImpressions(Context context, List<AppOfferWithResult> results) {
        if (context != null && results != null && !results.isEmpty()) {
            return new SharedPreferencesFrequencyCapHelper(context).saveAppOffersImpressions(results);
        }
        return false;
    }

    /**
     * Without a context an empty map is returned, so every offer takes the no-impressions branch
     * in adjustAppOffersOrder.
     */
    private Map<String, Integer> getAppOffersImpressions() {
        if (context != null) {
            return new SharedPreferencesFrequencyCapHelper(context).getAppOffersImpressions();
        }
        return new HashMap<String, Integer>();
    }

    public boolean isEnabled() {
        return configuration != null && configuration.isEnabled();
    }

    /**
     * Returns the input list itself when it is null or empty, capping is disabled, or the state is
     * CONNECTED_ONLY; otherwise it returns a new list.
     */
    public List<AppOffer> adjustAppOffersOrder(List<AppOffer> appOffers, AppOffersModel.AppOffersState appOffersState) {

        if (appOffers != null && !appOffers.isEmpty() && isEnabled() && !appOffersState.equals(AppOffersModel.AppOffersState.CONNECTED_ONLY)) {
            Logger.debug(TAG, "adjustAppOffersOrder start");
            // The copy holds the same offer objects, so the score updates below change the
            // caller's offers, but the caller's list itself is never reordered.
            ArrayList<AppOffer> offersToAdjust = new ArrayList<AppOffer>(appOffers);

            Map<String, Integer> appOffersImpressions = getAppOffersImpressions();
            //update score taking freq cap into consideration
            for (AppOffer appOffer : offersToAdjust) {
                // The cast requires every offer to be an AppOfferImpl; any other implementation
                // throws ClassCastException here.
                AppOfferImpl appOfferImpl = (AppOfferImpl) appOffer;
                if (appOffersImpressions.containsKey(appOffer.getId())) {
                    int cnt = appOffersImpressions.get(appOfferImpl.getId());
                    appOfferImpl.updateScore(cnt, appOfferImpl.getFreqCapProbImpForIdx(cnt));
                    Logger.debug(TAG, "adjusting score for {0} , score: {1} , impressions: {2} , adjScore: {3}",
                            appOffer.getId(), appOffer.getScore(), cnt, appOffer.getAdjScore());
                } else {
                    // Offers with no recorded impressions are updated with a count of 0 and 1 as
                    // the second argument.
                    appOfferImpl.updateScore(0, 1);
                    Logger.debug(TAG, "using score for {0} , score: {1}",
                            appOffer.getId(), appOfferImpl.getScore());
                }
            }

            //move offers according slot plan
            List<AppOffer> transformedOffers = fillSlotPlan(offersToAdjust);

            // add back the connected offers
            if (appOffersState.equals(AppOffersModel.AppOffersState.NOT_CONNECTED_ONLY) ||
                    appOffersState.equals(AppOffersModel.AppOffersState.PENDING_INSTALL_ONLY) ||
                    appOffersState.equals(AppOffersModel.AppOffersState.NOT_CONNECTED_AND_PENDING_INSTALL)) {
                Logger.debug(TAG, "Adjusted returns offers without connected");
            } else {
                Logger.debug(TAG, "Adjusted returns offers with connected");
                // Connected offers were skipped during the split, so they are re-added from the
                // original list in their original order after the slotted offers. This happens
                // after the maxPositions cap, so the result can hold more than maxPositions
                // offers.
                for (AppOffer appOffer : appOffers) {
                    if (appOffer.getState().equals(AppOffer.State.CONNECTED)) {
                        transformedOffers.add(appOffer);
                    }
                }
            }
            Logger.debug(TAG, "adjustAppOffersOrder done");
            return transformedOffers;
        }
        return appOffers;
    }

    /**
     * Requires a non-null configuration. For each slot, the next offer of the slot's preferred
     * group is tried; an offer with adjusted score 0 or less is consumed and skipped, and control
     * falls through to the next group. For example, with plan [REGULAR, CROSS_PROMO], ads [A 0.5,
     * B 0], cross-promo [X 0.3] and no backfill: A fills slot one, X fills slot two, and the
     * extra-ads pass stops at B, giving [A, X].
     */
    protected List<AppOffer> fillSlotPlan(ArrayList<AppOffer> appOffers) {
        Logger.debug(TAG, "fillSlotPlan start");
        // The argument is only an initial capacity; the size limit is enforced by the explicit
        // checks against getMaxPositions.
        final ArrayList<AppOffer> finalPositions = new ArrayList<AppOffer>(configuration.getMaxPositions());
        //split offers into groups, regular, xpromo and backfill
        splitOffersBySlotPlan(appOffers);

        //re-order offers based on priority or based on adj score
        sortOffersByGroup();

        //iterators
        Iterator<AppOffer> adOffersIt = adOffers.iterator();
        Iterator<AppOffer> xpOffersIt = xpOffers.iterator();
        Iterator<AppOffer> bfOffersIt = bfOffers.iterator();

        if (configuration.getSlotPlan() != null && !configuration.getSlotPlan().isEmpty()) {
            Logger.debug(TAG, "fillSlotPlan has items");
            for (OfferType offerType : configuration.getSlotPlan()) {
                AppOffer appOffer;
                switch (offerType) {
                    case REGULAR:
                        Logger.debug(TAG, "Fill ad slot");
                        if (adOffersIt.hasNext()) {
                            appOffer = adOffersIt.next();
                            if (appOffer.getAdjScore() > 0) {
                                finalPositions.add(appOffer);
                                Logger.debug(TAG, "filled ad offer {0} adjScore {1}",appOffer.getId(),appOffer.getAdjScore());
                                // This break leaves the switch, not the slot loop, so the position
                                // check below still runs.
                                break;
                            }
                            Logger.debug(TAG, "skipped ad offer {0} adjScore {1}",appOffer.getId(),appOffer.getAdjScore());
                        }
                        if (xpOffersIt.hasNext()) {
                            appOffer = xpOffersIt.next();
                            if (appOffer.getAdjScore() > 0) {
                                finalPositions.add(appOffer);
                                Logger.debug(TAG, "filled xp offer {0} adjScore {1}",appOffer.getId(),appOffer.getAdjScore());
                                break;
                            }
                            Logger.debug(TAG, "skipped xp offer {0} adjScore {1}",appOffer.getId(),appOffer.getAdjScore());
                        }
                        if (bfOffersIt.hasNext()) {
                            appOffer = bfOffersIt.next();
                            if (appOffer.getAdjScore() > 0) {
                                finalPositions.add(appOffer);
                                Logger.debug(TAG, "filled bf offer {0} adjScore {1}",appOffer.getId(),appOffer.getAdjScore());
                                break;
                            }
                            Logger.debug(TAG, "skipped bf offer {0} adjScore {1}",appOffer.getId(),appOffer.getAdjScore());
                        }
                        // Reached only when all three groups were empty or their next offers were
                        // skipped; the slot stays empty.
                        Logger.debug(TAG, "No offer to fill");
                        break;
                    case CROSS_PROMO:
                        Logger.debug(TAG, "Fill xp slot");
                        if (xpOffersIt.hasNext()) {
                            appOffer = xpOffersIt.next();
                            if (appOffer.getAdjScore() > 0) {
                                finalPositions.add(appOffer);
                                Logger.debug(TAG, "filled xp offer {0} adjScore {1}",appOffer.getId(),appOffer.getAdjScore());
                                break;
                            }
                            Logger.debug(TAG, "skipped xp offer {0} adjScore {1}",appOffer.getId(),appOffer.getAdjScore());
                        }
                        if (adOffersIt.hasNext()) {
                            appOffer = adOffersIt.next();
                            if (appOffer.getAdjScore() > 0) {
                                finalPositions.add(appOffer);
                                Logger.debug(TAG, "filled ad offer {0} adjScore {1}",appOffer.getId(),appOffer.getAdjScore());
                                break;
                            }
                            Logger.debug(TAG, "skipped ad offer {0} adjScore {1}",appOffer.getId(),appOffer.getAdjScore());
                        }
                        if (bfOffersIt.hasNext()) {
                            appOffer = bfOffersIt.next();
                            if (appOffer.getAdjScore() > 0) {
                                finalPositions.add(appOffer);
                                Logger.debug(TAG, "filled bf offer {0} adjScore {1}",appOffer.getId(),appOffer.getAdjScore());
                                break;
                            }
                            Logger.debug(TAG, "skipped bf offer {0} adjScore {1}",appOffer.getId(),appOffer.getAdjScore());
                        }
                        Logger.debug(TAG, "No offer to fill");
                        break;
                }
                // Checked after every slot, so the plan is cut short once the maximum is reached
                // even if slots remain.
                if (finalPositions.size() >= configuration.getMaxPositions()) {
                    Logger.debug(TAG, "Filled enough offers");
                    break;
                }
            }
        } else {
            Logger.debug(TAG, "fillSlotPlan no items");
            //fill with ads while their adj score is positive
            while (adOffersIt.hasNext()) {
                AppOffer offer = adOffersIt.next();
                if (offer.getAdjScore() > 0) {
                    finalPositions.add(offer);
                    Logger.debug(TAG, "filled ad offer {0} adjScore {1}",offer.getId(),offer.getAdjScore());
                } else {
                    break;
                }
                //enough offers
                if (finalPositions.size() >= configuration.getMaxPositions()) {
                    Logger.debug(TAG, "Filled enough offers");
                    break;
                }
            }
        }

        //fill slots with extra ads if any
        if (finalPositions.size() < configuration.getMaxPositions()) {
            Logger.debug(TAG, "Fill additional ad offers");
            while (adOffersIt.hasNext()) {
                AppOffer offer = adOffersIt.next();
                if (offer.getAdjScore() > 0) {
                    finalPositions.add(offer);
                    Logger.debug(TAG, "filled ad offer {0} adjScore {1}",offer.getId(),offer.getAdjScore());
                } else {
                    break;
                }
                //enough offers
                if (finalPositions.size() >= configuration.getMaxPositions()) {
                    Logger.debug(TAG, "Filled enough offers");
                    break;
                }
            }

        }
        //fill slots with extra bf if any
        if (finalPositions.size() < configuration.getMaxPositions()) {
            Logger.debug(TAG, "Fill additional bf offers");
            while (bfOffersIt.hasNext()) {
                AppOffer offer = bfOffersIt.next();
                if (offer.getAdjScore() > 0) {
                    finalPositions.add(offer);
                    Logger.debug(TAG, "filled bf offer {0} adjScore {1}",offer.getId(),offer.getAdjScore());
                } else {
                    break;
                }
                //enough offers
                if (finalPositions.size() >= configuration.getMaxPositions()) {
                    Logger.debug(TAG, "Filled enough offers");
                    break;
                }
            }

        }
        Logger.debug(TAG, "fillSlotPlan done, offers: {0}", finalPositions.size());
        return finalPositions;
    }

    /**
     * Each slot in the plan consumes exactly one offer in input order, and a connected offer uses
     * up its slot without joining any group. For example, with plan [REGULAR, CROSS_PROMO,
     * REGULAR] and offers [R1, X1, X2, R2], there is one cross-promo slot. R1 goes to ads, X1 goes
     * to cross-promo, X2 goes to backfill because the cross-promo quota is already met, and R2
     * goes to ads in the remainder pass.
     */
    protected void splitOffersBySlotPlan(ArrayList<AppOffer> appOffers) {
        Logger.debug(TAG, "splitOffersBySlotPlan");

        // count the number of xpromo slots configured for the algorithm to know if we should fill it at all
        int xPromoSlotsCount = 0;
        // The count caps how many non-regular offers may enter the cross-promo group during the
        // plan walk.
        if (configuration.getSlotPlan() != null) {
            for (OfferType offerType : configuration.getSlotPlan()) {
                if (offerType.equals(OfferType.CROSS_PROMO)) {
                    xPromoSlotsCount++;
                }
            }
        }
        Logger.debug(TAG, "xPromo slots cnt {0}", xPromoSlotsCount);

        adOffers = new ArrayList<AppOffer>();
        xpOffers = new ArrayList<AppOffer>();
        bfOffers = new ArrayList<AppOffer>();

        Iterator<AppOffer> appOffersIt = appOffers.iterator();
        List<OfferType> slotPlan = configuration.getSlotPlan();
        if (slotPlan != null && !slotPlan.isEmpty()) {
            boolean adOfferPlaced = false;
            for (OfferType offerType : slotPlan) {
                if (!appOffersIt.hasNext()) {
                    Logger.debug(TAG, "Used all offers");
                    break;
                }
                AppOffer offer = appOffersIt.next();
                //keep the connected in position
                if (offer.getState().equals(AppOffer.State.CONNECTED)) {
                    Logger.debug(TAG, "skipped connected {0}", offer.getId());
                    continue;
                }
                switch (offerType) {
                    case REGULAR:
                        Logger.debug(TAG, "Check with ad slot");
                        if (offer.getOfferType().equals(OfferType.REGULAR)) {
                            adOffers.add(offer);
                            Logger.debug(TAG, "add regular {0}", offer.getId());
                        } else {
                            //place an xpromo if slot exists
                            if (xPromoSlotsCount > xpOffers.size()) {
                                xpOffers.add(offer);
                                Logger.debug(TAG, "add xpromo {0}", offer.getId());
                            } else {
                                //backfill with any offer
                                bfOffers.add(offer);
                                Logger.debug(TAG, "add back fill {0}", offer.getId());
                            }
                        }
                        break;
                    case CROSS_PROMO:
                        Logger.debug(TAG, "Check with xp slot");
                        //only place xpromo if no ad offer was placed and slot exists
                        if (offer.getOfferType().equals(OfferType.REGULAR)) {
                            //place offer as regular
                            adOffers.add(offer);
                            Logger.debug(TAG, "add regular {0}", offer.getId());
                            // Set only in cross-promo slots, and it never resets. Once a regular
                            // offer lands in such a slot, later non-regular offers in cross-promo
                            // slots go to backfill.
                            adOfferPlaced = true;
                        } else if (!adOfferPlaced && xPromoSlotsCount > xpOffers.size()) {
                            xpOffers.add(offer);
                            Logger.debug(TAG, "add xpromo {0}", offer.getId());
                        } else {
                            //backfill with xpromo
                            bfOffers.add(offer);
                            Logger.debug(TAG, "add back fill {0}", offer.getId());
                        }
                        break;
                }
            }
        }

        Logger.debug(TAG, "adding remaining offers");
        //add remaining offers to their group
        while (appOffersIt.hasNext()) {
            AppOffer offer = appOffersIt.next();
            //keep the connected in position
            if (offer.getState().equals(AppOffer.State.CONNECTED)) {
                Logger.debug(TAG, "skipped connected {0}", offer.getId());
                continue;
            }
            switch (offer.getOfferType()) {
                case REGULAR:
                    adOffers.add(offer);
                    Logger.debug(TAG, "add regular {0}", offer.getId());
                    break;
                case CROSS_PROMO:
                    //backfill with xpromo
                    bfOffers.add(offer);
                    Logger.debug(TAG, "add back fill {0}", offer.getId());
                    break;
            }
        }
        Logger.debug(TAG, "splitOffersBySlotPlan done");
    }

    /**
     * Every group is sorted with the priority tie-break enabled.
     */
    protected void sortOffersByGroup() {
        Logger.debug(TAG, "sortOffersByGroup ads");
        sortGroup(adOffers,true);
        Logger.debug(TAG, "sortOffersByGroup xp");
        sortGroup(xpOffers,true);
        Logger.debug(TAG, "sortOffersByGroup bf");
        sortGroup(bfOffers,true);
    }

    /**
     * Sorts by descending adjusted score. With priority set, equal scores order by ascending
     * priority. For example, scores 0.8 and 0.5 put 0.8 first, and two offers at 0.5 with
     * priorities 2 and 1 put the priority-1 offer first.
     */
    protected void sortGroup(List<AppOffer> group, final boolean priority) {
        if (group != null && !group.isEmpty()) {
            Logger.debug(TAG, "sortGroup");
            Collections.sort(group, new Comparator<AppOffer>() {
                public int compare(AppOffer offer1, AppOffer offer2) {
                    if (priority && offer1.getAdjScore() == offer2.getAdjScore()) {
                        return offer1.getPriority() - offer2.getPriority();
                    }
                    //note: descending order
                    return offer1.getAdjScore() < offer2.getAdjScore() ? 1 : -1;
                }
            });
        }
    }

}
