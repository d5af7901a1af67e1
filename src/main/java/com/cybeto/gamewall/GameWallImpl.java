/*
 * Ties the game to the publisher SDK's game wall. The publisher constructor starts the publisher,
 * and the start's finish callback marks the wall configured, claims any claim data held meanwhile
 * and reports availability. getOffers builds one list, publisher offers first and inner apps last,
 * which show, updateAvailability and getAppOfferIcon all read. show adds a GameWallView to the
 * manager's placeholder on first use, and unit clicks come back through onOfferClick. With the
 * inner-apps-only constructor the publisher is never started, configured stays false and only the
 * inner apps are listed.
 */
package com.cybeto.gamewall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.cybeto.gamewall.dialogs.DialogFreeReward;
import com.cybeto.gamewall.interfaces.Bee7GameWallManager;
import com.cybeto.gamewall.interfaces.Bee7GameWallManagerV2;
import com.cybeto.gamewall.interfaces.Bee7GameWallViewsInterface;
import com.cybeto.gamewall.interfaces.OnOfferClickListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The game wall: starts the publisher with the app's publisher id, lists its game wall offers
 * beside the game's inner apps in the manager's placeholder, tells the manager of its availability
 * and visibility, and gives the rewards claimed from another app's claim data (bee7claimdata) and
 * those received in the background.
 */
public class GameWallImpl implements OnOfferClickListener {

    private static final String TAG = GameWallImpl.class.getName();
    /**
     * Ad unit whose configuration lists the wall's offers; it is also passed when an offer is
     * started, so the click is tied to the same unit.
     */
    public static final String GAMEWALL_AD_UNIT = "GAMEWALL_AD";

    private final Activity activity;
    private final Bee7GameWallManager manager;
    private final List<AppOffer> innerApps;
    /**
     * Fixed by the constructor; false keeps the wall to inner apps and makes the setters and claim
     * checks skip the publisher.
     */
    private final boolean publisherStarted;
    /**
     * Becomes true once the publisher's start finishes and is never cleared; claims, impressions
     * and pause wait for it.
     */
    private boolean configured;
    /**
     * Starts true, so publisher offers are listed until the age gate is set to false.
     */
    private boolean ageGate = true;
    /**
     * Claim data that arrived before configuration; claimed and cleared when the start finishes.
     */
    private Uri pendingClaim;
    /**
     * Created on the first show and dropped by destroy.
     */
    private GameWallView view;

    /**
     * A wall of the game's inner apps only.
     */
    public GameWallImpl(Activity activity, Bee7GameWallManager manager, List<AppOffer> innerApps) {
        this.activity = activity;
        this.manager = manager;
        this.innerApps = innerApps;
        // No publisher start: configured stays false, so claim data and impressions are ignored.
        this.publisherStarted = false;
    }

    public GameWallImpl(Activity activity, Bee7GameWallManager manager, String publisherId, String testVendorId,
                        List<AppOffer> innerApps) {
        this.activity = activity;
        this.manager = manager;
        this.innerApps = innerApps;
        this.publisherStarted = true;
        DefaultPublisher publisher = DefaultPublisher.getInstance();
        publisher.setContext(activity);
        publisher.setApiKey(publisherId);
        publisher.start(new TaskFeedback<Boolean>() {
            public void onStart() {
            }

            public void onResults(Boolean result) {
            }

            // Runs whether the publisher came up enabled or not; claim checks isEnabled itself, so
            // with a disabled publisher the held claim data is dropped.
            public void onFinish(Boolean enabled) {
                configured = true;
                // pendingClaim may be null here; claim passes it to the publisher as it is.
                claim(pendingClaim);
                pendingClaim = null;
                updateAvailability();
            }

            public void onCancel() {
            }

            public void onError(Exception error) {
                // Only logged: configured stays false, so later claim data stays pending and
                // impressions are skipped.
                Logger.debug(TAG, error, "Publisher not started");
            }
        });
    }

