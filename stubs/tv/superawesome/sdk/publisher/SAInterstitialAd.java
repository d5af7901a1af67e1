package tv.superawesome.sdk.publisher;

/**
 * Stand-in for SuperAwesome's interstitial (not the real SDK): a play reports shown, then closed.
 */
public class SAInterstitialAd extends SAFullscreenAd {

    public SAInterstitialAd() {
        super(SAEvent.adShown, SAEvent.adClosed);
    }

    /**
     * Empty in this stub; the real SDK lets the back button close the ad.
     */
    public void enableBackButton() {
    }
}
