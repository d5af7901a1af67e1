package com.cybeto.sdk.publisher;

/**
 * The publisher side of the SDK, as the game wall and the ad unit use it.
 */
public interface Publisher {

    /**
     * The offers the configuration is asked for; the backend gets value - 1, ANY sends none.
     */
    enum AppOffersType {
        /**
         * The number is what is sent, not the ordinal: NATIVE goes out as 0 and EXTERNAL as 1.
         */
        ANY(0), NATIVE(1), EXTERNAL(2);

        private final int value;

        AppOffersType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Where an offer was clicked; its value is sent with the click.
     */
    enum AppOfferStartOrigin {
        DEFAULT_BTN, DIALOG_OFFER_ICON, DIALOG_OFFER_TEXT, DIALOG_VIDEO_BTN, DIALOG_VIDEO_IMG_BTN;

        public int getValue() {
            // The ordinal is what the backend receives, so reordering or inserting constants
            // changes the values sent.
            return ordinal();
        }
    }

    boolean isEnabled();
}