    /**
     * The offers the wall lists: the game wall unit's offers while the publisher is enabled and the
     * user is an adult, then the inner apps.
     */
    private List<AppOffer> getOffers() {
        List<AppOffer> offers = new ArrayList<AppOffer>();
        DefaultPublisher publisher = DefaultPublisher.getInstance();
        // Publisher offers need all three: this instance started the publisher, the age gate
        // allows them, and the publisher is enabled.
        if (publisherStarted && ageGate && publisher.isEnabled()) {
            PublisherConfiguration.AdUnitConfig unit = publisher.getAdUnitConfig(GAMEWALL_AD_UNIT);
            if (unit != null) {
                for (PublisherConfiguration.Advertiser advertiser : unit.getOffers()) {
                    offers.add(advertiser.getAppOffer());
                }
            }
        }
        // Inner apps go last; show and updateAvailability rely on this order to treat the leading
        // entries as the publisher offers.
        offers.addAll(innerApps);
        return offers;
    }

    private void updateAvailability() {
        // Available only when at least one publisher offer is listed: with 2 inner apps and 3
        // offers, 5 > 2 is true; with no offers, 2 > 2 is false.
        manager.onAvailableChange(getOffers().size() > innerApps.size());
    }

    /**
     * Claims the rewards due: the launching intent's claim data, once for each claim data, and the
     * rewards received in the background.
     */
    public void checkForClaimData(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        // isHierarchical is checked first because getQueryParameter throws on opaque URIs;
        // anything without a bee7claimdata parameter becomes null.
        if (uri == null || !uri.isHierarchical() || uri.getQueryParameter("bee7claimdata") == null) {
            uri = null;
        }
        // Comes after the URI check but before any claim: without a started publisher nothing is
        // claimed or held.
        if (!publisherStarted) {
            return;
        }
        if (configured) {
            claim(uri);
        } else {
            // Held until the start finishes; a later call before then replaces it.
            pendingClaim = uri;
        }
    }

    /**
     * Rewards are claimed against the publisher's configuration, so only while it is enabled.
     */
    private void claim(Uri uri) {
        if (!DefaultPublisher.getInstance().isEnabled()) {
            return;
        }
        DefaultPublisher.getInstance().claimAllRewards(uri, new TaskFeedback<RewardCollection>() {
            public void onStart() {
            }

            public void onResults(RewardCollection rewards) {
                // Each reward goes to the manager and gets its own dialog showing its amount, e.g.
                // "+50".
                for (Reward reward : rewards) {
                    manager.onGiveReward(reward);
                    new DialogFreeReward(activity, true).show("+" + reward.getVirtualCurrencyAmount(), null);
                }
            }

            public void onFinish(RewardCollection rewards) {
            }

            public void onCancel() {
            }

            public void onError(Exception error) {
                Logger.debug(TAG, error, "Reward not claimed");
            }
        });
    }

    public void show(Activity activity) {
        // The manager must be a Bee7GameWallManagerV2 here, since the wall needs its placeholder.
        ViewGroup placeholder = ((Bee7GameWallManagerV2) manager).getPlaceholderViewGroup();
        // Built once; later shows reuse the view and only refresh its offers.
        if (view == null) {
            view = new GameWallView(activity, this);
            placeholder.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        List<AppOffer> offers = getOffers();
        view.setOffers(offers);
        if (configured) {
            List<String> ids = new ArrayList<String>();
            // Publisher offers lead the list, so dropping the trailing inner apps leaves just
            // their ids: 3 offers and 2 inner apps give subList(0, 3), joined into one
            // comma-separated string.
            for (AppOffer offer : offers.subList(0, offers.size() - innerApps.size())) {
                ids.add(offer.getId());
            }
            DefaultPublisher.getInstance().onGameWallImpression(TextUtils.join(",", ids));
        }
        // Both are made visible, since hide only hides the view and leaves the placeholder as it
        // is.
        placeholder.setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);
        manager.onVisibleChange(true, true);
    }

    public void hide() {
        // The manager is asked last, so only when the wall is actually showing.
        if (view == null || view.getVisibility() != View.VISIBLE || !manager.onGameWallWillClose()) {
            return;
        }
        view.setVisibility(View.GONE);
        manager.onVisibleChange(false, true);
    }

