package com.ixtenix.talkingfriends.offers;

/**
 * An offer of the offer wall: what to do (install an app) for how many points.
 */
public class Offer {

    /**
     * Public fields; the setters return this, so an offer can be built in one chain.
     */
    public String title;
    public String requiredAction;
    public String thumb;
    /**
     * The points earned for completing the offer.
     */
    public int points;

    public Offer setTitle(String title) {
        this.title = title;
        return this;
    }

    public Offer setRequiredAction(String requiredAction) {
        this.requiredAction = requiredAction;
        return this;
    }

    public Offer setThumb(String thumb) {
        this.thumb = thumb;
        return this;
    }

    public Offer setPoints(int points) {
        this.points = points;
        return this;
    }
}
