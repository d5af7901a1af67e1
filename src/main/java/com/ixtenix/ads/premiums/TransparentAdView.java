/*
 * MoPub banner view that shows a loaded ad either inline on the activity's content root or inside
 * a FloaterDialog. loadCustomEvent pulls position tokens from the ad HTML and asks the listener
 * whether they are floater positions, which sets mIsTransparent. That flag then chooses where
 * showAd attaches the view and whether touches on transparent pixels are intercepted. Attach and
 * detach are reported to the listener. setRootListener moves any CloseableLayout added to the
 * content root into a dialog, and banner callbacks are forwarded to the same listener.
 */
package com.ixtenix.ads.premiums;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.mopub.common.CloseableLayout;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.mraid.MraidBridge;
import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.premiums.listeners.DialogCallback;
import com.ixtenix.ads.premiums.listeners.TransparentAdViewListener;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.MoPubAdProvider;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MoPub view supporting transparent ad views. 
 */
public class TransparentAdView extends MoPubView implements DialogCallback, MoPubView.BannerAdListener {
	
    private O7AdsLogger mLogger;
    
    /**
     * Only affects getName; getProviderUnitID and getProviderKeywords take their own flag instead.
     */
    private boolean is13Plus;
	String getName() {
		return "mopub" + (is13Plus ? "-13plus" : "");
	}
	
    /**
     * Set by showAd and reported to the listener when the view attaches.
     */
    private String position;
	
    /**
     * Null when no dialog is live; removeDialogReference clears it after the dialog is dismissed.
     */
    private FloaterDialog mFloaterDialog;
	
    /**
     * Decided in loadCustomEvent; true means inline display with hit testing on pixel alpha, false
     * means display inside a dialog.
     */
    private boolean mIsTransparent;
    
    /**
     * Counts attach minus detach events; isActive is true only when the count is exactly 1.
     */
    private int mAttached;
	
	//bitmap for efficient hit detection on transparent views
	private Bitmap mImage; 
	//canvas for reusable bitmap redraws
	private Canvas mCanvas; 
	//last update since epoch in [ms]
	private long mBitmapLastCreated = 0; 
	
	private TransparentAdViewListener mTransparentAdViewListener;
    
    private int theme;
    
    /**
     * Position tokens from the last ad HTML, emptied when they mix floater and non-floater
     * positions.
     */
    private Set<String> mPositions;
   
    
    /**
     * Autorefresh is off and this view is its own banner listener, so every load and the banner
     * events go through the overrides below.
     */
    public TransparentAdView(Context context, TransparentAdViewListener pTransparentAdViewListener) {
        super(context);
        mLogger = O7AdsLoggerFactory.getO7AdsLogger(this.getClass().getSimpleName());
        mPositions = new HashSet<String>();
    	mTransparentAdViewListener = pTransparentAdViewListener;
    	
        setAutorefreshEnabled(false);
        
        setBannerAdListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	if (!mIsTransparent) {
    		// For ads which don't support transparency we call super.
    		return super.onInterceptTouchEvent(event);
    	}
    	// Returning true takes the event from the child views, so for transparent ads only touches
    	// on fully transparent pixels are withheld from the ad content.
    	return isEventTargetTransparent(event);
    }
    