    /**
     * A back press closes the wall while it shows.
     */
    public boolean onBackPressed() {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            // The press is consumed whenever the wall shows, even if the manager keeps it open.
            hide();
            return true;
        }
        return false;
    }

    /**
     * Opens a clicked unit's offer: an inner app starts, an offer's click is resolved (with the
     * unit's type and the click's origin) and opens the store.
     */
    @Override
    public void onOfferClick(AppOffer offer, AppOfferWithResult offerWithResult, boolean videoOffered,
                             Publisher.AppOfferStartOrigin origin) {
        // Inner apps start directly, without the publisher.
        if (offer.isInnerApp()) {
            offer.startInnerApp();
            return;
        }
        // The origin is set on the result before the publisher starts the offer, so it travels
        // with it.
        offerWithResult.setClickOrigin(origin);
        DefaultPublisher.getInstance().startAppOffer(offer, offerWithResult, GAMEWALL_AD_UNIT, new TaskFeedback<Void>() {
            public void onStart() {
            }

            public void onResults(Void result) {
            }

            public void onFinish(Void result) {
            }

            public void onCancel() {
            }

            public void onError(Exception error) {
                Logger.debug(TAG, error, "Offer not started");
            }
        });
    }

    public void resume() {
        // Before configuration, the start's finish callback reports availability itself.
        if (configured) {
            updateAvailability();
        }
    }

    public void pause() {
        if (configured) {
            DefaultPublisher.getInstance().pause();
        }
    }

    public void destroy() {
        // Detaches the view from its parent and drops it, so a later show builds a new one.
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            view = null;
        }
    }

    public void setAgeGate(boolean ageGate) {
        this.ageGate = ageGate;
        // Availability is reported again once configured, as the list may have just gained or lost
        // its publisher offers.
        if (configured) {
            updateAvailability();
        }
    }

    public void setAgeGate(boolean ageGate, int birthYear) {
        if (publisherStarted) {
            // The birth year goes only to the publisher; the local flag is set either way and
            // filters the list.
            DefaultPublisher.getInstance().setAgeGate(ageGate, birthYear);
        }
        setAgeGate(ageGate);
    }

    public void setUserGender(int gender) {
        if (publisherStarted) {
            DefaultPublisher.getInstance().setUserGender(gender);
        }
    }

    public void setTestVariant(String testVariant) {
        if (publisherStarted) {
            DefaultPublisher.getInstance().setTestVariant(testVariant);
        }
    }

    public void onGameWallButtonImpression() {
        if (configured) {
            DefaultPublisher.getInstance().onGameWallButtonImpression();
        }
    }

    /**
     * The icon of the wall's offer of the campaign, once loaded; else null.
     */
    public Bitmap getAppOfferIcon(String campaignId) {
        for (AppOffer offer : getOffers()) {
            // Campaign ids are compared as strings; an offer whose icon is not yet a
            // BitmapDrawable is skipped, and the first match wins.
            if (String.valueOf(offer.getCampaignId()).equals(campaignId) && offer.getIconDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) offer.getIconDrawable()).getBitmap();
            }
        }
        return null;
    }

    public Bitmap getAppOfferIcon(Reward reward) {
        // The reward's campaign id is turned into a string so it matches the same way.
        return getAppOfferIcon(String.valueOf(reward.getCampaignId()));
    }

    /**
     * The SDK has no banner notification view that this could show or hide.
     */
    public void toggleNotificationShowing(boolean showing) {
    }

    public boolean startingMinigame() {
        // Always false: the wall never reports a minigame start.
        return false;
    }

    public void updatePromoConfiguration(String promoConfiguration) {
        if (publisherStarted) {
            DefaultPublisher.getInstance().updatePromoConfiguration(promoConfiguration);
        }
    }

    /**
     * The views interface names no views the wall could take.
     */
    public void setBee7GameWallViewsInterface(Bee7GameWallViewsInterface viewsInterface) {
    }
}
