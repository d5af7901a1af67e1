package tv.superawesome.sdk.publisher;

/**
 * Stand-in for SuperAwesome's rewarded video (not the real SDK): a play reports shown, ended
 * (the reward), then closed.
 */
public class SAVideoAd extends SAFullscreenAd {

    public SAVideoAd() {
        super(SAEvent.adShown, SAEvent.adEnded, SAEvent.adClosed);
    }
}
