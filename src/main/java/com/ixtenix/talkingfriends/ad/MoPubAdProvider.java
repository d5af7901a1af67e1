/*
 * Wraps a MoPubView banner as a blocking ad provider: MoPub reports loads through listener
 * callbacks, and this class turns those into a yes or no answer for each request. setup builds the
 * view on the UI thread and waits on a lock condition until it exists. requestFreshAd sets the
 * unit ID and keywords, posts loadAd to the UI thread and waits, with a timeout, for
 * onBannerLoaded or onBannerFailed to signal that same condition. The lastAdReceived and
 * lastAdDelivered timestamps show whether a loaded banner has not been reported yet. setup must
 * run before requestFreshAd, which uses adView without a null check.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.utils.O7AdInfo;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.AgeGenderCheckHelper;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MoPubAdProvider extends AdProviderBase<MoPubAdProvider.GridParams> implements MoPubView.BannerAdListener {
	
	/**
	 * When placement is non-null, getId uses it in place of the default unit IDs; getParams turns
	 * a null placement into the text "placement=null".
	 */
	public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
		public String placement;

		protected String getParams() {
			return "placement=" + placement;            
		}        
	}
	
	private static final String TAG = "MopubAdProvider";
	
	private MoPubView adView;
	/**
	 * Shared by setup and requestFreshAd, which wait on the condition, and by the UI runnable and
	 * banner callbacks, which signal it.
	 */
	private ReentrantLock adReceivedLock;
	private Condition adReceivedCond;
	private boolean isTwitter;
	
	private String installedApps;

	/**
	 * Millisecond timestamps; when they differ, a banner has arrived that requestFreshAd has not
	 * yet reported as delivered.
	 */
	private long lastAdDelivered;
	private long lastAdReceived;
	
	/**
	 * Set on expand so that onBannerCollapsed only undoes work that onBannerExpanded really did.
	 */
	private boolean isExpanded;
	
	/**
	 * Always returns true; it is added to the callback's back-press listeners only while the
	 * banner is expanded.
	 */
	private BaseAdManager.OnBackPressedListener bpl = new BaseAdManager.OnBackPressedListener() {
	    @Override
	    public boolean onBackPressed() {
	        return true;
	    }
	};
	
	/**
	 * Static, so every instance shares it, keyed by ad unit ID; each access synchronizes on the
	 * map itself.
	 */
	private static Map<String, Long> lastLoadTimes = new HashMap<String, Long>();
	
	public MoPubAdProvider(AdManager adManager, int index) {
		this(adManager, index, false);
	}
	
    public MoPubAdProvider(AdManager adManager, int index, boolean isTwitter) {
    	super(adManager, index);
    	name = (isTwitter ? "mopub-twitter" : "mopub");
    	
    	adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();
		this.isTwitter = isTwitter;
		// If reading the stored "gridData" fails, installedApps stays null.
		try {
			String saved = Util.retrieveData(adManager.getActivity(), "gridData");
			installedApps = Util.getIas(adManager.getActivity(), saved);
		} catch (IOException e) {}
    }

	@Override
	public void setup() {
		// A second call skips view creation and only runs the base setup.
		if (adView != null) {
			super.setup();
			return;
		}
		
		if (getId(false) == null) {
			throw new MissingAdProviderIdException(this);
		}
				
		if (isTwitter && !AdManager.canUseOver13AdPositions()) {
			throw new AgeGateNotPassedException(this);
		}

        // The lock is taken before posting the runnable, so its signal cannot fire before await:
        // the runnable's lock() blocks until await releases the lock.
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                	adView = new MoPubView(adManager.getActivity());
                	adView.setBannerAdListener(MoPubAdProvider.this);
                	adView.setTesting(adManager.runAdsInTestMode());
                	// With autorefresh off, a new banner loads only when requestFreshAd calls
                	// loadAd.
                	adView.setAutorefreshEnabled(false);
			    	RelativeLayout topLevel = createTopLevel(adView);
	                topLevel.addView(adView);
	                setupLayout(topLevel);
                	
                    adReceivedLock.lock();
                    try {
                        adReceivedCond.signal();
                    } finally {
                        adReceivedLock.unlock();
                    }
                }
            });
            adReceivedCond.await();
        } catch (InterruptedException e) {
        } finally {
            adReceivedLock.unlock();
        }
	}
	
	/**
	 * Adds per-instance keys to the shared set; for example, index 1 gives o7mopubfirst "1" and
	 * any other index gives "0".
	 */
	private String getKeywords() {
		Map<String, String> keywords = getKeywordParams(isTwitter);
		keywords.put("o7mopubfirst", index == 1 ? "1" : "0");
		keywords.put("o7seqcount", ""+adManager.getNCycle());
		keywords.put("o7w", "" + adManager.getAdWidthLP());
		keywords.put("o7h", ""+ adManager.getAdHeightLP());
		return stringifyKeywordParams(keywords);		
	}
	
	/**
	 * Each comma-separated entry of the installed-app string becomes a key with the value "1".
	 * o7uid is the ad-info ID, or the unique user ID when that ID is null or the lookup throws. It
	 * is left out when canUse is false.
	 */
	public static Map<String, String> getKeywordParams(boolean isTwitter) {
		Map<String, String> values = new HashMap<String, String>();
		
		Activity activity = AdManager.getAdManagerCallback().getActivity();
		AdManager adManager = AdManager.getAdManagerCallback().getAdManager();
		
		try {
			String saved = Util.retrieveData(activity, "gridData");
			String installedApps = Util.getIas(activity, saved);
			if (installedApps != null) {
				String[] arr = installedApps.split(",");
				for (String s : arr) {
					values.put(s, "1");
				}
			}
		} catch (IOException e) {}

		values.put("o7v", FunNetworks.getVersion());
		values.put("o7lc", Locale.getDefault().getLanguage());
		values.put("o7wifi", "" + Util.isWifi(activity));
		values.put("o7appid", "" + activity.getPackageName());
		try {
            com.ixtenix.ads.utils.O7AdInfo o7AdInfo = O7Ads.getO7AdInfo();
            if (o7AdInfo.canUse) {
                if (o7AdInfo.ID != null) {
                    values.put("o7uid", "" + o7AdInfo.ID);
                } else {
                    values.put("o7uid", "" + Util.getUniqueUserID(activity));
                }
            }
        } catch (Exception e) {
            values.put("o7uid", "" + Util.getUniqueUserID(activity));
        }
		
		boolean isAge13 = false;
		boolean isGender = false;
		
		// Age and gender keys are added only for the isTwitter variant, and only when over-13
		// positions are allowed.
		if (isTwitter) {
			
			if (AdManager.canUseOver13AdPositions()) {
				isAge13 = AgeGenderCheckHelper.canPassAge(activity);
				isGender = AgeGenderCheckHelper.canPassGender(activity);
			}
		}
		
		if (isAge13) {
            int yearOfBirth = adManager.getAgeGateYearOfBirth();
            
            if (yearOfBirth > 0) {
                Calendar calendar = Calendar.getInstance();
                // Computed from years alone, so before this year's birthday the value is one above
                // the real age.
                int age = calendar.get(Calendar.YEAR) - yearOfBirth;
        		values.put("m_age", ""+age);
            }
		}
		
		if (isGender) {
            int gender = AdManager.getAgeGateUserGender(activity);
            // Only codes 1 and 2 add m_gender; any other value leaves the key out.
            if (gender == 1) {
                values.put("m_gender", "m");    
            }
            if (gender == 2) {
                values.put("m_gender", "f");
            }
		}

        return values;
	}
	
	/**
	 * Puts a comma before every entry except the first, so {a=1, b=2} becomes "a:1,b:2". Order
	 * follows the map's iteration order.
	 */
	public static String stringifyKeywordParams(Map<String, String> values) {
    	StringBuilder sb = new StringBuilder();
    	
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (sb.length() != 0) {
				sb.append(",");
			}
			sb.append(entry.getKey()).append(":").append(entry.getValue());
    	}
    	
		return sb.toString();
	}
	
	/**
	 * Precedence is the test ID, then the placement, then the isTwitter unit, then the default
	 * banner unit.
	 */
	private String getId(boolean test) {
		if (test) {
			return AdParams.MoPub.testBannerUnitID;
		}
		if (getGridParams().placement != null) {
			return getGridParams().placement;
		}
		if (isTwitter) {
			return AdParams.MoPub.twitterBannerUnitID;
		}
		return AdParams.MoPub.bannerUnitID;
	}

    @Override
    public boolean requestFreshAd() {
    	
    	// an ad received earlier and not yet delivered is handed out first
    	if (lastAdDelivered != lastAdReceived) {
    		// Marks the pending banner as delivered so the same load is not reported twice.
    		lastAdDelivered = lastAdReceived;
			return true;
    	}
    	
		adView.setAdUnitId(getId(adManager.runAdsInTestMode()));

        O7AdInfo adInfo = AdManager.getAdInfo(AdManager.getAdManagerCallback().getActivity());
		// Returns false before any load and leaves failReason as it was.
		if (isTwitter && adInfo.isLAT) {
			Logger.debug(TAG, "requestFreshAd(), can't use 13plus because Limited Ad Tracking is checked");
			return false;
		}
		
		adView.setKeywords(getKeywords());
		
		// Locked before posting loadAd, so a callback that fires quickly blocks until await
		// releases the lock and cannot signal too early.
		adReceivedLock.lock();
        try {
	        adManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView.loadAd();
                }
            });
            // true means a callback signalled. After a load the timestamps differ, so the
            // recursive call takes its first branch and returns true. After a failure they stay
            // equal and the method returns false, with failReason set by onBannerFailed.
            if (adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
            	if (lastAdDelivered != lastAdReceived) {
            		return requestFreshAd();
            	}
            } else {
    	    	failReason = "fail-timeout";
            }
        } catch (InterruptedException e) {
        } catch (Exception e) {
	    	failReason = "fail-other";
        } finally {
    	    adReceivedLock.unlock();
        }
    	return false;
	}
    
    @Override
    protected synchronized View getAdView() {
    	// Returns the top-level layout that setup created around adView.
    	return (View) adView.getParent();
    }

	@Override
	public void onBannerLoaded(MoPubView banner) {
		Logger.debug(TAG, "OnBannerLoaded");
		adReceivedLock.lock();
		try {
			lastAdReceived = System.currentTimeMillis();
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
		Logger.debug(TAG, "OnBannerFailed = " + errorCode);
		// NO_FILL is the only error code reported as "fail-nofill"; every other code becomes
		// "fail-other".
		if (errorCode != MoPubErrorCode.NO_FILL) {
           	failReason = "fail-other";
		} else {
        	failReason = "fail-nofill";
		}
    	adReceivedLock.lock();
        try {
        	adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}
	
	@Override
	public void onBannerClicked(MoPubView banner) {
		adClicked();
	};

	@Override
	public void onBannerExpanded(MoPubView banner) {
		Logger.debug(TAG, "onBannerExpanded");
		// incMenuDisabled and softPause are undone by decMenuDisabled and softResume in
		// onBannerCollapsed.
		adManager.incMenuDisabled();
		adManager.softPause();
		adManager.bannerExpanded();
	    // The installed listener forwards to bpl, so back presses get true while expanded.
	    AdManager.getAdManagerCallback().setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
			@Override
			public boolean onBackPressed() {
				return bpl.onBackPressed();
			}
		});
		AdManager.getAdManagerCallback().addOnBackPressedListener(bpl);
		isExpanded = true;
	}

	@Override
	public void onBannerCollapsed(MoPubView banner) {
        // A collapse with no earlier expand returns here, so the menu-disabled count and pause
        // state are not undone twice.
        if (!isExpanded) {
            return;
        }
		Logger.debug(TAG, "onBannerCollapsed");
	    AdManager.getAdManagerCallback().setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
			@Override
			public boolean onBackPressed() {
				return false;
			}
		});
		AdManager.getAdManagerCallback().removeOnBackPressedListener(bpl);
		adManager.bannerCollapsed();
		isExpanded = false;
		adManager.decMenuDisabled();
		adManager.softResume();
	}
	
	@Override
	public String getName() {
		return getName(index);
	}
	
	@Override
    public String getName(int index) {
        // The isTwitter variant always gets "-twitter", whatever the index; otherwise index 1 adds
        // "-rtb" and other indexes add nothing.
        return super.getName() + (isTwitter ? "-twitter" : index == 1 ? "-rtb" : "");
	}
	
	@Override
	protected void setLastLoadTime() {
		// Keyed by the view's current unit ID, so instances using the same unit ID share one load
		// time.
		String id = adView.getAdUnitId();
		synchronized (lastLoadTimes) {
			lastLoadTimes.put(id, System.currentTimeMillis());
		}
	}
	
	@Override
	protected void resetLastLoadTime() {
		String id = adView.getAdUnitId();
		synchronized (lastLoadTimes) {
			// Stores 0, which getLastLoadTime also returns when there is no entry.
			lastLoadTimes.put(id, 0L);
		}
	}
	
	@Override
	public long getLastLoadTime() {
		// Before setup, or before any unit ID is set, there is no key to look up, so the result is
		// 0.
		if (adView == null) {
			return 0;
		}
		String id = adView.getAdUnitId();
		if (id == null) {
			return 0;
		}
		synchronized (lastLoadTimes) {
			Long l = lastLoadTimes.get(id);
			return (l == null ? 0 : l);
		}
	}
	
	@Override
	public int getFingerPrint() {
		if (isTwitter) {
			// The isTwitter variant returns a fixed value in place of the base fingerprint.
			return 29;
		}
		return super.getFingerPrint();
	}
	
	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}
}