    //Checks if event was performed on the transparent part of the view (no pixel inside touched perimeter)
    private synchronized boolean isEventTargetTransparent(MotionEvent event)
    {
		try {
			createViewBitmap();
			if (mImage == null || event == null) {
				//If bitmap is null, don't intercept
				return false;
			}
	
			//Make sure X and Y are valid coordinates on the mImage
			if ((event.getX() < 0) || (event.getX() >= mImage.getWidth()) || (event.getY() < 0) || (event.getY() >= mImage.getHeight())) {
				return false;
			}
	
			//We intercept the event if it's on a transparent pixel
			int currentPixel = mImage.getPixel((int) event.getX(), (int) event.getY());
			// Example: a pixel with alpha 0 gives true (intercept); any pixel with alpha 1 or more
			// gives false.
			return Color.alpha(currentPixel) <= 0;
		} catch (Exception e) {
			// On any exception the event is logged and not intercepted.
			mLogger.error("MoPubTransparentViewExtension", "Error while checking event target transparency ", e);
		}
		return false;
	}
    
    
    // re-creates the view's drawn traces for hit detection
    private synchronized void createViewBitmap() {
            // The snapshot is refreshed at most once per 500 ms. A touch 300 ms after the last
            // redraw is tested against the older image, and a view of zero width or height never
            // gets one.
            long now = new Date().getTime();
            //if 500ms elapsed since last creation and this view's layout has width and height
            if ((now - mBitmapLastCreated > 500) && (getWidth() > 0) && (getHeight() > 0)) {
                    //recreate bitmap if none was created previously OR if its size changed
                    if (mImage == null ||
                                (mImage.getWidth() != this.getWidth()) || 
                                (mImage.getHeight() != this.getHeight())) {
                        //dispose of previous bitmap
                        if (mImage != null ) {
                            // A new bitmap is allocated only on the first use or on a size change;
                            // otherwise the same bitmap and canvas are redrawn.
                            mImage.recycle();
                        }
                        try {
                            mImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                            mCanvas = new Canvas(mImage);
                        }
                        catch (OutOfMemoryError e) {
                            //bitmap creation failed - OOM
                            mImage = null;
                        }
                    }
                    //draw content of this view onto the bitmap through mCanvas
                    if ( mImage != null ) {
                             // The timestamp advances only after a successful draw, so after an
                             // out-of-memory failure the next call retries at once.
                             this.draw(mCanvas);
                             //This is the last time the Bitmap was created
                             mBitmapLastCreated = now;
                    }
            }
    }
   
    /**
     * Frees the hit-test bitmap; the next createViewBitmap allocates a new one if needed.
     */
    synchronized void cleanUp() {
            if (mImage != null) {
                    mImage.recycle();
                    mImage = null;
                    mCanvas = null;
            }
    }
    
    
    @Override
    public void addView(final View view, ViewGroup.LayoutParams layoutParams) {
        // Only the web view is made transparent here; the add itself is posted to the main looper,
        // and the given layout params are replaced with MATCH_PARENT on both axes.
        MraidBridge.MraidWebView webView = findWebView(view);
        if (webView != null) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            mLogger.debug("Making wv transparent");
        }
        
