/*
 * Implements AppOfferWithResult with plain fields. The offer is fixed at construction, and the
 * other details are filled in through setters as the offer is placed and clicked. Nothing is
 * validated or copied.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.util.Pair;

import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;

/**
 * Plain holder of an offer and its show and click details.
 */
public class AppOfferWithResultImpl implements AppOfferWithResult {

    /**
     * Final and set only by the constructor, so it may be null only if the caller passes null.
     */
    private final AppOffer appOffer;
    /**
     * Null until setGameWallPosition is called, as are the click origin, unit type and layout type
     * below.
     */
    private Pair<Integer, Integer> gameWallPosition;
    private Publisher.AppOfferStartOrigin clickOrigin;
    /**
     * A primitive field, so it starts as false rather than null when the setter is never called.
     */
    private boolean videoOffered;
    private GameWallConfiguration.UnitType unitType;
    private GameWallConfiguration.LayoutType layoutType;

    public AppOfferWithResultImpl(AppOffer appOffer) {
        this.appOffer = appOffer;
    }

    public AppOffer getAppOffer() {
        return appOffer;
    }

    public Pair<Integer, Integer> getGameWallPosition() {
        return gameWallPosition;
    }

    public void setGameWallPosition(Pair<Integer, Integer> position) {
        this.gameWallPosition = position;
    }

    public Publisher.AppOfferStartOrigin getClickOrigin() {
        return clickOrigin;
    }

    public void setClickOrigin(Publisher.AppOfferStartOrigin origin) {
        this.clickOrigin = origin;
    }

    /**
     * Autoboxes the primitive field, so the Boolean returned is never null.
     */
    public Boolean isVideoOffered() {
        return videoOffered;
    }

    public void setVideoOffered(boolean videoOffered) {
        this.videoOffered = videoOffered;
    }

    public GameWallConfiguration.UnitType getUnitType() {
        return unitType;
    }

    public void setUnitType(GameWallConfiguration.UnitType unitType) {
        this.unitType = unitType;
    }

    public GameWallConfiguration.LayoutType getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(GameWallConfiguration.LayoutType layoutType) {
        this.layoutType = layoutType;
    }
}
