/*
 * Wraps a game wall in a soft view that a subclass places and hides. startPublisher builds the
 * wall from the stored local minigames, test vendor id, buffered promo configuration and views
 * interface. It then subscribes to the event bus so that onEvent can resume, pause, destroy and
 * age-gate the wall. The wall reports back through onGiveReward, onAvailableChange and
 * onVisibleChange, which feed the reward interface, the availability flag read by canShowInternal,
 * and hideView. Until startPublisher runs, most wall calls are skipped because gameWall is null.
 */
package com.ixtenix.gamewall.publisher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.cybeto.gamewall.Bee7InnerAppImpl;
import com.cybeto.gamewall.GameWallImpl;
import com.cybeto.gamewall.interfaces.Bee7GameWallManager;
import com.cybeto.gamewall.interfaces.Bee7GameWallViewsInterface;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class GameWallPublisherManager extends AbstractSoftViewHelper implements
        EventListener, Bee7GameWallManager {

    public static final int SOFT_VIEW_ID = 19873568;

    private static String TAG = "GameWallPublisherManager";

    public static interface RewardInterface {
        public void giveReward(Reward reward);
    }

    /**
     * Supplies the launch intent that is checked for claim data at start and on every resume
     * event.
     */
    private Activity activity;

    protected ViewGroup placeholderViewGroup;

    private boolean debugMode = false;

    private boolean appInChildmode = false;

    private RewardInterface rewardInterface;

    private EventBus eventBus;

    /**
     * Holds a promo configuration that arrived before the wall existed; startPublisher applies it
     * once.
     */
    private String promoConfigurationJ = null;

    /**
     * Must be set before startPublisher to reach the wall; later changes only affect
     * canShowInternal.
     */
    private List<Bee7InnerAppImpl> localMinigames;

    private String testVendorId;

    private GameWallImpl gameWall;

    /**
     * Holds the last value reported through onAvailableChange; canShowInternal reads it.
     */
    private boolean available;

    private boolean gameWallVisible;

    private Bee7GameWallViewsInterface bee7GameWallViewsInterface;

    public GameWallPublisherManager(Activity activity, ViewGroup placeholderViewGroup) {
        this.activity = activity;

        available = false;
        gameWallVisible = false;

        this.placeholderViewGroup = placeholderViewGroup;
    }

    public void startPublisher(String publisherId, String userId, EventBus eventBus,
            RewardInterface rewardInterface) {
        this.rewardInterface = rewardInterface;
        this.eventBus = eventBus;

        // The local minigames are copied into a fresh list of offers, so replacing localMinigames
        // later does not change the list the wall was given.
        List<AppOffer> minigames = new ArrayList<AppOffer>();

        if (localMinigames != null) {
            Iterator<Bee7InnerAppImpl> it = localMinigames.iterator();
            while (it.hasNext()) {
                minigames.add(it.next());
            }
        }

        // A null or empty publisher id builds the wall from only the activity, this manager and
        // the minigames, without the test vendor id.
        if (TextUtils.isEmpty(publisherId)) {
            Logger.warn(TAG, "Gamewall publisher API key empty. Probably Amazon built");
            gameWall = new GameWallImpl(activity, this, minigames);
        } else {
            gameWall = new GameWallImpl(activity, this, publisherId, testVendorId, minigames);
        }

        if (promoConfigurationJ != null) {
            gameWall.updatePromoConfiguration(promoConfigurationJ);
        }

        // Subscribes to the six event types that onEvent handles. With no bus, lifecycle
        // forwarding is skipped, and so is the event that onAvailableChange fires.
        if (eventBus != null) {
            eventBus.addListener(-1, this);
            eventBus.addListener(-7, this);
            eventBus.addListener(-2, this);
            eventBus.addListener(-6, this);
            eventBus.addListener(-154, this);
            eventBus.addListener(-1200, this);
        }

        if (bee7GameWallViewsInterface != null) {
            gameWall.setBee7GameWallViewsInterface(bee7GameWallViewsInterface);
        }

        // Claim data in the launch intent is checked once here and again on each resume event.
        gameWall.checkForClaimData(activity.getIntent());
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public List<Bee7InnerAppImpl> getLocalMinigames() {
        return localMinigames;
    }

    public void setLocalMinigames(List<Bee7InnerAppImpl> localMinigames) {
        this.localMinigames = localMinigames;
    }

    public String getTestVendorId() {
        return testVendorId;
    }

    public void setTestVendorId(String testVendorId) {
        this.testVendorId = testVendorId;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isAppInChildmode() {
        return appInChildmode;
    }

    public void setAppInChildmode(boolean appInChildmode) {
        this.appInChildmode = appInChildmode;
    }

    public void onGameWallButtonImpression() {
        if (gameWall != null) {
            gameWall.onGameWallButtonImpression();
        }
    }

    /**
     * Dereferences gameWall without a check, so it must not be called before startPublisher.
     */
    public Bitmap getAppOfferIcon(String campaignId) {
        return gameWall.getAppOfferIcon(campaignId);
    }

    public Bitmap getAppOfferIcon(Reward reward) {
        return gameWall.getAppOfferIcon(reward);
    }

    public void setAgeGate(boolean ageGate) {
        if (gameWall != null) {
            gameWall.setAgeGate(ageGate);
        }
    }

    public void setAgeGate(boolean ageGate, int birthYear) {
        if (gameWall != null) {
            gameWall.setAgeGate(ageGate, birthYear);
        }
    }

    public void setUserGender(int gender) {
        if (gameWall != null) {
            gameWall.setUserGender(gender);
        }
    }

    public void setTestVariant(String testVariant) {
        if (gameWall != null) {
            gameWall.setTestVariant(testVariant);
        }
    }

    @Override
    protected boolean canShowInternal() {
        // Debug mode allows showing even with no offers. Otherwise, with no offers, one local
        // minigame gives false and two give true.
        if (debugMode) {
            return true;
        } else {
            // Showable when offers are available or more than one local minigame is set
            return available || (localMinigames != null && localMinigames.size() > 1);
        }
    }

    @Override
    protected void showInternal() {
        if (gameWall != null) {
            gameWall.show(activity);
        }
    }

    /**
     * Counts hides in progress so that a nested hideInternal call made while the wall is hiding
     * returns without hiding again.
     */
    private int reentered = 0;

    @Override
    protected void hideInternal() {
        if (reentered != 0) {
            return;
        }
        reentered += 1;
        try {
            if (gameWall != null) {
                gameWall.hide();
            }

        } finally {
            reentered -= 1;
        }
    }

    /**
     * Cancelling goes straight to the subclass's hideView rather than through hideInternal.
     */
    @Override
    protected void cancelInternal() {
        hideView();
    }

    public abstract void hideView();

    /**
     * With no wall, the back press is reported as not handled.
     */
    @Override
    protected boolean onBackPressedInternal() {
        if (gameWall != null) {
            return gameWall.onBackPressed();
        }
        return false;
    }

    @Override
    public void onGiveReward(Reward reward) {
        if (rewardInterface != null) {
            rewardInterface.giveReward(reward);
        }
    }

    @Override
    public void onReportingId(String userId, long uniqueUserId) {
    }

    /**
     * Stores the flag for canShowInternal and rebroadcasts it on the bus as event 12001, with the
     * Boolean as data.
     */
    @Override
    public void onAvailableChange(boolean available) {
        this.available = available;
        if (eventBus != null) {
            eventBus.fireEvent(12001, available);
        }
    }

    /**
     * Acts only on changes. A change to hidden clears the flag and asks the subclass to hide its
     * view, while a change to visible only sets the flag. Reports with changed false are ignored.
     */
    @Override
    public void onVisibleChange(boolean visible, boolean changed) {
        if (changed && !visible) {
            gameWallVisible = false;
            hideView();
        } else if (changed && visible) {
            gameWallVisible = true;
        }
    }

    @Override
    public void onEvent(int type, Object data) {
        // -1 resumes the wall and first re-checks the intent for claim data. -7 and -2 both pause
        // it. -6 destroys it. -154 carries a Boolean adult flag, as does the age gate's -1200 (passed).
        switch (type) {
            case -1:
                if (gameWall != null) {
                    gameWall.checkForClaimData(activity.getIntent());
                    gameWall.resume();
                }
                break;
            case -7:
            case -2:
                if (gameWall != null) {
                    gameWall.pause();
                }
                break;
            case -6:
                if (gameWall != null) {
                    gameWall.destroy();
                }
                break;
            case -154:
            case -1200:
                if (gameWall != null) {
                    // For these two events data must be a non-null Boolean; a null throws when it
                    // is unboxed.
                    boolean isAdult = (Boolean) data;
                    // The birth year is read at event time rather than taken from the event.
                    int birthYear = FunNetworks.getAgeGateYearOfBirth(activity);
                    gameWall.setAgeGate(isAdult, birthYear);
                }
                break;
        }
    }

    public boolean isGameWallVisible() {
        return gameWallVisible;
    }

    public GameWallImpl getGameWall() {
        return gameWall;
    }

    @Override
    public boolean onGameWallWillClose() {
        return true;
    }

    /**
     * Only takes effect if set before startPublisher, which is where it is passed to the wall.
     */
    public void setBee7GameWallViewsInterface(Bee7GameWallViewsInterface bee7GameWallViewsInterface) {
        this.bee7GameWallViewsInterface = bee7GameWallViewsInterface;
    }

    /**
     * Returns false when no wall has been built yet.
     */
    protected boolean startingMinigame() {
        return gameWall != null && gameWall.startingMinigame();
    }

    /**
     * Before the wall exists only the latest configuration is kept; after that, each call goes
     * straight to the wall.
     */
    public void updatePromoConfiguration(String promoConfigurationJ) {
        if (gameWall != null) {
            gameWall.updatePromoConfiguration(promoConfigurationJ);
        } else {
            this.promoConfigurationJ = promoConfigurationJ;
        }
    }
}
