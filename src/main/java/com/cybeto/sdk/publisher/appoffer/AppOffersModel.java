package com.cybeto.sdk.publisher.appoffer;

/**
 * The offers the game wall shows.
 */
public class AppOffersModel {

    /**
     * Which kinds of offers the model holds; the last value stands for the not-connected and
     * pending-install kinds together.
     */
    public enum AppOffersState {
        CONNECTED_ONLY, NOT_CONNECTED_ONLY, PENDING_INSTALL_ONLY, NOT_CONNECTED_AND_PENDING_INSTALL
    }

    /**
     * The side of a unit that its video button shows on.
     */
    public enum VideoButtonPosition {
        LEFT
    }

    /**
     * How a unit offers the advertiser's video before the store; the wall's units offer none.
     */
    public enum VideoPrequalType {
        NO_VIDEO
    }
}
