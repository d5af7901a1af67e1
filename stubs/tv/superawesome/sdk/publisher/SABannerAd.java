package tv.superawesome.sdk.publisher;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for SuperAwesome's banner (not the real SDK): a plain View of the standard banner size
 * (320x50 dp); a load is answered through
 * {@link AwesomeAds}, a play reports shown.
 */
public class SABannerAd extends View {

    private SAInterface mListener;
    private boolean mTestMode;
    private boolean mLoaded;
    private int mPlacementId;

    public SABannerAd(Context context) {
        super(context);
    }

    /** The banner takes the SDK's standard banner size, 320x50 dp, as far as its place allows. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        super.onMeasure(MeasureSpec.makeMeasureSpec(resolveSize(Math.round(320 * density), widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resolveSize(Math.round(50 * density), heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    public void setListener(SAInterface listener) {
        mListener = listener;
    }

    public void enableTestMode() {
        mTestMode = true;
    }

    public void load(int placementId) {
        mPlacementId = placementId;
        AwesomeAds.answerLoad(placementId, mTestMode, new SAInterface() {
            @Override
            public void onEvent(int placementId, SAEvent event) {
                mLoaded = event == SAEvent.adLoaded;
                mListener.onEvent(placementId, event);
            }
        });
    }

    public boolean hasAdAvailable() {
        return mLoaded;
    }

    /**
     * The context is ignored here; the real banner uses it to show the ad.
     */
    public void play(Context context) {
        mLoaded = false;
        AwesomeAds.play(mPlacementId, mListener, SAEvent.adShown);
    }
}
