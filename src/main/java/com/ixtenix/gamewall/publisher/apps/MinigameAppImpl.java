/*
 * Presents a local minigame as an inner app offer built from a drawable icon, a name and a
 * callable. Starting it, through start or startInnerApp, runs the callable. Its ranking, rating,
 * video and campaign values are fixed constants or empty, so it carries no server data.
 */
package com.ixtenix.gamewall.publisher.apps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.cybeto.gamewall.Bee7InnerAppImpl;
import com.cybeto.sdk.publisher.FrequencyCappingConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferDefaultIconListener;
import com.ixtenix.funnetworks.util.Logger;

import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class MinigameAppImpl extends Bee7InnerAppImpl implements MinigameApp {

    private Drawable icon;

    private String name;

    private Callable<Boolean> runMinigame;

    public MinigameAppImpl(Drawable icon, String name, Callable<Boolean> runMinigame) {
        this.icon = icon;
        this.name = name;

        this.runMinigame = runMinigame;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Any Exception from the callable is logged with the name and turned into false.
     */
    @Override
    public boolean start() {
        try {
            return runMinigame.call();
        } catch (Exception ex) {
            Logger.error("Can't start mini-game '" + name + "' because: " + ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * The icon and the name are resolved from resources once, when the app is created.
     */
    public static MinigameApp create(Resources resources, int iconResourceId, int appNameId,
            Callable<Boolean> runMinigame) {
        return new MinigameAppImpl(resources.getDrawable(iconResourceId), resources
                .getString(appNameId), runMinigame);
    }



    @Override
    public boolean isShowGameWallTitle() {
        return false;
    }

    /**
     * The localized, short and plain names are all the same string passed in; no per-locale lookup
     * is done.
     */
    @Override
    public String getLocalizedName() {
        return name;
    }

    @Override
    public String getLocalizedDescription() {
        return "";
    }

    @Override
    public String getLocalizedShortName() {
        return name;
    }

    @Override
    public double getScore() {
        return 0;
    }

    /**
     * Always reports the connected state, whatever the callable would do.
     */
    @Override
    public State getState() {

        return State.CONNECTED;
    }

    /**
     * Every instance reports the same empty id and a campaign id of zero.
     */
    @Override
    public String getId() {

        return "";
    }

    /**
     * No icon URL is given for any size; the icon is only available as a drawable through
     * getIconDrawable.
     */
    @Override
    public URL getIconUrl(IconUrlSize size) {
        return null;
    }

    @Override
    public boolean isInnerApp() {
        return true;
    }

    /**
     * The boolean from start is dropped here, so a failed launch shows up only in the log.
     */
    @Override
    public void startInnerApp() {
        start();
    }

    @Override
    public Drawable getIconDrawable() {
        return icon;
    }

    @Override
    public boolean showUserRatings() {
        return false;
    }

    @Override
    public double getUserRating() {
        return 0;
    }

    @Override
    public int getVideoReward() {
        return 0;

    }

    @Override
    public FrequencyCappingConfiguration.OfferType getOfferType() {
        return null;
    }

    @Override
    public boolean showVideoButton() {
        return false;
    }

    @Override
    public String getVideoUrl() {
        return null;
    }

    @Override
    public void updateLastPlayedTimestamp(Context context) {
    }

    @Override
    public long getLastPlayedTimestamp(Context context) {
        return 0;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void setPriority(int priority) {
    }

    @Override
    public long getCampaignId() {
        return 0;
    }

    @Override
    public double getAdjScore() {
        return 0;
    }

    /**
     * Unlike the other numeric stats, which are all zero, the impression probability is 1.0.
     */
    @Override
    public double getImpProb() {
        return 1.0;
    }

    @Override
    public int getImpCnt() {
        return 0;
    }

    @Override
    public double getFreqCapProbImpForIdx(int i) {
        return 0;
    }

    /**
     * Gives no JSON form for this offer.
     */
    @Override
    public JSONObject toJson() {
        return null;
    }

    @Override
    public boolean getTestMode() {
        return false;
    }

    /**
     * Never calls back the listener, so no default icon bitmap is delivered.
     */
    @Override
    public void getDefaultIconBitmap(Context context, AppOffer.IconUrlSize size,
            AppOfferDefaultIconListener defaultIconListener) {

    }

    @Override
    public String getCreativeUrl() {
        return null;
    }
}
