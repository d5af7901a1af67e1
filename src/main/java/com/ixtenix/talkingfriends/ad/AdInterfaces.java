package com.ixtenix.talkingfriends.ad;

/**
 * The listeners that the app hands to the ads.
 */
public class AdInterfaces {

    /** Hears a floater (a transparent ad over the game) come on and go off the screen. */
    public interface FloaterListener {
        /**
         * The two calls bracket the time the floater is over the game.
         */
        void floaterShown();

        void floaterHidden();
    }
}
