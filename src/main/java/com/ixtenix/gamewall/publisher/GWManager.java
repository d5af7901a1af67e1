/*
 * Ties a notification banner on the game wall to this manager's show and hide calls. Each show
 * adds one to a counter and each hide removes one. Every change schedules a check on the main
 * thread half a second later. That check shows the banner when the counter is above zero and hides
 * it otherwise. This manager never offers a native ad.
 */
package com.ixtenix.gamewall.publisher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cybeto.gamewall.interfaces.ViewContainerClient;
import com.ixtenix.funnetworks.util.Logger;

import java.util.Map;

public abstract class GWManager extends GameWallPublisherManagerV3 implements ViewContainerClient {

	public GWManager(Activity activity, ViewGroup placeholderViewGroup) {
		super(activity, placeholderViewGroup);
	}


    @Override
    protected void showInternal() {
    	super.showInternal();
		enableGWBanner();
    }

    @Override
    protected void hideInternal() {
        // A hide that starts while another hide is still running returns at once, so one outer
        // hide lowers the banner counter only once.
        if (reentered != 0) {
            return;
        }
        reentered += 1;
        try {
        	super.hideInternal();
    		disableGWBanner();
        } finally {
        	reentered -= 1;
        }

    }

    private int reentered = 0;

    private volatile int nGWBannerOK = 0;

    public void enableGWBanner() {
    	nGWBannerOK++;
    	toggleGWBannerMaybe();
    }

    public void disableGWBanner() {
    	nGWBannerOK--;
    	toggleGWBannerMaybe();
    }

    /**
     * The counter is read when the task runs, not when it is posted, so an enable followed by a
     * disable within 500 ms leaves two tasks that both hide the banner. A counter at -1 needs two
     * enables before the banner shows.
     */
    private void toggleGWBannerMaybe() {
    	uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
		    	if (getGameWall() == null) {
		    		return;
		    	}

		    	if (nGWBannerOK > 0) {
					getGameWall().toggleNotificationShowing(true);
					Logger.debug("==1420==", "showGWBanner");
		    	} else {
		    		getGameWall().toggleNotificationShowing(false);
		    		Logger.debug("==1420==", "hideGWBanner");
		    	}
			}
    	},500);

    }

	private Handler uiHandler = new Handler(Looper.getMainLooper());



	@Override
	public boolean showNativeAdInViews(Map<String, View> viewContainerMap,
			Map<String, Object> customDataMap) {
		return false;
	}


	@Override
	public void closeNativeAd() {
	}


	@Override
	public boolean isNativeAdValid() {
		return false;
	}


	@Override
	public void startLoadingNativeAd() {
	}

}
