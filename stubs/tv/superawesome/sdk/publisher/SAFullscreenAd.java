package tv.superawesome.sdk.publisher;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Part of the SuperAwesome stand-in (not the real SDK): what its interstitial and video ads share.
 * A load is answered through {@link AwesomeAds}; a play reports the events the format shows.
 */
class SAFullscreenAd {

    private final SAEvent[] mShowEvents;
    private final Set<Integer> mLoaded = new HashSet<>();
    private SAInterface mListener;
    private boolean mTestMode;

    SAFullscreenAd(SAEvent... showEvents) {
        mShowEvents = showEvents;
    }

    public void setListener(SAInterface listener) {
        mListener = listener;
    }

    public void enableTestMode() {
        mTestMode = true;
    }

    public void load(int placementId, Context context) {
        AwesomeAds.answerLoad(placementId, mTestMode, new SAInterface() {
            @Override
            public void onEvent(int placementId, SAEvent event) {
                if (event == SAEvent.adLoaded) {
                    mLoaded.add(placementId);
                }
                mListener.onEvent(placementId, event);
            }
        });
    }

    public boolean hasAdAvailable(int placementId) {
        return mLoaded.contains(placementId);
    }

    /**
     * The context is ignored; events are only reported, while the real SDK opens a fullscreen ad.
     */
    public void play(int placementId, Context context) {
        mLoaded.remove(placementId);
        AwesomeAds.play(placementId, mListener, mShowEvents);
    }
}