        new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				TransparentAdView.super.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
        });

    }
    
    @Override
    protected void onAttachedToWindow() {
        mLogger.debug("onAttachedToWindow");
        super.onAttachedToWindow();
        synchronized(this) {
            mAttached++;
        }
		// Only non-transparent ads pause the listener on attach, while detach below resumes it for
		// both kinds.
		if (!mIsTransparent) {
			mTransparentAdViewListener.softPause();
		}
		mTransparentAdViewListener.floaterAdShown(position, mIsTransparent);
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        mLogger.debug("onDetachedFromWindow");
    	super.onDetachedFromWindow();
        synchronized(this) {
            mAttached--;
        }
   		mTransparentAdViewListener.softResume();
		mTransparentAdViewListener.floaterAdHidden(mIsTransparent);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	mLogger.debug("onWindowFocusChanged = " + hasFocus);
    	super.onWindowFocusChanged(hasFocus);
    }

    public boolean isActive()
    {
        synchronized(this) {
            return mAttached == 1;
        }
    }

	@Override
    protected void loadCustomEvent(String customEventClassName, Map<String, String> serverExtras) {
        mLogger.debug("loadCustomEvent");
        mLogger.debug("customEventClassName = " + customEventClassName);
        mLogger.debug("serverExtras = " + serverExtras);
        
		// The positions are set before isFloater is asked, so the decision uses this ad's HTML.
		// Without an HTML body, the earlier positions and transparency stay in effect.
		mTransparentAdViewListener.resetBannerLoadCheck();
        String html = serverExtras.get("Html-Response-Body");
        if (null != html) {
	        setPositions(html);
			mIsTransparent = mTransparentAdViewListener.isFloater(mPositions);
        }
		super.loadCustomEvent(customEventClassName, serverExtras);
    }

	/**
	 * Searches the whole activity content for an MRAID web view to close.
	 */
	public void close() {
		Activity a = (Activity)getContext();
		View content = a.findViewById(android.R.id.content);
		close(content);
	}
		
	@Override
    public void close(View v) {
        mLogger.debug("close, v  = " + v);
		MraidBridge.MraidWebView wv = findWebView(v);
        mLogger.debug("close, wv = " + wv);
		if (wv != null) {
			// Closing is asked of the ad's MRAID script; nothing happens when no web view is
			// found.
			wv.loadUrl( "javascript:mraid.close()" );
		}
	}

	/**
	 * Depth-first search that visits children from last to first, so the most recently added
	 * matching web view is returned.
	 */
	private static MraidBridge.MraidWebView findWebView(View v) {
		MraidBridge.MraidWebView wv = null;
		if (v instanceof MraidBridge.MraidWebView) {
			wv = (MraidBridge.MraidWebView) v;
		}
		else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int n = vg.getChildCount();
			for (int i = n - 1; i >= 0; --i) {
				wv = findWebView(vg.getChildAt(i));
				if (wv != null) break;
			}
		}
		return wv;
	}
	
	private void moveToDlg(ViewGroup root, View v) {
		root.removeView(v);
        // A transparent ad gets a new dialog and shows it. A non-transparent ad goes into the
        // dialog that showAd already created and showed.
        if (mIsTransparent) {
        	mFloaterDialog = new FloaterDialog(getContext(), theme, this);
        }
		mFloaterDialog.addView(v);
        if (mIsTransparent) {
        	mFloaterDialog.show();
        }
	}
	
	@Override
	public void removeDialogReference() {
	    // Lets hideAd fall back to close() once the dialog has gone away.
	    mFloaterDialog = null;
	}
	
	/**
	 * Transparent ads are added straight onto the content root, and non-transparent ones into a
	 * new FloaterDialog, which triggers onAttachedToWindow either way.
	 */
	public void showAd(String position) {
	    this.position = position;
	    if (mIsTransparent) {
	        Activity a = (Activity)getContext();
	        View content = a.findViewById(android.R.id.content);
	        ((ViewGroup)content).addView(this);
	    } else {
	        mFloaterDialog = new FloaterDialog(getContext(), theme, this);
	        mFloaterDialog.addView(this);
	        mFloaterDialog.show();
	    }
	}
	
	/**
	 * With a live dialog, closing goes through the dialog's callback path; otherwise the web view
	 * is located under the content root.
	 */
	public void hideAd() {
	    if (mFloaterDialog == null) {
	        close();    
	    } else {
	        mFloaterDialog.close();
	    }
	}
		
	public void removeAd() {
	    ViewParent parent = getParent();
	    if (null != parent) {
	        ((ViewGroup)parent).removeView(this);
	    }
	    // Runs even when the view has no parent, so the bitmap is always freed.
	    cleanUp();
	}
	
	public void mark13Plus(boolean is13Plus) {
	    this.is13Plus = is13Plus;
	}
	
    public boolean is13Plus() {
        return is13Plus;
    }
	
    /**
     * Extracts positions from html response.
     * 
     * @param html response to extract positions from
     */
    private synchronized void setPositions(String html) {
        // Matches "o7_ad_pos" followed by one or more letters, digits or underscores; duplicates
        // collapse in the set.
        Pattern pattern = Pattern.compile("(o7_ad_pos[a-zA-Z0-9_]+)");
        Matcher matcher = pattern.matcher(html);
        mPositions.clear();
        while (matcher.find()) {
            mPositions.add(matcher.group(1));
        }
        // An ad that stands both on floater and non-floater positions is not shown.
        int nbrOfFloaterPositionsInRequested = 0;
        int nbrOfNoFloatingPositionsInRequested = 0;
        Iterator<String> iter = mPositions.iterator();
        while (iter.hasNext()) {
            Set<String> positionSet = new HashSet<String>();
            // Each position is checked on its own as a one-element set. Example: floater
            // o7_ad_pos_a and non-floater o7_ad_pos_b give counts 1 and 1, so the set is emptied.
            positionSet.add(iter.next());
            if (mTransparentAdViewListener.isFloater(positionSet)) {
                nbrOfFloaterPositionsInRequested++;
            } else {
                nbrOfNoFloatingPositionsInRequested++;
            }
        }
        if (nbrOfFloaterPositionsInRequested > 0 && nbrOfNoFloatingPositionsInRequested > 0) {
            // Requested floater ad that intersects with other non-floater positions.
            mPositions.clear();
        }
        
        mLogger.debug("mPositions = " + mPositions);
    }
    
    /**
     * The listener decides the match against the current positions; true is logged as a refusal to
     * show.
     */
    public boolean isPositionInKeywords(String position) {
        if (mTransparentAdViewListener.positionInKeywords(position, mPositions)) {
            mLogger.debug("Won't show, requested position: " + position + ", available mPositions: " + mPositions);
            return true;
        }
        return false;
    }
    
    
    @Override
    public void setKeywords(String keywords) {
        super.setKeywords(keywords);
    }
    
    @Override
    public void loadAd() {
        super.loadAd();
    }
    
    @Override
    public void setAdUnitId(String adUnitId) {
        super.setAdUnitId(adUnitId);
    }
	
    /**
     * Only dialogs created after this call use the new theme; 0 selects the dialog's default
     * full-screen style.
     */
    public void setTheme(int theme) {
        this.theme = theme;
    }
    
    public boolean isTransparent() {
        return mIsTransparent;
    }
    
    public Set<String> getPositions() {
        return mPositions;
    }
    
    public void setRootListener(final Activity activity) {
		// Replaces any hierarchy listener already set on the content root; clearRootListener
		// removes it again.
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		root.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				Logger.debug("+ " + parent + " > " + child);
				// A CloseableLayout that is added to the root is pulled out and put into a
				// FloaterDialog.
				if (child instanceof CloseableLayout) {
					moveToDlg((ViewGroup)parent, child);
				}				    			
			}
			public void onChildViewRemoved(View parent, View child) {
				Logger.debug("- " + parent + " > " + child);
			}
		});
    }
	
	public void clearRootListener(Activity activity) {
	    ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
	    root.setOnHierarchyChangeListener(null);		
	}
	
	public String getProviderKeywords(boolean is13Plus) {
		Map<String,String> keywordParams = MoPubAdProvider.getKeywordParams(is13Plus);
		String keywords = MoPubAdProvider.stringifyKeywordParams(keywordParams);
		return keywords;
	}
	
	public String getProviderUnitID(boolean is13Plus) {
	    // Test mode wins over the age flag and always returns the test unit id.
	    if (O7Ads.isTestMode()) {
	        return FloaterPlacements.testPremInterstitialUnitID;
	    }
	    return is13Plus ? FloaterPlacements.premInterstitialUnitID13Plus : FloaterPlacements.premInterstitialUnitID;
	}

	@Override
	public void onBannerLoaded(MoPubView bannerView) {
		mTransparentAdViewListener.onBannerLoaded();
	}

	@Override
	public void onBannerFailed(MoPubView bannerView, MoPubErrorCode errorCode) {
		// Only NO_FILL is kept as its own status; every other MoPub error becomes OTHER.
		mTransparentAdViewListener.onBannerFailed(errorCode == MoPubErrorCode.NO_FILL ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
	}

	@Override
	public void onBannerClicked(MoPubView bannerView) {
		mTransparentAdViewListener.onBannerClicked();
	}

	@Override
	public void onBannerExpanded(MoPubView bannerView) {
		mTransparentAdViewListener.onBannerExpanded();
	}

	@Override
	public void onBannerCollapsed(MoPubView bannerView) {
		// The collapse callback also passes the banner's activity to the listener.
		mTransparentAdViewListener.onBannerCollapsed(bannerView.getActivity());
	}
	
}
