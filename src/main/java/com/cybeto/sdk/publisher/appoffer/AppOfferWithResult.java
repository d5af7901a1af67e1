/*
 * Declares the accessors for an offer and the display details that travel with it: its game wall
 * position, click origin, unit type, layout type and whether a video was offered. All of these
 * except the offer can be set after creation.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.util.Pair;

import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;

/**
 * An offer together with where and how it was shown and clicked, reported with its events.
 */
public interface AppOfferWithResult {

    AppOffer getAppOffer();

    Pair<Integer, Integer> getGameWallPosition();

    void setGameWallPosition(Pair<Integer, Integer> position);

    Publisher.AppOfferStartOrigin getClickOrigin();

    void setClickOrigin(Publisher.AppOfferStartOrigin origin);

    /**
     * Returns a boxed Boolean, although the setter takes a primitive boolean.
     */
    Boolean isVideoOffered();

    void setVideoOffered(boolean videoOffered);

    GameWallConfiguration.UnitType getUnitType();

    void setUnitType(GameWallConfiguration.UnitType unitType);

    GameWallConfiguration.LayoutType getLayoutType();

    void setLayoutType(GameWallConfiguration.LayoutType layoutType);
}
