/*
 * Runs the publisher side on a worker queue. It loads and saves configuration and pending-install
 * state, and refreshes configuration with the set of advertiser apps found on the device. It
 * starts app offers by resolving and opening click URLs, claims rewards from URIs, shared
 * preferences, rewarding clicks and the server, and queues tracking events. Most public methods
 * wrap their work in a Runnable posted to the inherited executor, so the pending-install set,
 * installedAdvertiserIds and the cancel flag are mostly touched from that queue. init builds the
 * state store and metrics helper and start builds the backend communication, so methods that use
 * those objects need the matching call to have run first. Claimed reward signatures are kept in a
 * preference file so the same claim payload pays only once.
 */
package com.cybeto.sdk.publisher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.AbstractConfiguration.RewardStrategy;
import com.cybeto.sdk.common.AbstractWorker;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.ClaimRewardNotInstalledException;
import com.cybeto.sdk.common.ClaimRewardStrategyMismatchException;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.Reward.IconUrlSize;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.assets.AssetsManager;
import com.cybeto.sdk.common.event.TrackingEvent;
import com.cybeto.sdk.common.event.TrackingEventHelper;
import com.cybeto.sdk.common.task.HandlerTaskFeedbackWrapper;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Triplet;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields;
import com.cybeto.sdk.publisher.PublisherConfiguration.Advertiser;
import com.cybeto.sdk.publisher.appoffer.AppOfferImpl;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.PromoAppOffer;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds per-session offer state to the inherited executor, context, tracking helper and
 * configuration hooks: the set of installed advertisers last sent to the backend, the ids waiting
 * for install, and the start runnable that can be cancelled.
 */
final class PublisherWorker extends AbstractWorker<PublisherConfiguration> {
	/**
	 * Preference file that maps a claim signature to that claim's timestamp as a Long.
	 * postClaimReward and postClaimAllRewards read all of it to reject replays, and
	 * postDelayedClaimAllRewards prunes entries older than ten refresh intervals.
	 */
	private static final String PREF_CLAIMED_REWARDS = "claimedRewards";

	private static final String THREAD_NAME = "PublisherWorker";

	/**
	 * Gender and birth year info.
	 */
	public static final String PREF_AGE_GATE = "bee7AgeGate";
	/**
	 * Keys inside PREF_AGE_GATE, read only by fetchConfig. Birth year and gender are sent only
	 * when the hasPassed key is stored as true.
	 */
	public static final String PREF_AGE_GATE_KEY = "hasPassed";
	public static final String PREF_AGE_GATE_GENDER_KEY = "gender";
	public static final String PREF_AGE_GATE_YEAR_KEY = "birthYear";

	/**
	 * Publisher state store.
	 */
	private PublisherStateStore stateStore;

	/**
	 * Communication.
	 */
	private PublisherBackendCommunication backendCommunication;

	/**
	 * Installed advertisers.
	 */
	private Set<String> installedAdvertiserIds;

	/**
	 * Pending install advertisers.
	 */
	private final Set<String> pendingInstallAdvertiserIds = new HashSet<String>();

	/**
	 * Start app offer runnable.
	 */
	private Runnable startAppOfferRunnable;

	/**
	 * Start app offer runnable stopper.
	 */
	private boolean stopAppOfferRunnable = false;

	/**
	 * Holds LAST_EVENT_TS, the wall-clock milliseconds of the last GMS failure report that was
	 * sent successfully; reportGMSFailure compares against it to throttle reports.
	 */
	private static final String PREF_GMS_EVENT = "bee7gmsevent";

	/**
	 * Test-variant preference, read by fetchConfig only when the variantId key exists, and sent to
	 * the backend with the configuration request.
	 */
	public static final String PREF_TEST_VAR = "bee7TestVar";
	public static final String PREF_TEST_VAR_KEY = "variantId";
	/**
	 * The stored offer-type value must be the exact name of an AppOffersType constant, because
	 * fetchConfig converts it with valueOf, which throws IllegalArgumentException for any other
	 * string and so fails the whole fetch.
	 */
	public static final String PREF_OFFERS_TYPE = "bee7OffersType";
	public static final String PREF_OFFERS_TYPE_KEY = "offerType";

	/**
	 * State tracking preferences.
	 */
	public static final String PREF_SESSION_TRACKING_CONF = "bee7StateTrackingConf";

	/**
	 * App metrics helper.
	 */
	private AppMetricsHelper appMetricsHelper;

	/**
	 * Creates the database from the context and API key, wraps it in the state store, registers
	 * both with the base worker and builds the metrics helper before passing THREAD_NAME to
	 * super.init. Later posted tasks dereference stateStore and appMetricsHelper, so init has to
	 * run before them.
	 */
	public void init() {
		Logger.debug(TAG, "Init...");

		//create and set db
		PublisherDatabase db = new PublisherDatabase(getContext(), getApiKey());
		stateStore = new PublisherStateStore(db);
		this.setDatabase(db);
		this.setStateStore(stateStore);

		//create and set helper
		appMetricsHelper = new AppMetricsHelper(getContext(), false);

		//allow worker init
		super.init(THREAD_NAME);
	}

	@Override
	public void start() {
		Logger.debug(TAG, "Starting...");

		// Reads the advertising id, opt-out flag, test vendor id, platform and proxy setting once,
		// at this point. Later changes to those values do not reach this communication object
		// unless start runs again.
		this.backendCommunication = new PublisherBackendCommunication(getContext(), getApiKey(), getAdvertisingId(), USER_AGENT, isAdvertisingOptOut());
		this.backendCommunication.setTestVendorId(getTestVendorId());
		this.backendCommunication.setPlatform(platform);
		this.backendCommunication.setProxyEnabled(isProxyEnabled());
		this.setBackendCommunication(this.backendCommunication);

		// The communication object is registered with the base worker before super.start runs, so
		// it is already in place during the base start.
		super.start();

		//set context specifics
		this.trackingEventHelper.setPublisherId(getContext().getPackageName());

		Logger.debug(TAG, "Started");
	}

	/**
	 * Loads the saved configuration, pending-install ids and promo configuration on the executor
	 * and reports them as a Triplet. The first load, made before PromoHelper has recorded that
	 * promo data was requested, waits 2500 ms; later loads wait 1 ms, because the runnable sets
	 * that mark as soon as it runs.
	 */
	public void postLoadState(final TaskFeedback<Triplet<PublisherConfiguration, Set<String>, PromoConfiguration>> feedback) {
		final HandlerTaskFeedbackWrapper<Triplet<PublisherConfiguration, Set<String>, PromoConfiguration>> feedbackWrapper = new HandlerTaskFeedbackWrapper<Triplet<PublisherConfiguration, Set<String>, PromoConfiguration>>(feedback);
		int delay;

		if (!PromoHelper.hasRequestedPromoData(getContext())) {
			delay = 2500 /*2.5s*/;
		} else {
			delay = 1;
		}

		this.executor.postDelayed(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Loading state...");
				// onStart goes through the wrapper inside the runnable, so the caller gets no
				// start signal until the delay has passed.
				feedbackWrapper.onStart();

				//time to request promo data
				PromoHelper.setRequestedPromoData(getContext());

				PublisherConfiguration conf;
				List<String> pendingInstallAppIds;

				//load state
				try {
					// A failure in either the config load or the pending-id load ends the task
					// with onError, before any tracking setting is changed.
					conf = loadConfig();
					pendingInstallAppIds = stateStore.loadPendingInstallAppIds();
				} catch (Exception e) {
					Logger.debug(TAG, e, "Error loading state");
					feedbackWrapper.onError(e);
					return;
				}

				//check if there was no config
				if (conf == null) {
					// No stored configuration is not an error: the caller receives null, and the
					// pending ids read above are not merged into the live set.
					feedbackWrapper.onFinish(null);
					return;
				}

				//try to load promo configuration
				PromoConfiguration promoConf = null;
				try {
					// A promo configuration that is missing or fails to parse is only logged, and
					// the Triplet then carries null in that slot.
					promoConf = new PromoConfiguration(stateStore.loadPromoConfiguration());
				} catch (Exception e) {
					Logger.debug(TAG, e, "Failed to load promo configuration");
				}

				//add pending ids
				if (pendingInstallAppIds != null) {
					// Merges instead of replacing, so an id added by an offer started before
					// loading finished is kept. The set drops duplicates.
					pendingInstallAdvertiserIds.addAll(pendingInstallAppIds);
				}

				//done loading
				Logger.debug(TAG, "Loaded state: config={0}, pendingInstallAdvertiserIds={1}", conf, pendingInstallAdvertiserIds);

				//set active tracking groups
				trackingEventHelper.setActiveGroupIds(conf.getActiveEventGroups());
				//set events enabled flag
				trackingEventHelper.setEventsEnabled(conf.isEventsEnabled());
				//set events interval in seconds
				trackingEventHelper.setEventsIntervalSeconds(conf.getEventsIntervalSeconds());
				//set events reporting id
				trackingEventHelper.setReportingId(conf.getReportingId());
				//set events batch size
				trackingEventHelper.setEventsBatchSize(conf.getEventsBatchSize());

				// Events are sent to the base URL from the stored config until a newer config is
				// applied through the same setter.
				backendCommunication.setEventBaseUrl(conf.getEventsBaseUrl());

				// The caller then gets a copy of the pending set, not the live set that offers and
				// fetches keep changing on the executor.
				appMetricsHelper.setConfig(conf.getAppMetricsConfig());
				//success
				feedbackWrapper.onFinish(new Triplet<PublisherConfiguration, Set<String>, PromoConfiguration>(
						conf, new HashSet<String>(pendingInstallAdvertiserIds), promoConf));
			}
		}, delay);
	}

	/**
	 * Persists only the raw JSON held by the configuration. Nothing is written when it is null,
	 * and an error is only logged, because this method takes no feedback to report to.
	 */
	public void postSaveState(final PublisherConfiguration conf) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Saving state...");

				//throws
				try {
					//save config
					if (conf.getConfigJOr() != null) {
						// getConfigJOr is called twice; the state store receives the JSON object
						// itself and serializes it.
						stateStore.saveConfiguration(conf.getConfigJOr());
					}
				} catch (Exception e) {
					Logger.debug(TAG, e, "Error saving state");
				}
			}
		});
	}

	/**
	 * Fetches new config.
	 *
	 * @param conf Current config.
	 * @exception Exception An exception.
	 */
	@Override
	protected PublisherConfiguration fetchNewConfig(PublisherConfiguration conf) throws Exception {
		//copy installed advertisers to config
		if (conf != null) {
			// Refreshes installedAdvertiserIds from the current config before the request, because
			// fetchConfig sends that set to the backend.
			this.checkAdvertisers(conf);
		}

		//fetch new config
		PublisherConfiguration newConf = super.fetchNewConfig(conf);

		//if publisher started, fetch again with new installed advertisers
	    if (newConf.isEnabled()) {
		    // A newly fetched, enabled config can list offers the old one did not. If
		    // checkAdvertisers finds any app installed or uninstalled that disagrees with it, the
		    // config is fetched once more with the corrected set, so at most two requests happen
		    // per call.
		    if (this.checkAdvertisers(newConf)) {
			    newConf = super.fetchNewConfig(newConf);
		    }
	    }

	    //clear pending install advertiser ids
		if (!this.pendingInstallAdvertiserIds.isEmpty()) {
			// Reaching this point means every fetch returned; an exception from either fetch skips
			// the clearing, so pending ids survive for the next attempt. Both the memory set and
			// the stored copy are emptied.
			this.pendingInstallAdvertiserIds.clear();
			this.stateStore.clearPendingInstallAppIds();
		}

		return newConf;
	}

	@Override
	protected JSONObject fetchConfig(PublisherConfiguration conf) throws Exception {
		// A null config sends timestamp 0, as a request with no known previous configuration.
		long configTimestamp = (conf == null ? 0 : conf.getConfigurationTimestamp());

		// The boxed types stay null when a preference is absent, so "not stored" reaches the
		// backend call as null, apart from false or 0.
		Boolean hasPassedAgeGate = null;
		Integer birthYear = null, gender = null;
		String testVarId = null;
		String bee7Countrycode = null;

		// Every read opens the preference file again through getSharedPreferences.
		if (getContext().getSharedPreferences(PREF_AGE_GATE, Context.MODE_PRIVATE).
				contains(PREF_AGE_GATE_KEY)) {
			hasPassedAgeGate = getContext().getSharedPreferences(PREF_AGE_GATE, Context.MODE_PRIVATE).
					getBoolean(PREF_AGE_GATE_KEY, false);
		}

		//collect inventory type
		Publisher.AppOffersType requestedInventoryType = null;
		if (getContext().getSharedPreferences(PREF_OFFERS_TYPE, Context.MODE_PRIVATE).contains(PREF_OFFERS_TYPE_KEY)) {
			// Present but unparseable names throw here and abort the fetch; the ANY default is
			// used only if the key disappears between the contains check and the read.
			requestedInventoryType = Publisher.AppOffersType.valueOf(
					getContext().getSharedPreferences(PREF_OFFERS_TYPE, Context.MODE_PRIVATE).getString(PREF_OFFERS_TYPE_KEY, Publisher.AppOffersType.ANY.toString()));
		}

		// Birth year and gender are collected only when the gate flag is stored and true. A
		// missing key or a stored false leaves both null.
		if (hasPassedAgeGate != null && hasPassedAgeGate) {
			if (getContext().getSharedPreferences(PREF_AGE_GATE, Context.MODE_PRIVATE).contains(PREF_AGE_GATE_YEAR_KEY)) {
				// The default 0 never applies because contains was checked first. The new Integer
				// box is passed on as the nullable birthYear.
				birthYear = new Integer(getContext().getSharedPreferences(PREF_AGE_GATE, Context.MODE_PRIVATE).getInt(PREF_AGE_GATE_YEAR_KEY, 0));
			}

			if (getContext().getSharedPreferences(PREF_AGE_GATE, Context.MODE_PRIVATE).contains(PREF_AGE_GATE_GENDER_KEY)) {
				gender = getContext().getSharedPreferences(PREF_AGE_GATE, Context.MODE_PRIVATE).getInt(PREF_AGE_GATE_GENDER_KEY, 0);
			}
		}

		// The empty-string default applies only if the value is not a string, since the key is
		// known to exist.
		if (getContext().getSharedPreferences(PREF_TEST_VAR, Context.MODE_PRIVATE).contains(PREF_TEST_VAR_KEY)) {
			testVarId = getContext().getSharedPreferences(PREF_TEST_VAR, Context.MODE_PRIVATE).getString(PREF_TEST_VAR_KEY, "");
		}

		// The store identifier is read on each request, so a change takes effect on the next
		// fetch.
		bee7Countrycode = Utils.getStoreId(getContext());

		// Sends the installed set built by the last checkAdvertisers run. Before any run the field
		// is still null and null is passed.
		return this.backendCommunication.fetchConfig(this.installedAdvertiserIds, configTimestamp, false,
				hasPassedAgeGate, birthYear, testVarId, requestedInventoryType, bee7Countrycode, gender);
	}

	@Override
	protected PublisherConfiguration createConfig(JSONObject json, long timestamp) throws Exception {
		// The context is passed in with the JSON and timestamp, and any parse exception propagates
		// to the caller of createConfig.
		return new PublisherConfiguration(getContext(), json, timestamp);
	}

	/**
	 * Runs checkAdvertisers on the executor and reports whether the device disagrees with the
	 * config, paired with a copy of the pending ids. It does not refetch; the caller decides what
	 * to do with the mismatch flag.
	 */
	public void postCheckAdvertisers(final PublisherConfiguration config, final TaskFeedback<Pair<Boolean, Set<String>>> feedback) {
		final HandlerTaskFeedbackWrapper<Pair<Boolean, Set<String>>> feedbackWrapper = new HandlerTaskFeedbackWrapper<Pair<Boolean, Set<String>>>(feedback);
		executor.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Checking advertisers...");
				feedbackWrapper.onStart();

				//check if advertisers mismatch config
				boolean foundMismatch;
				try {
					foundMismatch = checkAdvertisers(config);
				} catch (Exception e) {
					Logger.debug(TAG, e, "Error checking advertisers");
					feedbackWrapper.onError(e);
					return;
				}

				//success
				Logger.debug(TAG, "Checked advertisers. Found mismatch? {0}", foundMismatch);
				// Copying the set keeps later executor changes out of the value handed to the
				// feedback.
				feedbackWrapper.onFinish(new Pair<Boolean, Set<String>>(foundMismatch, new HashSet<String>(pendingInstallAdvertiserIds)));
			}
		});
	}

	/**
	 * Updates advertisers from config.
	 *
	 * @param config The config.
	 * @return Whether advertisers mismatch config.
	 */
	protected boolean checkAdvertisers(final PublisherConfiguration config) {
		Logger.debug(TAG, "Updating advertisers from config: {0}...", config);

		//get all ad offers to be installed
		List<PublisherConfiguration.Advertiser> toBeInstalled = new ArrayList<PublisherConfiguration.Advertiser>(15);

		// Collects offers from every ad unit. An advertiser offered in two units appears twice in
		// the list, and the set built below absorbs the duplicate.
		for (String key : config.getAdUnitsConfig().keySet()) {
			List<PublisherConfiguration.Advertiser> offers = config.getAdUnitsConfig().get(key).getOffers();
			if (offers != null && !offers.isEmpty()) {
				toBeInstalled.addAll(offers);
			}
		}//for

		//get installed and expired advertisers from conf
		List<PublisherConfiguration.Advertiser> expiredAdvertisers = config.getExpiredAdvertisers();
		List<PublisherConfiguration.Advertiser> installedAdvertisers = config.getInstalledAdvertisers();

		//construct new set of installed advertisers
		Set<String> newInstalledAdvertiserIds = new HashSet<String>(toBeInstalled.size() + installedAdvertisers.size());
		// A mismatch means the config's view of installs is stale: an offered or expired app is
		// now present, or an app the config lists as installed is gone.
		boolean foundMismatch = false;

		//check for newly installed ad offers
		for (PublisherConfiguration.Advertiser advertiser : toBeInstalled) {
			//check if advertiser app has been installed
			if (Utils.isAppInstalled(getContext(), advertiser.getId()) && !newInstalledAdvertiserIds.contains(advertiser.getId())) {
				// The contains check keeps a duplicate offer from being added twice, but any
				// installed offered app sets the flag. For example, offers [a, a] with a installed
				// give the set {a} and mismatch true.
				newInstalledAdvertiserIds.add(advertiser.getId());
				foundMismatch = true;
			}
		}//for

		//check for uninstalled advertisers
		for (PublisherConfiguration.Advertiser advertiser : expiredAdvertisers) {
			//check if advertiser app has been installed
			if (Utils.isAppInstalled(getContext(), advertiser.getId())) {
				// An expired advertiser that is installed again counts as installed and also flags
				// a mismatch.
				newInstalledAdvertiserIds.add(advertiser.getId());
				foundMismatch = true;
			}
		}//for

		//check if installed advertisers got uninstalled
		for (PublisherConfiguration.Advertiser advertiser : installedAdvertisers) {
			//check if advertiser app has been uninstalled
			if (Utils.isAppInstalled(getContext(), advertiser.getId())) {
				// Apps that are still installed carry over without flagging.
				newInstalledAdvertiserIds.add(advertiser.getId());
			} else {
				// Only a removal flags. For example, installed list [b, c] with c removed yields
				// {b} and true.
				foundMismatch = true;
			}
		}//for

		//done checking
		Logger.debug(TAG, "Updated advertisers old={0} to new={1}. Found config mismatch? {2}", installedAdvertiserIds, newInstalledAdvertiserIds, foundMismatch);
		// The field is replaced as a whole, so an id from an earlier check that is now in none of
		// the three lists drops out.
		this.installedAdvertiserIds = newInstalledAdvertiserIds;

		return foundMismatch;
	}

	/**
	 * Opens an already installed promo app directly and finishes with false. Otherwise it
	 * schedules a runnable that records the click, opens the optional action URL, adds result
	 * parameters to the click URL, resolves it through the backend and finishes with true. The
	 * runnable is stored in startAppOfferRunnable so cancelAppOffer can remove it while it waits.
	 */
	public void postStartPromoOffer(final PromoAppOffer promoAppOffer,
	                                final AppOfferWithResult appOfferWithResult,
	                                final PublisherConfiguration config,
	                                final long timestamp,
	                                final TaskFeedback<Boolean> feedback) {
		Logger.debug(TAG, "Starting promo offer {0}...", promoAppOffer.getId());
		// Reset here so that a cancel left over from an earlier offer does not block this start.
		stopAppOfferRunnable = false;
		// onStart and the installed-app path use the raw feedback on the caller's thread; only the
		// scheduled work reports through the wrapper.
		feedback.onStart();

		//check if already installed
		if (Utils.isAppInstalled(getContext(), promoAppOffer.getId())) {
			// The openApp argument after the package id is an empty data string here, unlike the
			// customData string passed for configured advertisers.
			try {
				//if app installed, open and it
				Utils.openApp(getContext(), promoAppOffer.getId(), "");
				feedback.onFinish(false);
				return;
			} catch (ActivityNotFoundException e) {
				// A package that is present but has no launchable activity falls through to the
				// click flow instead of failing.
				Logger.debug(TAG, "Cannot open presumingly installed advertiser {0}", promoAppOffer.getId());
			}
		}

		// The wrapper is created only after the direct-open path, so it wraps the same feedback
		// that already received onStart.
		final HandlerTaskFeedbackWrapper<Boolean> feedbackWrapper = new HandlerTaskFeedbackWrapper<Boolean>(feedback);
		long postDelayed = 0;

		//try to obtain gw wait-time
		if (config.getAdUnitsConfig().containsKey("GAMEWALL_AD")) {
			// The cast expects the GAMEWALL_AD unit's config to be a GameWallConfiguration. A null
			// config keeps the delay at 0.
			GameWallConfiguration gameWallConf = (GameWallConfiguration) config.getAdUnitsConfig().get("GAMEWALL_AD").getConfig();
			if (gameWallConf != null) {
				// The delay is what is left of the game wall's redirect timeout since the click
				// timestamp. For example, a timeout of 3000 ms with 1200 ms already elapsed gives
				// 1800 ms.
				postDelayed = gameWallConf.getRedirectingTimeout() - (System.currentTimeMillis() - timestamp);

				// A negative remainder, or a disabled redirect tutorial, means the start runs with
				// no delay.
				if (postDelayed < 0 || !gameWallConf.isTutorialEnabledRedirecting()) {
					postDelayed = 0;
				}
			}

		}

		// The field keeps only the latest runnable, so cancelAppOffer can reach only the most
		// recently scheduled start.
		this.startAppOfferRunnable = (new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Starting server promo offer {0}...", promoAppOffer.getId());

				try {
					//mark native offer
					PromoHelper.markOfferClick(
							getContext(),
							promoAppOffer.getId(),
							promoAppOffer.getLocalizedName(),
							config.getExchangeRate());

					//signal to open action url
					boolean succeed = true;
					// With an action URL, succeed becomes false whether or not that URL opened, so
					// the resolved click URL below is not opened. The flag is also passed to
					// resolveDeepLink.
					if (Utils.hasText(promoAppOffer.getActionUrl())) {
						succeed = false;
						try {
							Utils.openUrl(getContext(), promoAppOffer.getActionUrl());
						} catch (Exception e) {
							Logger.debug(TAG, e, "Failed to open promo action url {0}", promoAppOffer.getActionUrl());
						}
					}

					//start with click url
					StringBuilder urlSb = new StringBuilder(promoAppOffer.getClickUrl());

					//add click parameters and results to url
					if (appOfferWithResult != null) {
						// Each result field is appended only when set. Enum fields are sent by
						// ordinal, so reordering those enums changes the values sent. The
						// parameters begin with '&' and are appended to the click URL as it
						// stands.
						if (appOfferWithResult.getClickOrigin() != null) {
							//add click origin
							urlSb.append("&cor=").append(appOfferWithResult.getClickOrigin().ordinal());
						}

						if (appOfferWithResult.isVideoOffered() != null) {
							//add has video
							urlSb.append("&cvo=").append(appOfferWithResult.isVideoOffered());
						}

						// The position pair is written as two parameters, first as lx and second
						// as ly.
						if (appOfferWithResult.getGameWallPosition() != null) {
							//add game-wall position
							urlSb.append("&lx=").append(appOfferWithResult.getGameWallPosition().first);
							urlSb.append("&ly=").append(appOfferWithResult.getGameWallPosition().second);
						}

						if (appOfferWithResult.getLayoutType() != null) {
							//add layout type
							urlSb.append("&lo=").append(appOfferWithResult.getLayoutType().ordinal());
						}

						if (appOfferWithResult.getUnitType() != null) {
							//add unit type
							urlSb.append("&lu=").append(appOfferWithResult.getUnitType().ordinal());
						}
					}

					//resolve action url
					String uri = backendCommunication.resolveDeepLink(urlSb.toString(), true, succeed);
					// The resolved URI is opened only when there was no action URL and the backend
					// returned text.
					if (succeed && Utils.hasText(uri)) {
						Utils.openUrl(getContext(), uri);
					}
				} catch (Exception e) {
					// Any failure, including a null click URL handed to the StringBuilder
					// constructor, ends with onError after logging.
					Logger.debug(TAG, e, "Error starting promo offer {0}", promoAppOffer.getId());
					feedbackWrapper.onError(e);
					return;
				}

				//done starting
				feedbackWrapper.onFinish(true);
			}
		});

		//post with delay
		executor.postDelayed(this.startAppOfferRunnable, postDelayed);
	}

	/**
	 * Checks the offer against the config unless an Advertiser is supplied, records a rewarding
	 * click for a supported strategy, and opens an installed advertiser app directly. Otherwise it
	 * schedules startAppOffer after the game-wall redirect delay. The feedback finishes with false
	 * when the app was opened directly, and with the pending-install result otherwise.
	 */
	public void postStartAppOffer(final String advertiserId,
								  final Advertiser advertiser,
	                              final AppOfferWithResult appOfferWithResult,
	                              final PublisherConfiguration config,
	                              final long timestamp,
	                              final String adUnitName,
	                              final TaskFeedback<Boolean> feedback) {
		Logger.debug(TAG, "Starting local app-offer {0}...", advertiserId);
		// Cleared before anything else, so only a cancel issued after this call can stop the
		// scheduled start.
		stopAppOfferRunnable = false;
		feedback.onStart();

		//parse and check if offer is accepted
		final PublisherConfiguration.Advertiser advertiserConf;
		try {
			// Without a supplied Advertiser, the id must not be disabled and must resolve through
			// getAdvertiserConfiguration. Either failure reports onError and nothing is scheduled.
			if (advertiser == null) {
				if (config.getDisabledAdvertisers().contains(advertiserId)) {
					throw new AppOfferStartException("App offer " + advertiserId + " not allowed");
				}

				//check if app-offer is active
				advertiserConf = getAdvertiserConfiguration(advertiserId, config);
				if (advertiserConf == null) {
					throw new AppOfferStartException("App offer " + advertiserId + " not active");
				}
			} else {
				advertiserConf = advertiser;
			}

			//rewarding click service
			if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC) &&
					advertiserConf.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
				//save key
				try {
					// Both the publisher config and the advertiser must support a strategy. The
					// service variant is checked first, and only one click record is saved per
					// start. prepareRewardingClickRewards later reads records by the same source,
					// and a storage failure is logged without stopping the offer.
					this.stateStore.saveRewardingClickApp(
							advertiserId,
							PublisherStateStore.RewardingClickSource.SVC);
				} catch (Exception e) {
					Logger.debug(TAG, e, "Failed to save rewarding click for {0}", advertiserId);
				}
				//common rewarding click claim
			} else if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK) &&
					advertiserConf.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK)) {
				try {
					this.stateStore.saveRewardingClickApp(
							advertiserId,
							PublisherStateStore.RewardingClickSource.COMMON);
				} catch (Exception e) {
					Logger.debug(TAG, e, "Failed to save rewarding click for {0}", advertiserId);
				}
			}
		} catch (AppOfferStartException e) {
			// Only validation failures reach this catch. Errors from saving the click record are
			// handled inside their own try blocks.
			Logger.debug(TAG, e, "Error starting local app-offer {0}", advertiserId);
			feedback.onError(e);
			return;
		}

		//check if already installed
		if (Utils.isAppInstalled(getContext(), advertiserId)) {
			try {

				// A start URI takes precedence over launching the package by id; either way the
				// advertiser's customData goes along.
				Uri finalUri = advertiserConf.getStartUri();
				if (finalUri == null) {
					Logger.debug(TAG, "Prepared advertiser start with package and data: {0}", advertiserConf.getCustomData());
					Utils.openApp(getContext(), advertiserId, "customData=" + advertiserConf.getCustomData());
				} else {

					// customData is joined with '?', treating the start URI as having no query of
					// its own.
					String uri = finalUri + "?customData=" + advertiserConf.getCustomData();
					Logger.debug(TAG, "Prepared advertiser start URL: {0}", uri);

					//if app installed, open and it
					try {
						// A failure to open the URL is only printed, and the flow still fires the
						// open event and finishes with false.
						Utils.openUrl(this.getContext(), uri);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				//fire event
				fireGwOpenEvent(advertiserId, adUnitName);

				// Apps opened directly never enter the pending-install set.
				feedback.onFinish(false);
				return;
			} catch (ActivityNotFoundException e) {
				// Only openApp can raise ActivityNotFoundException out of this block, because URL
				// errors are caught inside it. Reaching here falls through to the scheduled click
				// flow.
				Logger.debug(TAG, "Cannot open presumingly installed advertiser {0}", advertiserId);
			}
		}

		//obtain redirecting time tracking
		final HandlerTaskFeedbackWrapper<Boolean> feedbackWrapper = new HandlerTaskFeedbackWrapper<Boolean>(feedback);
		long postDelayed = 0;

		//try to obtain gw wait-time
		if (config.getAdUnitsConfig().containsKey("GAMEWALL_AD")) {
			GameWallConfiguration gameWallConf = (GameWallConfiguration) config.getAdUnitsConfig().get("GAMEWALL_AD").getConfig();
			if (gameWallConf != null) {
				// Applies the same remaining-delay rule as postStartPromoOffer, based on the click
				// timestamp passed in.
				postDelayed = gameWallConf.getRedirectingTimeout() - (System.currentTimeMillis() - timestamp);

				if (postDelayed < 0 || !gameWallConf.isTutorialEnabledRedirecting()) {
					postDelayed = 0;
				}
			}

		}

		// Replaces any earlier stored runnable, whether or not that one has run.
		startAppOfferRunnable = (new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Starting server app-offer {0}...", advertiserId);

				//start offer for real
				boolean pendingInstall;
				try {
					// Any failure is logged as a click-URL failure event, and events are sent at
					// once through postSendEventsToBackEnd(true) before onError. An
					// AppOfferStartException supplies its own reason, code and URL.
					pendingInstall = startAppOffer(advertiserConf, advertiserId, appOfferWithResult, config, adUnitName);
				} catch (AppOfferStartException e) {
					trackingEventHelper.addPublisherClickUrlFail(
							advertiserConf.getId(),
							advertiserConf.getServingId(),
							advertiserConf.getCampaignId(),
							e.reason, e.errorCode, e.getMessage(), e.clickUrl, adUnitName);
					postSendEventsToBackEnd(true);

					Logger.debug(TAG, e, "Error starting app-offer {0}", advertiserId);
					feedbackWrapper.onError(e);
					return;
				} catch (Exception e) {
					// Other exceptions get a fixed reason, code 500 and an empty click URL in the
					// event.
					trackingEventHelper.addPublisherClickUrlFail(
							advertiserConf.getId(),
							advertiserConf.getServingId(),
							advertiserConf.getCampaignId(),
							"Failed to start app offer", 500, e.getMessage(), "", adUnitName);
					postSendEventsToBackEnd(true);

					Logger.debug(TAG, e, "Error starting app-offer {0}", advertiserId);
					feedbackWrapper.onError(e);
					return;
				}

				//done starting
				Logger.debug(TAG, "Started app-offer: {0}, to pending install: {1}", advertiserId, pendingInstall);
				// true means the advertiser was newly added to the pending-install set; false also
				// covers a start stopped by cancelAppOffer.
				feedbackWrapper.onFinish(pendingInstall);
			}
		});

		//post with delay
		executor.postDelayed(startAppOfferRunnable, postDelayed);
	}

	/**
	 * Variant for offers chosen from HTML content. It skips the disabled and active checks, has no
	 * redirect delay and cannot be cancelled. A negative priority sends it down the direct-open
	 * path even when the app is not installed.
	 */
	public void postStartAppOffer(final PublisherConfiguration.Advertiser advertiser, final PublisherConfiguration config,
	                              final String adUnitName, final TaskFeedback<Boolean> feedback) {
		Logger.debug(TAG, "Starting html app-offer {0}...", advertiser.getId());
		feedback.onStart();

		//parse and check if offer is accepted
		final PublisherConfiguration.Advertiser advertiserConf = advertiser;

		// For example, priority -1 gives true and priority 0 gives false.
		final boolean forceServer = advertiserConf.getPriority() < 0;

		//rewarding click service
		if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC) &&
				advertiserConf.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
			//save key
			try {
				// Click records are saved before the install check, so an app opened directly
				// still leaves a rewarding-click record.
				this.stateStore.saveRewardingClickApp(
						advertiser.getId(),
						PublisherStateStore.RewardingClickSource.SVC);
			} catch (Exception e) {
				Logger.debug(TAG, e, "Failed to save rewarding click for {0}", advertiserConf.getId());
			}
			//common rewarding click claim
		} else if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK) &&
				advertiserConf.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK)) {
			try {
				this.stateStore.saveRewardingClickApp(
						advertiserConf.getId(),
						PublisherStateStore.RewardingClickSource.COMMON);
			} catch (Exception e) {
				Logger.debug(TAG, e, "Failed to save rewarding click for {0}", advertiserConf.getId());
			}
		}

		//check if already installed or forced server
		if (forceServer || Utils.isAppInstalled(getContext(), advertiserConf.getId())) {
			try {

				// Same start-URI and customData handling as the local offer path.
				Uri finalUri = advertiserConf.getStartUri();
				if (finalUri == null) {
					Logger.debug(TAG, "Prepared advertiser start with package and data: {0}", advertiserConf.getCustomData());
					Utils.openApp(getContext(), advertiserConf.getId(), "customData=" + advertiserConf.getCustomData());
				} else {

					String uri = finalUri + "?customData=" + advertiserConf.getCustomData();
					Logger.debug(TAG, "Prepared advertiser start URL: {0}", uri);

					//if app installed, open and it
					try {
						Utils.openUrl(this.getContext(), uri);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				//fire event
				fireGwOpenFromHtmlEvent(advertiserConf.getId(), adUnitName);

				// Opening through the start URI or launching the package finishes with false,
				// meaning nothing became pending.
				feedback.onFinish(false);
				return;
			} catch (ActivityNotFoundException e) {
				// When opening fails for a forced or installed offer, the flow falls back to
				// resolving the click URL.
				Logger.debug(TAG, "Cannot open presumingly installed advertiser {0}", advertiserConf.getId());
			}
		}

		final HandlerTaskFeedbackWrapper<Boolean> feedbackWrapper = new HandlerTaskFeedbackWrapper<Boolean>(feedback);

		// Posted without delay and not stored in startAppOfferRunnable, so cancelAppOffer's
		// removeCallbacks cannot remove it.
		executor.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Starting server app-offer {0}...", advertiser.getId());

				//start offer for real
				boolean pendingInstall;
				try {
					pendingInstall = startAppOffer(
							advertiser, advertiser.getId(),
							config, adUnitName);
				} catch (AppOfferStartException e) {
					trackingEventHelper.addPublisherClickUrlFail(
							advertiser.getId(),
							advertiser.getServingId(),
							advertiser.getCampaignId(),
							e.reason, e.errorCode, e.getMessage(), e.clickUrl, adUnitName);
					postSendEventsToBackEnd(true);

					Logger.debug(TAG, e, "Error starting app-offer {0}", advertiser.getId());
					feedbackWrapper.onError(e);
					return;
				} catch (Exception e) {
					// Unlike the local path, generic exceptions here are only logged and reported,
					// with no click-failure event.
					Logger.debug(TAG, e, "Error starting app-offer {0}", advertiser.getId());
					feedbackWrapper.onError(e);
					return;
				}

				//done starting
				Logger.debug(TAG, "Started app-offer: {0}, to pending install: {1}", advertiser.getId(), pendingInstall);
				feedbackWrapper.onFinish(pendingInstall);
			}
		});
	}

	/**
	 * Starts offer in internal call.
	 *
	 * @param advertiserConf Advertiser configuration.
	 * @param advertiserId   Advertiser id.
	 * @param config         Publisher configuration.
	 * @param adUnitName     Ad unit name.
	 * @return Whether waiting for install.
	 * @throws AppOfferStartException App offer start exception.
	 */
	protected boolean startAppOffer(
			final PublisherConfiguration.Advertiser advertiserConf,
			final String advertiserId, final PublisherConfiguration config,
			final String adUnitName) throws AppOfferStartException, IOException {
		// Passes no offer result, so the click origin stays DEFAULT_BTN and no position, layout,
		// unit or video details are sent.
		return startAppOffer(advertiserConf, advertiserId, null, config, adUnitName);
	}

	/**
	 * Resolves the click URL through the backend with the click origin and game-wall details,
	 * opens the result and adds the advertiser to pending installs. For store URLs it logs a
	 * failure event if the advertiser id is missing from the query. Returns true only when the id
	 * was newly added to the pending set.
	 */
	protected boolean startAppOffer(
			final PublisherConfiguration.Advertiser advertiserConf,
			final String advertiserId,
			final AppOfferWithResult appOfferWithResult,
			final PublisherConfiguration config,
			final String adUnitName) throws AppOfferStartException, IOException {
		//obtain the click url
		URL clickUrl = advertiserConf.getClickUrl();

		//obtain click origin and offer results
		Publisher.AppOfferStartOrigin appOfferStartOrigin = Publisher.AppOfferStartOrigin.DEFAULT_BTN;
		GameWallConfiguration.UnitType unitType = null;
		GameWallConfiguration.LayoutType gLayout = null;
		Boolean videoOffered = null;
		Pair<Integer, Integer> gPosition = null;
		String bee7Countrycode = null;

		if (appOfferWithResult != null) {
			// A result without a click origin keeps the DEFAULT_BTN default.
			appOfferStartOrigin = (appOfferWithResult.getClickOrigin() != null ?
					appOfferWithResult.getClickOrigin() : appOfferStartOrigin);

			gPosition = appOfferWithResult.getGameWallPosition();

			videoOffered = appOfferWithResult.isVideoOffered();
			gLayout = appOfferWithResult.getLayoutType();
			unitType = appOfferWithResult.getUnitType();
		}

		// The store identifier is read per start and passed with every resolve attempt.
		bee7Countrycode = Utils.getStoreId(getContext());

		String resolvedUrl;
		try {
			// The first attempt uses the config's click-resolve flag, with the next flag false.
			resolvedUrl = backendCommunication.resolveClickUrl(clickUrl, appOfferStartOrigin.getValue(), config.isAllowApkMarketUri(), videoOffered,
					gPosition, gLayout, unitType, config.isClickResolveEnabled(), false, bee7Countrycode, adUnitName);
		} catch (AppOfferStartException e) {
			Logger.debug(TAG, e, "Failed to resolve click url");
			// Retries once, with click resolution off and the following flag true, only when
			// resolution was on and the error code is from 1 to 399. For example, 302 retries
			// while 404 or 0 rethrows. The first failure is recorded as a click-URL failure event
			// before the retry, and a failing retry propagates.
			if (config.isClickResolveEnabled() && e.errorCode > 0 && e.errorCode < 400) {
				this.trackingEventHelper.addPublisherClickUrlFail(
						advertiserId,
						advertiserConf.getServingId(),
						advertiserConf.getCampaignId(),
						e.reason, e.errorCode, e.getMessage(), e.clickUrl, adUnitName);

				//try again
				resolvedUrl = backendCommunication.resolveClickUrl(clickUrl, appOfferStartOrigin.getValue(), config.isAllowApkMarketUri(),
						videoOffered, gPosition, gLayout, unitType, false, true, bee7Countrycode, adUnitName);
			} else {
				// Errors outside that range reach the runnable's handler, which records and sends
				// the failure event.
				throw e;
			}
		}

		//check if not stopped
		if (stopAppOfferRunnable) {
			// A cancel that arrived while resolving, after the runnable had already left the
			// queue, takes effect here. The flag is consumed, nothing opens, and false is
			// returned.
			stopAppOfferRunnable = false;
			return false;
		}

		//start the advertiser app
		openResolvedUrl(resolvedUrl, advertiserId, advertiserConf, adUnitName);

		//add as pending install
		boolean pendingInstall = pendingInstallAdvertiserIds.add(advertiserId);

		// Set.add returns false for an id already pending, so a repeated click neither saves the
		// state again nor reports a new pending install. The id is added even if opening the URL
		// failed.
		if (pendingInstall) {
			//save pending installs
			this.stateStore.savePendingInstallAppIds(pendingInstallAdvertiserIds);
		}

		//hostile -> check if goes to google play
		boolean advertiserIsInMarket = false;
		try {
			advertiserIsInMarket = resolvedUrl.startsWith("market://") ||
					"play.google.com".equals(new URL(resolvedUrl).getHost());
		} catch (Exception e) {
		}
		try {
			// The earlier result is kept through ||, and the second group of scheme and host
			// checks can only turn it on.
			advertiserIsInMarket = advertiserIsInMarket || resolvedUrl.startsWith("amzn://") ||
					"www.amazon.com".equals(new URL(resolvedUrl).getHost());
		} catch (Exception e) {
		}

		//hostile -> check package param
		String query = null;
		try {
			// The query is taken from java.net.URI parsing; a URL that URI cannot parse clears the
			// store flag, so no package check is made.
			query = new URI(resolvedUrl).getQuery();
		} catch (Exception e) {
			Logger.debug(TAG, e, "Failed to parse final click url: {0}", resolvedUrl);
			if (advertiserIsInMarket) {
				advertiserIsInMarket = false;
			}
		}

		try {
			if (advertiserIsInMarket) {
				// For a store URL whose query does not contain the advertiser id, a failure event
				// is logged and sent at once. The offer still counts as started. For example,
				// query id=com.a&ref=x with advertiser com.a passes the check.
				if (query != null && (!query.endsWith(advertiserId) && (!query.contains(advertiserId + "&") && !query.contains(advertiserId)))) {
					Logger.debug(TAG, "Missing package id in url {0} for {1}", resolvedUrl, advertiserId);

					//log event
					trackingEventHelper.addPublisherClickUrlFail(
							advertiserId,
							advertiserConf.getServingId(),
							advertiserConf.getCampaignId(),
							"Missing package id in url", 500, "Error in final click url", resolvedUrl, adUnitName);
					postSendEventsToBackEnd(true);
				}
			}
		} catch (Exception e) {
			Logger.debug(TAG, e, "Failed to verify final url {0}", resolvedUrl);
		}

		//done starting offer
		return pendingInstall;
	}

	private void openResolvedUrl(String url, String advertiserId, PublisherConfiguration.Advertiser advertiserConf, String adUnitName) {
		try {
			Logger.debug(TAG, "Opening resolved url " + url);
			Utils.openUrl(getContext(), url);
		} catch (Exception e) {
			Logger.debug(TAG, e, "Failed to open url " + url);

			// The substring removes exactly the scheme prefix and keeps the path and query.
			if (url.startsWith("market://")) {
				openResolvedUrl("http://play.google.com/store/apps/" + url.substring("market://".length(), url.length()),
						advertiserId, advertiserConf, adUnitName);
			} else {
				// Other failures, including a failed retry, add a click-URL failure event with
				// code 0. The event is not sent at once and nothing is rethrown, so the caller
				// continues as if the URL had opened.
				trackingEventHelper.addPublisherClickUrlFail(
						advertiserId,
						advertiserConf.getServingId(),
						advertiserConf.getCampaignId(),
						e.getLocalizedMessage(), 0, e.getMessage(), url, adUnitName);
			}
		}
	}

	/**
	 * Resolves an advertiser's click URL without opening it and hands the URL to the feedback. It
	 * cancels without posting any work when the advertiser is disabled, not active in the config,
	 * has no click URL or is already installed. Resolution uses the DEFAULT_BTN origin, no result
	 * details and the GAMEWALL_AD unit name.
	 */
	public void resolveAdClick(final String advertiserId, final PublisherConfiguration config, final TaskFeedback<String> feedback) {
		//parse and check if offer is accepted
		final PublisherConfiguration.Advertiser advertiserConf;
		try {
			// Each cancel path checks for a null feedback, so callers may pass none.
			if (config.getDisabledAdvertisers().contains(advertiserId)) {
				if (feedback != null) {
					feedback.onCancel();
				}
				return;
			}

			//check if app-offer is active
			advertiserConf = getAdvertiserConfiguration(advertiserId, config);
			if (advertiserConf == null) {
				if (feedback != null) {
					feedback.onCancel();
				}
				return;
			}

			if (advertiserConf.getClickUrl() == null) {
				if (feedback != null) {
					feedback.onCancel();
				}
				return;
			}

			// Installed apps are cancelled here rather than opened; opening them is left to the
			// start methods.
			if (Utils.isAppInstalled(getContext(), advertiserId)) {
				if (feedback != null) {
					feedback.onCancel();
				}
				return;
			}

			final HandlerTaskFeedbackWrapper<String> feedbackWrapper = new HandlerTaskFeedbackWrapper<String>(feedback);
			// Only the network resolution runs on the executor; the checks above run on the
			// caller's thread.
			executor.post(new Runnable() {
				@Override
				public void run() {
					try {
						//obtain click origin
						Publisher.AppOfferStartOrigin appOfferStartOrigin = Publisher.AppOfferStartOrigin.DEFAULT_BTN;

						String bee7Countrycode = Utils.getStoreId(getContext());

						// The four nulls are the video flag, position, layout and unit type, which
						// this path does not know.
						String clickUrl = backendCommunication.resolveClickUrl(advertiserConf.getClickUrl(),
								appOfferStartOrigin.getValue(), config.isAllowApkMarketUri(),
								null, null, null, null,
								config.isClickResolveEnabled(), false, bee7Countrycode, "GAMEWALL_AD");

						if (feedbackWrapper != null) {
							feedbackWrapper.onFinish(clickUrl);
						}
					} catch (Exception e) {
						Logger.debug(TAG, e, "Failed to resolve click url");

						if (feedbackWrapper != null) {
							feedbackWrapper.onError(e);
						}
						return;
					}
				}
			});
		} catch (Exception e) {
			// The outer catch covers only the synchronous checks and the posting. Errors inside
			// the runnable go to the wrapper.
			Logger.debug(TAG, e, "Error starting local app-offer {0}", advertiserId);
			feedback.onError(e);
			return;
		}
	}

	/**
	 * Claims one reward from the claim data in a URI, synchronously on the calling thread.
	 * Signatures claimed here are written to PREF_CLAIMED_REWARDS only after the claim and its
	 * event have been queued, so a failure leaves no mark and the same URI can be tried again.
	 */
	public void postClaimReward(Uri uri, final PublisherConfiguration config, final TaskFeedback<Reward> feedback) {
		Logger.debug(TAG, "Claiming reward from URI {0}...", uri);
		feedback.onStart();

		// Without LOCAL_SYNC the caller gets onCancel, and no claim is made.
		if (!config.isRewardStrategySupported(RewardStrategy.LOCAL_SYNC)) {
			Logger.debug(TAG, "Local sync claiming reward not enabled ...");
			feedback.onCancel();
			return;
		}

		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(PREF_CLAIMED_REWARDS, 0);
		// A snapshot of every stored signature, used by claimReward to reject payloads that were
		// paid before.
		Map<String, ?> claimedRewods = sharedPreferences.getAll();
		Map<String, Long> newClaimedRewards = new HashMap<String, Long>();

		Reward reward = null;
		Exception ex = null;
		try {
			reward = claimReward(uri, config, false, claimedRewods, newClaimedRewards, RewardStrategy.LOCAL_SYNC);

			// The claimed event is queued before the signature is persisted.
			this.fireRewardClaimedEvent(reward, false);

			for (Map.Entry<String, Long> entry : newClaimedRewards.entrySet()) {
				// One commit per entry. A single URI yields at most one entry.
				sharedPreferences.edit().putLong(entry.getKey(), entry.getValue()).commit();
			}
		} catch (ClaimRewardException e) {
			Logger.debug(TAG, e, "Error claiming reward");
			//log fail event
			this.fireRewardClaimedFailEvent(e);

			ex = e;
		} catch (JSONException e) {
			Logger.debug(TAG, "Invalid claim data");
			//log fail event
			this.fireRewardClaimedFailEvent(
					new ClaimRewardException("Invalid claim data"));

			// Malformed claim JSON ends with onCancel. The other failures end with onError.
			feedback.onCancel();
			return;
		} catch (Exception e) {
			String errorMsg = "Unknown error for claim reward " + e.getMessage();
			Logger.debug(TAG, e, errorMsg);

			//log fail event
			this.fireRewardClaimedFailEvent(
					new ClaimRewardException(errorMsg));

			// Exceptions that are not claim exceptions are wrapped into a ClaimRewardException
			// only for the fail event, while the feedback receives the original exception.
			ex = e;
		}

		// Exactly one terminal callback follows: onError with the first failure, or onFinish with
		// the reward.
		if (ex != null) {
			feedback.onError(ex);
		} else {
			Logger.debug(TAG, "Claimed reward: {0}", reward);
			feedback.onFinish(reward);
		}
	}

	/**
	 * Wraps the single strategy in a list so that one code path checks the advertiser's
	 * strategies.
	 */
	protected Reward claimReward(Uri uri, PublisherConfiguration config, boolean silent,
								 Map<String, ?> claimedRewards, Map<String, Long> newClaimedRewards, RewardStrategy rewardStrategy) throws SignatureException, JSONException, ClaimRewardException {
		List<RewardStrategy> strategySupported = new ArrayList<RewardStrategy>();
		strategySupported.add(rewardStrategy);
		return claimReward(uri, config, silent, claimedRewards, newClaimedRewards, strategySupported);
	}

	/**
	 * Reads the claim-data query parameter, decodes it from base64 and parses it with the host
	 * package as publisher id. It rejects a signature already stored or already claimed in this
	 * run, then claims the points and records the signature with its timestamp in
	 * newClaimedRewards.
	 */
	protected Reward claimReward(Uri uri, PublisherConfiguration config, boolean silent,
								 Map<String, ?> claimedRewards, Map<String, Long> newClaimedRewards,
								 List<RewardStrategy> rewardStrategy) throws SignatureException, JSONException, ClaimRewardException {
		// Uri.getQueryParameter returns the decoded value, which is then base64-decoded.
		String rawData = uri.getQueryParameter("bee7claimdata");

		if (!Utils.hasText(rawData)) {
			if (!silent) {
				throw new ClaimRewardException("No claim data", null);
			}

			return null;
		}

		// Parsing can throw JSONException or SignatureException, and both propagate to the caller.
		ClaimData claimData = parseClaimData(Utils.decodeFromBase64(rawData));
		Logger.debug(TAG, "{0}", claimData);

		int bee7Points = claimData.getPoints();
		String advertiserId = claimData.getAppId();
		boolean filterByMax = claimData.isFilterByMax();

		// A signature stored from an earlier run throws, and is reported as a failure with a
		// reward of campaign 0.
		if (claimedRewards.containsKey(claimData.getSignature())) {
			throw new ClaimRewardException("Already claimed data", new Reward(bee7Points, advertiserId, 0));
		}

		// A signature already seen in this run returns null without an error. The callers treat
		// the null as "already claimed" and skip it.
		if (newClaimedRewards.containsKey(claimData.getSignature())) {
			Logger.debug(TAG, "Already claimed in this session");
			return null;
		}

		//claim reward
		Reward reward = claimReward(bee7Points, advertiserId, config, rewardStrategy, 0, claimData.isHidden(),
				filterByMax);
		// The signature is recorded only after the claim succeeds, so a rejected claim can be
		// tried again. The caller persists this map.
		newClaimedRewards.put(claimData.getSignature(), claimData.getTimestamp());
		return reward;
	}

	/**
	 * Defaults hidden and filterByMax to false, so these claims always need a configured
	 * advertiser and the normal capping.
	 */
	protected Reward claimReward(int bee7Points, String advertiserId, PublisherConfiguration config,
								 RewardStrategy rewardStrategy, long rewardingClickTs) throws ClaimRewardException {
		List<RewardStrategy> strategySupported = new ArrayList<RewardStrategy>();
		strategySupported.add(rewardStrategy);
		return claimReward(bee7Points, advertiserId, config, strategySupported, rewardingClickTs, false, false);
	}

	/**
	 * Claims reward.
	 *
	 * @param bee7Points        The bee7Points.
	 * @param advertiserId      The advertiser id.
	 * @param config            The current config.
	 * @param rewardStrategySet Reward strategy.
	 * @param rewardingClickTs  Rewarding click timestamp.
	 * @param isHidden          Whether the reward is hidden.
	 * @param filterByMax       Whether only the largest reward is kept.
	 * @return The reward.
	 * @throws ClaimRewardException On claiming error.
	 */
	protected Reward claimReward(int bee7Points, String advertiserId, PublisherConfiguration config,
								 List<RewardStrategy> rewardStrategySet, long rewardingClickTs, boolean isHidden,
								 boolean filterByMax) throws ClaimRewardException {
		//will not check signature
		if (bee7Points <= 0) {
			// Non-positive points are rejected before any lookup. The failure carries a Reward
			// with campaign id 0 for the fail event.
			throw new ClaimRewardException("Invalid claim data", new Reward(bee7Points, advertiserId, 0));
		}

		//check if advertiser is disabled
		if (config.getDisabledAdvertisers().contains(advertiserId)) {
			// A disabled advertiser is refused even when its app is installed.
			throw new ClaimRewardException("Advertiser disabled", new Reward(bee7Points, advertiserId, 0));
		}

		//check if violating timeout for hidden, and check if package is installed
		if (isHidden && "com.cybeto.dummy.random".equals(advertiserId)) {
			// A hidden claim for this fixed package skips the install check.
			Logger.debug(TAG, "received reward from dummy app");
		} else if (!Utils.isAppInstalled(this.getContext(), advertiserId)) {
			// Every other advertiser must be installed. prepareRewardingClickRewards catches this
			// subtype without firing a fail event.
			throw new ClaimRewardNotInstalledException("Advertiser not installed", new Reward(bee7Points, advertiserId, 0));
		}

		//check advertiser
		Advertiser pendingInstall = null;
		// Lookup order is the config's installed advertisers first, then offers counted as pending
		// install, then expired advertisers. The first match supplies the strategies, campaign and
		// display data.
		for (Advertiser advertiser : config.getInstalledAdvertisers()) {
			if (advertiser.getId().equals(advertiserId)) {
				pendingInstall = advertiser;
				break;
			}
		}

		//check if claimed by reward service, pending install or offer list
		if (pendingInstall == null) {
			// An offer counts as pending when its own flag says so, or its id is in the pending
			// set or in the installed set from the last checkAdvertisers run.
			Map<String, PublisherConfiguration.AdUnitConfig> adUnits = config.getAdUnitsConfig();
			for (String adUnitKey : adUnits.keySet()) {
				List<Advertiser> adOfferList = adUnits.get(adUnitKey).getOffers();

				// Within one unit the search stops at the first id match. The outer loop
				// continues, so a later unit that lists the same id can still set or replace the
				// match.
				for (Advertiser advertiser : adOfferList) {
					if (advertiser.getId().equals(advertiserId)) {
						if (advertiser.isPendingInstall() || (pendingInstallAdvertiserIds != null &&
								pendingInstallAdvertiserIds.contains(advertiserId)) ||
								(installedAdvertiserIds != null && installedAdvertiserIds.contains(advertiserId))) {
							pendingInstall = advertiser;
						}
						break;
					}
				}
			}
		}

		//check previously installed
		if (pendingInstall == null) {
			// Expired advertisers are searched last and are accepted without further conditions.
			for (Advertiser advertiser : config.getExpiredAdvertisers()) {
				if (advertiser.getId().equals(advertiserId)) {
					pendingInstall = advertiser;
					break;
				}
			}
		}

		//throw ex if reward was a mistake
		if (pendingInstall == null && !isHidden) {
			// Without a match, only hidden claims are paid.
			Logger.debug(TAG, "Claiming advertiser not found");
			throw new ClaimRewardException("Advertiser not configured", new Reward(bee7Points, advertiserId, 0));
		}

		// A hidden claim with no configured advertiser is paid without strategy checks, and the
		// returned Reward carries only points, currency, app id and the hidden and filter flags.
		if (pendingInstall == null && isHidden) {
			Logger.debug(TAG, "Generated first reward for silent connect");

			int cappedBee7Points = bee7Points;

			//capping must be constant reward
			int maxPointsPerReward = config.getMaxPointsPerReward();
			// Only claims without filterByMax are capped. For example, 50 points with cap 20
			// become 20.
			if (!filterByMax && cappedBee7Points > maxPointsPerReward) {
				Logger.debug(TAG, "Capping reward {0} to {1}", cappedBee7Points, maxPointsPerReward);
				cappedBee7Points = maxPointsPerReward;
			}

			// The cast truncates. For example, 20 points at rate 0.5 give 10 currency.
			int amount = (int) (cappedBee7Points * config.getExchangeRate());

			if (!filterByMax) {
				// Guarantees at least one currency unit and raises points to match. For example, 1
				// point at rate 0.5 gives amount 0, so the amount becomes 1 and the points become
				// ceil(2.0) = 2.
				if (amount < 1) {
					amount = 1;
					cappedBee7Points = (int) Math.ceil(1.0f / config.getExchangeRate());
				}
			} else {
				// With filterByMax the currency equals the claimed points, and the points become
				// ceil(points / rate), at least 1. For example, 10 points at rate 0.5 give 10
				// currency and 20 points.
				int rate = (int) Math.ceil(bee7Points / config.getExchangeRate());
				if (rate < 1) {
					amount = bee7Points;
					cappedBee7Points = 1;
				} else {
					amount = bee7Points;
					cappedBee7Points = rate;
				}
			}

			//create reward
			Reward reward = new Reward(cappedBee7Points, advertiserId, 0);
			reward.setVirtualCurrencyAmount(amount);
			reward.setHidden(isHidden);
			reward.setFilterByMax(filterByMax);

			return reward;
		}

		// Only the matched advertiser's strategies are checked here. The shared-storage parsers
		// catch this exception subtype and leave the stored entry for the other parser.
		if (!pendingInstall.isAnyRewardStrategySupported(rewardStrategySet)) {
			Logger.debug(TAG, "Claiming advertiser reward strategy mismatch.");
			throw new ClaimRewardStrategyMismatchException(
					"Advertiser reward strategy", new Reward(bee7Points, advertiserId, pendingInstall.getCampaignId()));
		}

		//either reward largest sum on rewarding click, or capped server reward
		boolean capped = false;
		// Rewarding-click claims ignore the claimed points, because callers pass 1. The points are
		// recomputed from the click time, and zero points return null with no reward.
		if (rewardStrategySet.contains(RewardStrategy.LOCAL_REWARDING_CLICK)) {
			//calculate reward
			bee7Points = calculateRewardingClickReward(pendingInstall, rewardingClickTs);

			//no reward
			if (bee7Points == 0) {
				Logger.debug("No rewarding click points returned for {0}", advertiserId);
				return null;
			}
		} else {

			//check if capped reward and cap it
			int maxPointsPerReward = config.getMaxPointsPerReward();
			// Other strategies are capped to maxPointsPerReward and marked as capped. For example,
			// 150 points with cap 100 become 100.
			if (bee7Points > maxPointsPerReward) {
				Logger.debug(TAG, "Capping reward {0} to {1}", bee7Points, maxPointsPerReward);
				bee7Points = maxPointsPerReward;
				capped = true;
			}
		}

		//calculate virtual currency
		int currencyAmount = (int) (bee7Points * config.getExchangeRate());

		// The minimum of one currency unit applies only to rewarding-click strategies. A server or
		// sync claim can yield 0 currency, for example 1 point at rate 0.5.
		if (rewardStrategySet.contains(RewardStrategy.LOCAL_REWARDING_CLICK) ||
				rewardStrategySet.contains(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
			if (currencyAmount < 1) {
				//make sure the reward does not provide less than ONE in virtual currency
				currencyAmount = 1;
				bee7Points = (int) Math.ceil(1.0f / config.getExchangeRate());
			}
		}

		//create reward object
		String origin = pendingInstall == null ? null : pendingInstall.getName();
		Map<String, String> originL10n = pendingInstall == null ? null : pendingInstall.getAssets().getL10nNames();
		String shortOrigin = pendingInstall == null ? null : pendingInstall.getShortName();
		Map<String, String> shortOriginL10n = pendingInstall == null ? null : pendingInstall.getAssets().getL10nShortNames();
		String description = pendingInstall == null ? null : pendingInstall.getDescription();
		Map<String, String> descriptionL10n = pendingInstall == null ? null : pendingInstall.getAssets().getL10nDescriptions();
		Map<String, URL> sizeIconUrls = pendingInstall == null ? null : pendingInstall.getAssets().getSizeIconUrls();
		// Names, descriptions, their localized maps and the size-keyed icon URLs come from the
		// matched advertiser's assets, along with its campaign id and the capped flag.
		Reward reward = new Reward(bee7Points, currencyAmount, advertiserId, origin, originL10n, shortOrigin, shortOriginL10n,
				description, descriptionL10n, sizeIconUrls, capped, pendingInstall.getCampaignId());

		//set any cached icon URL
		reward.setCachedIconUrl(AssetsManager.getInstance().getCachedBitmapUrl(
				getContext(), reward.getIconUrl(IconUrlSize.LARGE)));

		// Before returning, the reward gets the URL of a locally cached copy of its large icon, as
		// reported by AssetsManager.
		return reward;
	}

	/**
	 * Calculates rewarding click points.
	 *
	 * @param advertiser      Advertiser.
	 * @param rewardingClickTs Click timestamp.
	 * @return Points.
	 */
	private int calculateRewardingClickReward(PublisherConfiguration.Advertiser advertiser,
											  long rewardingClickTs) {
		long currentTs = System.currentTimeMillis();
		int bee7Points = 0;

		// Pays only for a positive click time in the past, and only when the advertiser has a
		// positive maximum time. Otherwise the result is 0, which claimReward treats as no reward.
		if (rewardingClickTs > 0 && rewardingClickTs < currentTs &&
				advertiser.getClickRewardMaxTime() > 0) {
			long diffTs = currentTs - rewardingClickTs;

			//no reward
			if (diffTs < advertiser.getClickRewardMinTime()) {
				// Less time than the minimum earns nothing.
				return 0;
				//constant reward
			} else if (diffTs > advertiser.getClickRewardMaxTime()) {
				// Past the maximum time the full maximum value is paid.
				return advertiser.getClickRewardMaxValue();
				//linear reward
			} else {
				// Between the two limits the points are interpolated. For example, min time 10000,
				// max time 60000 and elapsed 40000 give 30000/60000 = 0.5; with min value 5 and
				// max value 25 that is 0.5*20+5 = 15 points, truncated to an int.
				float relativeTs = (diffTs - advertiser.getClickRewardMinTime()) * 1.0f / advertiser.getClickRewardMaxTime();
				bee7Points = (int) (relativeTs * (advertiser.getClickRewardMaxValue() - advertiser.getClickRewardMinValue()) +
						advertiser.getClickRewardMinValue());
			}

			Logger.debug(TAG, "Returning {0} points for rewarding click for {1}", bee7Points, advertiser.getId());
		}


		return bee7Points;
	}

	/**
	 * The host app's package name is the publisher id that ClaimData is built with, together with
	 * the decoded payload.
	 */
	protected ClaimData parseClaimData(String rawClaimData) throws JSONException, SignatureException {
		String publisherId = getContext().getPackageName();
		ClaimData data = new ClaimData(rawClaimData, publisherId);
		return data;
	}

	/**
	 * Claims rewards from several sources in a fixed order on the calling thread: promo claim
	 * data; URI claim data if the promo source gave nothing; service-tagged pending entries;
	 * shared-storage pending entries; and common rewarding clicks. Each non-empty source is
	 * published with onResults, and the first source error ends the run with onError. It then
	 * persists new signatures and hands the claimed maps and the running rewardsAll list to
	 * postDelayedClaimAllRewards.
	 */
	public void postClaimAllRewards(final Uri uri, final PublisherConfiguration config, final boolean silent,
									final TaskFeedback<RewardCollection> feedback, final PromoConfiguration promoConf) {
		feedback.onStart();

		SharedPreferences pref = getContext().getSharedPreferences(PREF_CLAIMED_REWARDS, 0);
		// The snapshot is taken once. Signatures claimed during this run are caught through the
		// claimed map instead.
		final Map<String, ?> prefs = pref.getAll();
		final Map<String, Long> claimed = new HashMap<String, Long>();

		Exception ex = null;
		Reward reward = null;
		boolean gotRewards = false;
		ArrayList<Reward> rewards = new ArrayList<Reward>(3);
		final ArrayList<Reward> rewardsAll = new ArrayList<Reward>(3);

		//check promo first if required
		boolean claimedPromo = false;
		// The promo source needs external cross-promotion enabled, a promo config, a URI and
		// LOCAL_SYNC support.
		if (config.isExtCrossPromoEnabled() && promoConf != null && uri != null &&
				config.isRewardStrategySupported(RewardStrategy.LOCAL_SYNC)) {
			// claimPromoReward swallows its own errors and returns null, so a failed promo claim
			// falls through to the URI claim.
			reward = claimPromoReward(uri, promoConf, config.getExchangeRate(), prefs,
					claimed);

			//handle the claimed promo reward
			if (reward != null) {
				rewards.clear();
				rewards.add(reward);

				//add to all
				rewardsAll.addAll(rewards);

				//publish result
				feedback.onResults(new RewardCollection(rewards));
				Logger.debug(TAG, "Claimed promo reward: {0}", reward);

				//signal gotten
				gotRewards = true;
				claimedPromo = true;
			}
		}

		//check url query claim second if required
		if (uri != null && !claimedPromo && config.isRewardStrategySupported(RewardStrategy.LOCAL_SYNC)) {
			Logger.debug(TAG, "Claiming reward from URI {0}...", uri);

			try {
				// silent is true, so missing claim data returns null instead of throwing.
				reward = claimReward(uri, config, true, prefs, claimed, RewardStrategy.LOCAL_SYNC);

				if (reward != null) {
					this.fireRewardClaimedEvent(reward, false);

					rewards.clear();
					rewards.add(reward);

					//add to all
					rewardsAll.addAll(rewards);

					//publish results
					feedback.onResults(new RewardCollection(rewards));
					Logger.debug(TAG, "Claimed reward: {0}", reward);
					gotRewards = true;
				}
			} catch (ClaimRewardException e) {
				// Claim rejections are only logged and reported, and the run continues. Malformed
				// data and unexpected errors set ex and stop the run below.
				Logger.debug(TAG, e, "Error claiming reward");

				//log fail event
				this.fireRewardClaimedFailEvent(e);
			} catch (JSONException e) {
				Logger.debug(TAG, "Invalid claim data");

				//log fail event
				this.fireRewardClaimedFailEvent(
						new ClaimRewardException("Invalid claim data"));

				// Setting ex means onError follows and the delayed phase is never scheduled.
				ex = e;
			} catch (Exception e) {
				String errorMsg = "Unknown error for claim reward " + e.getMessage();
				Logger.debug(TAG, e, errorMsg);

				//log fail event
				this.fireRewardClaimedFailEvent(
						new ClaimRewardException(errorMsg));

				ex = e;
			}
		}

		//check if there was failure before sending further
		if (ex != null) {
			feedback.onError(ex);
			return;
		}

		//parse shared storage async claim third
		try {
			// The service source runs before the shared-storage source, and both read the same
			// pendingRewards file; an entry whose strategy does not match here is kept for the
			// next parser.
			Collection<Reward> asyncRewards = this.parseClaimDataFromService(config, prefs, claimed);
			if (asyncRewards != null && !asyncRewards.isEmpty()) {
				rewards.clear();
				rewards.addAll(asyncRewards);

				//add to all
				rewardsAll.addAll(rewards);

				//publish results
				feedback.onResults(new RewardCollection(this.accumulateRewardsPerApp(rewards)));
				// Results from this source are merged per app before being published, unlike the
				// single promo or URI reward.
				gotRewards = true;
			}
		} catch (ClaimRewardException e) {
			ex = e;
		}

		//check if there was failure before sending further
		if (ex != null) {
			feedback.onError(ex);
			return;
		}

		//parse shared storage claim forth
		try {
			Collection<Reward> sharedStorageRewards = this.parseClaimDataFromSharedStorage(config, prefs, claimed);
			if (sharedStorageRewards != null && !sharedStorageRewards.isEmpty()) {
				rewards.clear();
				rewards.addAll(sharedStorageRewards);

				//add to all
				rewardsAll.addAll(rewards);

				//publish results
				feedback.onResults(new RewardCollection(this.accumulateRewardsPerApp(rewards)));
				gotRewards = true;
			}
		} catch (ClaimRewardException e) {
			ex = e;
		}

		//check if there was failure before sending further
		if (ex != null) {
			feedback.onError(ex);
			return;
		}

		//prepare rewarding click rewards as fifth
		try {
			// Only common-source clicks are paid here; service-source clicks are left to the
			// delayed phase.
			Collection<Reward> rewardingClickRewards = prepareRewardingClickRewards(config,
					PublisherStateStore.RewardingClickSource.COMMON);
			if (rewardingClickRewards != null && !rewardingClickRewards.isEmpty()) {
				rewards.clear();
				rewards.addAll(rewardingClickRewards);

				//add to all
				rewardsAll.addAll(rewards);

				//publish results
				feedback.onResults(new RewardCollection(this.accumulateRewardsPerApp(rewards)));
				gotRewards = true;
			}
		} catch (ClaimRewardException e) {
			ex = e;
		}

		//check if there was failure before sending further
		if (ex != null) {
			feedback.onError(ex);
			return;
		}

		//claim newly claimed URI or sync storage
		if (!claimed.isEmpty()) {
			for (Map.Entry<String, Long> entry : claimed.entrySet()) {
				// Signatures are persisted before the delayed phase, which writes the claimed map
				// again after adding its own.
				pref.edit().putLong(entry.getKey(), entry.getValue()).commit();
			}
		}

		//check if got rewards
		if (!gotRewards) {
			// An empty collection is published, so callers always get at least one onResults
			// before the delayed phase.
			feedback.onResults(new RewardCollection(new ArrayList<Reward>()));
		}

		//check if there are still rewards that are yet to be given
		postDelayedClaimAllRewards(config, pref, prefs, claimed, rewardsAll, silent, feedback, true);
	}

	/**
	 * Parses shared storage claim data for LOCAL_ASYNC.
	 */
	protected Collection<Reward> parseClaimDataFromSharedStorage(
			final PublisherConfiguration config, Map<String, ?> claimedPrefs, Map<String, Long> claimedRewards)
			throws ClaimRewardException {
		//ignore if not async and sync supported
		if (!config.isRewardStrategySupported(RewardStrategy.LOCAL_ASYNC) ||
				!config.isRewardStrategySupported(RewardStrategy.LOCAL_SYNC)) {
			// Runs only when both LOCAL_ASYNC and LOCAL_SYNC are supported.
			return null;
		}

		Collection<Reward> listRewards = new ArrayList<Reward>(3);
		// Each key in pendingRewards is a URI string that carries claim data; the values are not
		// read. parseClaimDataFromService reads the same file.
		SharedPreferences pref = getContext().getSharedPreferences("pendingRewards", 0);
		Map<String, ?> prefs = pref.getAll();
		Set<String> keysToRemove = new HashSet<String>();

		Logger.debug(TAG, "Parsing shared storage for pending rewards: {0}", prefs);

		if (prefs != null && prefs.size() > 0) {
			//handle all keys
			for (String key : prefs.keySet()) {

				//stage the key for removal
				keysToRemove.add(key);

				//handle prepared rewards
				Uri uri = Uri.parse(key);
				try {
					List<RewardStrategy> strategyList = new ArrayList<RewardStrategy>();
					// The matched advertiser needs only one of the two strategies to pass.
					strategyList.add(RewardStrategy.LOCAL_ASYNC);
					strategyList.add(RewardStrategy.LOCAL_SYNC);

					// silent is true, so a key with no claim data returns null and is still
					// removed.
					Reward reward = claimReward(uri, config, true, claimedPrefs, claimedRewards, strategyList);

					if (reward != null) {
						this.fireRewardClaimedEvent(reward, false);

						listRewards.add(reward);
						Logger.debug(TAG, "Claimed reward: {0}", reward);
					} else {
						Logger.debug(TAG, "Already claimed");
					}
				} catch (JSONException e) {
					Logger.debug(TAG, "Invalid claim data");

					//log fail event
					this.fireRewardClaimedFailEvent(
							new ClaimRewardException("Invalid claim data"));
				} catch (ClaimRewardStrategyMismatchException e) {
					Logger.debug(TAG, "Reverted from this list because it will be claimed for reward svc");

					//remove key from removable list because
					//it is supposed to be picked up by local svc
					keysToRemove.remove(key);
				} catch (ClaimRewardException e) {
					// Every other claim error still removes the key, so a rejected entry is not
					// retried.
					Logger.debug(TAG, "Canceled claiming reward - claim error");

					//log fail event
					this.fireRewardClaimedFailEvent(e);
				} catch (Exception e) {
					String errorMsg = "Unknown error for claim reward " + e.getMessage();
					Logger.debug(TAG, e, errorMsg);

					//log fail event
					this.fireRewardClaimedFailEvent(
							new ClaimRewardException(errorMsg));
				}
			}//for

			//commit removals
			SharedPreferences.Editor editor = pref.edit();
			// All removals are committed in one editor after the loop. Only keys whose strategy
			// did not match survive for the service parser.
			for (String key : keysToRemove) {
				editor.remove(key);
			}
			editor.commit();
		}//prefs

		return listRewards;
	}

	/**
	 * Fetches and claims server rewards.
	 */
	protected Collection<Reward> getServerRewards(
			final PublisherConfiguration config) throws ClaimRewardException {
		//ignore if server is not supported
		if (!config.isRewardStrategySupported(RewardStrategy.SERVER_ASYNC)) {
			// Without SERVER_ASYNC, no request is made.
			return null;
		}

		try {
			//fetch server rewards
			String bee7Countrycode = Utils.getStoreId(getContext());
			// The map goes from advertiser id to points.
			Map<String, Integer> rewards = backendCommunication.fetchServerRewards(false,
					bee7Countrycode);

			//check if got rewards
			if (rewards != null && !rewards.isEmpty()) {
				Collection<Reward> collectedRewards = new ArrayList<Reward>();

				//claim one by one
				for (Map.Entry<String, Integer> entry : rewards.entrySet()) {
					try {
						// Each entry is claimed with SERVER_ASYNC. On this path claimReward may
						// cap the points but never returns null. A failed entry only fires a fail
						// event, and the rest continue.
						Reward reward = claimReward(entry.getValue(), entry.getKey(), config,
								RewardStrategy.SERVER_ASYNC, 0);
						this.fireRewardClaimedEvent(reward, false);

						collectedRewards.add(reward);
					} catch (ClaimRewardException e) {
						Logger.debug(TAG, e, "Failed to claim server reward");

						//log fail event
						this.fireRewardClaimedFailEvent(e);
					}
				}

				return collectedRewards;
			}
		} catch (Exception e) {
			// Any other failure is logged and yields null, the same as an empty or missing map.
			Logger.debug(TAG, "Failed to fetch server rewards: {0}", e.getMessage());
		}

		return null;
	}

	/**
	 * Handles local rewarding click rewards.
	 */
	protected Collection<Reward> prepareRewardingClickRewards(
			final PublisherConfiguration config,
			final PublisherStateStore.RewardingClickSource rewardingClickSource) throws ClaimRewardException {
		//ignore if not supported
		if (!config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK)) {
			// Gated on LOCAL_REWARDING_CLICK even when the service source is requested.
			return null;
		}

		try {
			//load states
			Map<String, String> installedAdvertisersWithClick =
					stateStore.loadRewardingClickApps(rewardingClickSource);

			if (installedAdvertisersWithClick != null && !installedAdvertisersWithClick.isEmpty()) {
				//claimed
				Collection<Reward> collectedRewards = new ArrayList<Reward>();

				//handled rewarding clicks
				for (Map.Entry<String, String> entry : installedAdvertisersWithClick.entrySet()) {
					// Stored values are click timestamps written as decimal strings. A non-numeric
					// value throws NumberFormatException, which the outer catch turns into null,
					// leaving every record in place.
					Long clickTs = Long.parseLong(entry.getValue());

					try {
						// The 1 only passes the positive-points check; the points come from the
						// click timing.
						Reward reward = claimReward(1, entry.getKey(), config,
								RewardStrategy.LOCAL_REWARDING_CLICK, clickTs);
						if (reward != null) {
							// Service-source rewards are reported with the fallback flag set.
							if (rewardingClickSource == PublisherStateStore.RewardingClickSource.SVC) {
								this.fireRewardClaimedEvent(reward, true);
							} else {
								this.fireRewardClaimedEvent(reward, false);
							}

							collectedRewards.add(reward);
						}
					} catch (ClaimRewardNotInstalledException e) {
						// An advertiser that is not installed is skipped without a fail event, and
						// its record is still removed below.
						Logger.debug(TAG, "Failed to claim click reward because advertiser is not installed.");

						//do not log fail event
					} catch (ClaimRewardException e) {
						Logger.debug(TAG, "Failed to claim click reward: " + e.toString());

						//log fail event
						this.fireRewardClaimedFailEvent(e);
					}
				}

				//remove all keys
				stateStore.removeRewardingClickApps(installedAdvertisersWithClick.keySet(),
						rewardingClickSource);

				// All loaded records are removed after the loop, including failed and zero-point
				// ones, so each click is evaluated once.
				return collectedRewards;
			}
		} catch (Exception e) {
			Logger.debug(TAG, "Failed to prepare rewarding click rewards: {0}", e.getMessage());
		}

		return null;
	}

	/**
	 * Parses shared storage claim data for LOCAL_REWARDING_CLICK_SVC.
	 */
	protected Collection<Reward> parseClaimDataFromService(final PublisherConfiguration config,
	                                                       Map<String, ?> claimedPrefs,
	                                                       Map<String, Long> claimedRewards) throws ClaimRewardException {
		//ignore if rewarding click service not supported
		if (!config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
			// Runs whenever LOCAL_REWARDING_CLICK_SVC is supported, independent of the sync and
			// async strategies.
			return null;
		}

		Collection<Reward> listRewards = new ArrayList<Reward>(3);
		SharedPreferences pref = getContext().getSharedPreferences("pendingRewards", 0);
		Map<String, ?> prefs = pref.getAll();
		Set<String> keysToRemove = new HashSet<String>();
		// Apps rewarded here have their service click records removed, so the delayed fallback
		// does not pay them a second time.
		Set<String> appsToRemove = new HashSet<String>();

		Logger.debug(TAG, "Parsing shared storage for pending rewards: {0}", prefs);

		if (prefs != null && prefs.size() > 0) {
			//handle all keys
			for (String key : prefs.keySet()) {
				//handle prepared rewards
				Uri uri = Uri.parse(key);

				//stage the key for removal
				keysToRemove.add(key);

				try {
					// Only LOCAL_REWARDING_CLICK_SVC is accepted, so entries meant for the async
					// parser fail the strategy check and are kept.
					Reward reward = claimReward(uri, config, true, claimedPrefs, claimedRewards, RewardStrategy.LOCAL_REWARDING_CLICK_SVC);

					if (reward != null) {
						this.fireRewardClaimedEvent(reward, false);

						listRewards.add(reward);
						Logger.debug(TAG, "Claimed reward: {0}", reward);
						// Only apps that were actually paid are queued for click-record removal.
						appsToRemove.add(reward.getAppId());
					} else {
						Logger.debug(TAG, "Already claimed");
					}
				} catch (JSONException e) {
					Logger.debug(TAG, "Invalid claim data");

					//log fail event
					this.fireRewardClaimedFailEvent(
							new ClaimRewardException("Invalid claim data"));
				} catch (ClaimRewardNotInstalledException e) {
					// Unlike the click path, a not-installed app here fires a fail event, and its
					// key is removed.
					Logger.debug(TAG, "Canceled claiming reward - app not installed");

					//log fail event
					this.fireRewardClaimedFailEvent(e);
				} catch (ClaimRewardStrategyMismatchException e) {
					Logger.debug(TAG, "Reverted from this list because it will be claimed for local_async");

					//remove key from removable list because
					//it is supposed to be picked up by local async
					keysToRemove.remove(key);
				} catch (ClaimRewardException e) {
					Logger.debug(TAG, "Canceled claiming reward - claim error");

					//log fail event
					this.fireRewardClaimedFailEvent(e);
				} catch (Exception e) {
					String errorMsg = "Unknown error for claim reward " + e.getMessage();
					Logger.debug(TAG, e, errorMsg);

					//log fail event
					this.fireRewardClaimedFailEvent(
							new ClaimRewardException(errorMsg));
				}
			}//for

			//commit removals
			SharedPreferences.Editor editor = pref.edit();
			for (String key : keysToRemove) {
				editor.remove(key);
			}
			editor.commit();

			//remove apps
			this.stateStore.removeRewardingClickApps(
					appsToRemove,
					PublisherStateStore.RewardingClickSource.SVC);
		}//prefs

		//of the filter-by-max rewards keep only the highest one
		if (!listRewards.isEmpty()) {
			// Rewards marked filterByMax collapse to the one with the most points, and the first
			// wins on ties; all others pass through. For example, filtered rewards of 5, 12 and 12
			// points plus a normal 3 return the normal 3 followed by the first 12.
			ArrayList<Reward> listToReturn = new ArrayList<Reward>(3);
			Reward bestWithFilter = null;

			for (Reward item : listRewards) {
				if (item.isFilterByMax()) {
					if (bestWithFilter == null) {
						bestWithFilter = item;
					} else if (bestWithFilter.getBee7Points() < item.getBee7Points()) {
						bestWithFilter = item;
					}
				} else {
					listToReturn.add(item);
				}
			}

			if (bestWithFilter != null) {
				listToReturn.add(bestWithFilter);
			}

			return listToReturn;
		}

		return listRewards;
	}

	/**
	 * Merges rewards by app id by calling addRewardAmount on the first reward stored for that app.
	 * The values view of a HashMap is returned, so the output order does not follow the input.
	 */
	private Collection<Reward> accumulateRewardsPerApp(Collection<Reward> rewards) {
		Map<String, Reward> accumulatedRewards = new HashMap<String, Reward>(5);

		// Every hidden reward folds into the first hidden one, whatever its app id. For example,
		// hidden A(5), hidden B(3) and then A(2) give A with 10 points, because A(2) finds key A
		// already present.
		String lastHiddenAppId = null;

		for (Reward reward : rewards) {
			if (reward.isHidden()) {
				//accumulate hidden to last hidden
				if (Utils.hasText(lastHiddenAppId)) {
					accumulatedRewards.get(lastHiddenAppId).addRewardAmount(reward.getBee7Points(), reward.getVirtualCurrencyAmount());
				} else {
					//set first as last
					lastHiddenAppId = reward.getAppId();
					accumulatedRewards.put(reward.getAppId(), reward);
				}
			} else if (accumulatedRewards.containsKey(reward.getAppId())) {
				accumulatedRewards.get(reward.getAppId()).addRewardAmount(reward.getBee7Points(), reward.getVirtualCurrencyAmount());
			} else {
				accumulatedRewards.put(reward.getAppId(), reward);
			}
		}

		return accumulatedRewards.values();
	}

	/**
	 * onStart goes to the raw feedback on the caller's thread. On success the wrapper finishes
	 * with an empty string. Only IOException is caught.
	 */
	public void postClearDeviceState(final String bee7VendorKey, final String bee7VendorId, final TaskFeedback<String> feedback) {
		final HandlerTaskFeedbackWrapper<String> feedbackWrapper = new HandlerTaskFeedbackWrapper<String>(feedback);
		feedback.onStart();

		executor.post(new Runnable() {
			@Override
			public void run() {
				//forward to communication
				try {
					String bee7Countrycode = Utils.getStoreId(getContext());

					backendCommunication.clearDeviceState(bee7VendorKey, bee7VendorId, false,
							bee7Countrycode);
					feedbackWrapper.onFinish("");
				} catch (IOException e) {
					feedbackWrapper.onError(e);
				}
			}
		});
	}

	/**
	 * Second phase of a claim run. It is scheduled after (rewarding-svc timeout + 1) seconds when
	 * the service strategy is on, for example a timeout of 5 gives 6000 ms, and after 100 ms
	 * otherwise. It reads the service entries again, then either discards the service click
	 * records (silent) or pays them as fallback rewards, fetches server rewards, persists
	 * signatures and prunes old ones.
	 */
	public void postDelayedClaimAllRewards(final PublisherConfiguration config,
	                                       final SharedPreferences pref,
	                                       final Map<String, ?> prefs,
	                                       final Map<String, Long> claimed,
	                                       final ArrayList<Reward> rewardsAll,
	                                       final boolean silent,
	                                       final TaskFeedback<RewardCollection> feedback,
	                                       final boolean checkSend) {
		long delayExecution;

		//calculate the delay of the runnable
		if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
			// The timeout is taken as seconds and converted to milliseconds after adding one
			// second.
			delayExecution = (config.getRewardingSvcTimeout() + 1) * 1000;
			Logger.debug(TAG, "Delayed claim all rewards: " + delayExecution);
		} else {
			delayExecution = 100 /*100ms*/;
		}
		// rewards is scratch space for one pass. rewardsAll is shared across passes and with the
		// caller.
		final ArrayList<Reward> rewards = new ArrayList<Reward>(3);

		// Unlike the other wrappers here, this one is given a Handler on the main looper.
		final HandlerTaskFeedbackWrapper<RewardCollection> feedbackWrapper =
				new HandlerTaskFeedbackWrapper<RewardCollection>(feedback, new Handler(Looper.getMainLooper()));

		executor.postDelayed(new Runnable() {
			@Override
			public void run() {
				//check if there was failure before sending further
				Exception ex = null;

				//parse shared storage async claim first
				try {
					Collection<Reward> asyncRewards = parseClaimDataFromService(config, prefs, claimed);
					if (asyncRewards != null && !asyncRewards.isEmpty()) {
						rewards.clear();
						rewards.addAll(asyncRewards);
						rewardsAll.addAll(rewards);
						feedbackWrapper.onResults(
								new RewardCollection(accumulateRewardsPerApp(rewards)));
					}
				} catch (ClaimRewardException e) {
					ex = e;
				}

				//check if there was failure before sending further
				if (ex != null) {
					feedbackWrapper.onError(ex);
					return;
				}

				// In silent runs service click records are deleted without payment; otherwise they
				// are paid through prepareRewardingClickRewards.
				if (silent) {
					Logger.debug(TAG, "No fallback for rewarding svc claim");
					//remove apps
					try {
						Map<String, String> serviceTs =
								stateStore.loadRewardingClickApps(PublisherStateStore.RewardingClickSource.SVC);

						stateStore.removeRewardingClickApps(
								serviceTs.keySet(),
								PublisherStateStore.RewardingClickSource.SVC);
					} catch (Exception e) {
						Logger.debug(TAG, e, "Failed to clean up rewarding click svc apps");
					}
				} else {
					Logger.debug(TAG, "Fallback for rewarding svc claim");
					//prepare rewarding click rewards as second
					try {
						// The service source sends claimed events with the fallback flag set.
						Collection<Reward> rewardingClickRewards = prepareRewardingClickRewards(
								config,
								PublisherStateStore.RewardingClickSource.SVC);
						if (rewardingClickRewards != null && !rewardingClickRewards.isEmpty()) {
							rewards.clear();
							rewards.addAll(rewardingClickRewards);
							rewardsAll.addAll(rewards);
							feedbackWrapper.onResults(
									new RewardCollection(accumulateRewardsPerApp(rewards)));
						}
					} catch (ClaimRewardException e) {
						ex = e;
					}
				}
				//check if there was failure before sending further
				if (ex != null) {
					feedbackWrapper.onError(ex);
					return;
				}

				//handle server rewards
				try {
					// Server rewards are fetched in every pass, so a run that schedules a second
					// pass queries the backend twice.
					Collection<Reward> serverRewards = getServerRewards(config);

					if (serverRewards != null && !serverRewards.isEmpty()) {
						rewards.clear();
						rewards.addAll(serverRewards);
						rewardsAll.addAll(rewards);
						feedbackWrapper.onResults(new RewardCollection(rewards));
					}
				} catch (ClaimRewardException e) {
					ex = e;
				}

				//check if there was failure before sending further
				if (ex != null) {
					feedbackWrapper.onError(ex);
					return;
				}

				//claim newly claimed URI or sync storage
				if (!claimed.isEmpty()) {
					for (Map.Entry<String, Long> entry : claimed.entrySet()) {
						pref.edit().putLong(entry.getKey(), entry.getValue()).commit();
					}
				}

				//clean claimed of old
				long minTs = System.currentTimeMillis() - config.getRefreshIntervalSeconds() * 1000 * 10;
				// Prunes stored signatures older than ten refresh intervals; for example, an
				// interval of 3600 s means 36,000,000 ms. Only entries from the snapshot taken at
				// the start of the run are checked.
				if (!prefs.isEmpty()) {
					for (Map.Entry<String, ?> entry : prefs.entrySet()) {
						// The cast expects every value in the claimed-rewards file to be a Long,
						// which is what this class writes there.
						if (minTs > ((Long) entry.getValue()).longValue()) {
							pref.edit().remove(entry.getKey()).commit();
						}
					}
				}

				//if got rewards check if there pending-svc rewards have to be checked
				if (rewardsAll != null && !rewardsAll.isEmpty()) {
					// With rewards found, the first pass schedules exactly one more pass with
					// checkSend false, and that pass finishes with everything accumulated per app.
					// With no rewards at all, either pass cancels.
					if (checkSend) {
						postDelayedClaimAllRewards(config, pref, prefs, claimed, rewardsAll, silent, feedback, false);
					} else {
						//return all gotten rewards on finish
						RewardCollection collection = new RewardCollection(accumulateRewardsPerApp(rewardsAll));
						feedbackWrapper.onFinish(collection);
					}
				} else {
					//cancel if no rewards received
					feedbackWrapper.onCancel();
				}
			}
		}, delayExecution);
	}

	/**
	 * Reports which advertisers named by the config's advertiser query are installed. Only the
	 * STATE detail is handled: an installed app gets "installed", while apps that are not
	 * installed and other detail kinds are left out. The map is sent even when empty.
	 */
	public void postQueryAdvertisers(final PublisherConfiguration config) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "Query advertisers ...");
				if (config == null || !config.isEnabled()) {
					Logger.debug(TAG, "Query advertisers aborted");
					return;
				}

				//activated & processed
				if (config.getAdvertisersQuery() == null ||
						!config.getAdvertisersQuery().isEnabled() ||
						config.getAdvertisersQuery().getAdvertisers() == null ||
						config.getAdvertisersQuery().getAdvertisers().isEmpty()) {
					Logger.debug(TAG, "Query advertisers aborted, no entries");
					return;
				}

				HashMap<String, Map<QueryAdvertiserFields, String>> finalList =
						new HashMap<String, Map<QueryAdvertiserFields, String>>();

				//run query
				try {
					List<String> advertisers = config.getAdvertisersQuery().getAdvertisers();
					List<QueryAdvertiserFields> details = config.getAdvertisersQuery().getDetails();

					for (String advertiser : advertisers) {
						for (QueryAdvertiserFields detail : details) {
							boolean addRecord = false;
							Map<QueryAdvertiserFields, String> item = null;

							//discriminate details through the server on switch
							switch (detail) {
								case STATE:
									// Any detail kind without a case leaves addRecord false and
									// adds nothing.
									if (Utils.isAppInstalled(getContext(), advertiser)) {
										Logger.debug(TAG, "Found installed advertiser " + advertiser);
										addRecord = true;

										//create new item
										item = new HashMap<QueryAdvertiserFields, String>();
										item.put(detail, "installed");
									}
									break;
							}

							//store item
							if (addRecord) {
								// A second detail for the same advertiser is added to its existing
								// map.
								if (finalList.containsKey(advertiser)) {
									finalList.get(advertiser).put(detail, item.get(detail));
								} else {
									finalList.put(advertiser, item);
								}
							}
						}
					}

					String bee7Countrycode = Utils.getStoreId(getContext());

					//send to server
					backendCommunication.sendQueriedAdvertisers(finalList,
							config.getConfigurationTimestamp(), false, bee7Countrycode);
				} catch (Exception e) {
					Logger.debug(TAG, e, "Error querying advertisers");
					return;
				}

				Logger.debug(TAG, "Query advertisers done");
			}
		});
	}

	/**
	 * Runs only when the publisher is enabled and the metrics monitor state is CONTEXT_ENABLED.
	 */
	public void postAppMetrics(final PublisherConfiguration config) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "postAppMetrics");
				if (config == null || !config.isEnabled()) {
					Logger.debug(TAG, "postAppMetrics: publisher not enabled");
					return;
				}

				PublisherConfiguration.AppMetricsConfig appMetricsConfig = config.getAppMetricsConfig();
				// equals is called on getMonitorState, so that value must be non-null for an
				// existing metrics config.
				if (appMetricsConfig == null || !appMetricsConfig.getMonitorState().equals(PublisherConfiguration.AppMetricsConfig.MonitorState.CONTEXT_ENABLED)) {
					Logger.debug(TAG, "postAppMetrics: disabled");
					return;
				}

				try {
					appMetricsHelper.setConfig(appMetricsConfig);
					appMetricsHelper.checkAppList(backendCommunication);

					// The last successful send time, or 0 when it has never been stored;
					// prepareContextData uses it as the start of the window.
					long lastTs = getContext().getSharedPreferences(PREF_SESSION_TRACKING_CONF, Context.MODE_PRIVATE).contains("lastSentTS") ?
							getContext().getSharedPreferences(PREF_SESSION_TRACKING_CONF, Context.MODE_PRIVATE).getLong("lastSentTS", 0) : 0;

					//get metric info
					Map<String, AppMetricsHelper.Result> metricsInfo = appMetricsHelper.prepareContextData(lastTs);
					//check if already prepared
					if (metricsInfo != null && !metricsInfo.isEmpty()) {
						String bee7Countrycode = Utils.getStoreId(getContext());

						// lastSentTS is updated only after this call returns. A failed send leaves
						// the old value, so the same window is prepared again next time.
						backendCommunication.sendAppMetricsResults(metricsInfo, false, bee7Countrycode);

						getContext().getSharedPreferences(PREF_SESSION_TRACKING_CONF, Context.MODE_PRIVATE)
								.edit().putLong("lastSentTS", System.currentTimeMillis()).commit();
					}
				} catch (Exception e) {
					Logger.debug(TAG, e, "Failed to process postAppMetrics");
					return;
				}
			}
		});
	}

	/**
	 * For each pending id that is now installed and not yet listed in the tracking preference
	 * file, it sends the ids in one conversions request and then marks each one. A send failure
	 * marks none, so all are sent again on the next call. The pending set itself is not cleared
	 * here.
	 */
	public void postTrackConversions() {
		executor.post(new Runnable() {
			@Override
			public void run() {
				//check if there is nothing to track
				if (pendingInstallAdvertiserIds.isEmpty()) {
					return;
				}

				Set<String> newlyTracked = new HashSet<String>();
				Set<String> alreadyTracked = new HashSet<String>();
				Map<String, ?> prefs = getContext().getSharedPreferences("bee7TrackingServiceConf", 0).getAll();

				//get already tracked installs
				if (prefs != null && !prefs.isEmpty()) {
					// Only the keys of the preference file matter; the stored boolean values are
					// not read.
					alreadyTracked = prefs.keySet();
				}

				for (String advertiserId : pendingInstallAdvertiserIds) {
					if (Utils.isAppInstalled(
							getContext(), advertiserId) && !alreadyTracked.contains(advertiserId)) {
						// An app that is installed but already tracked is skipped, so each id is
						// reported only until it has been marked once.
						newlyTracked.add(advertiserId);
					}
				}

				//check if there were any newly installed
				if (!newlyTracked.isEmpty()) {
					try {
						String bee7Countrycode = Utils.getStoreId(getContext());

						//send some new conversion details
						backendCommunication.sendConversionsInfo(newlyTracked, "", false,
								bee7Countrycode);

						//track them locally to avoid repeated tracking
						for (String appId : newlyTracked) {
							// Each id is committed separately after the whole batch was sent.
							getContext().getSharedPreferences("bee7TrackingServiceConf", 0).
									edit().putBoolean(appId, true).commit();

							Logger.debug(TAG, "Tracked conversion for: " + appId);
						}
					} catch (Exception e) {
						Logger.debug(TAG, e, "Failed to send tracked conversions");
					}
				}
			}
		});
	}

	/**
	 * Handles impressions in three groups. Promo offers on the GAMEWALL_AD unit that have an
	 * impressions URL are grouped by that URL and sent as one JSON array per URL. Promo offers
	 * without that URL are sent one request each. Other offers become tracking impression events
	 * when their configuration can be found. Promo offers on other units are ignored, and nothing
	 * goes over the network while offline.
	 */
	public void postAppOffersImpression(final List<AppOfferWithResult> advertisers, final String adUnitName,
	                                    final PublisherConfiguration config, final String bannerLocalImpressions) {
		// An empty or null list returns before anything is posted. The unused banner argument does
		// not change this.
		if (advertisers == null || advertisers.size() <= 0) {
			Logger.debug(TAG, "Impressions data not provided");
			return;
		}

		executor.post(new Runnable() {
			@Override
			public void run() {
				List<AppOfferWithResult> serverOffers = new ArrayList<AppOfferWithResult>(0);
				Map<String, List<AppOfferWithResult>> promoOffers = new HashMap<String, List<AppOfferWithResult>>(1);
				for (AppOfferWithResult advertiser : advertisers) {

					if (advertiser == null || advertiser.getAppOffer() == null) {
						continue;
					}

					// Null entries and entries without an offer were skipped above.
					if (advertiser.getAppOffer() instanceof PromoAppOffer) {
						if ("GAMEWALL_AD".equals(adUnitName)) {
							String url = ((PromoAppOffer) advertiser.getAppOffer()).getImpressionsUrl();
							if (Utils.hasText(url)) {
								if (promoOffers.containsKey(url)) {
									promoOffers.get(url).add(advertiser);
								} else {
									List<AppOfferWithResult> listAdvertisers = new ArrayList<AppOfferWithResult>(1);
									listAdvertisers.add(advertiser);

									promoOffers.put(url, listAdvertisers);
								}
							} else {
								// These are sent later through getImpressionUrl, a different
								// getter from the impressions URL used for grouping.
								serverOffers.add(advertiser);
							}
						}
					} else {
						String advertisserId = advertiser.getAppOffer().getId();
						// Position, video flag, layout and unit type are dereferenced without null
						// checks, so results for non-promo offers must carry all four.
						int x = advertiser.getGameWallPosition().first;
						int y = advertiser.getGameWallPosition().second;
						String videoButtonImpression = advertiser.isVideoOffered().booleanValue() ? "video" : "";
						// res is the time in milliseconds since the config's timestamp.
						long res = System.currentTimeMillis() - config.getConfigurationTimestamp();

						PublisherConfiguration.Advertiser advertiserConf = null;
						// Only AppOfferImpl offers produce events; the configuration embedded in
						// the offer is preferred over a lookup.
						if (advertiser.getAppOffer() instanceof AppOfferImpl) {
							advertiserConf = ((AppOfferImpl) advertiser.getAppOffer()).getConfiguration();

							advertiserConf = advertiserConf != null ? advertiserConf :
									getAdvertiserConfiguration(advertisserId, config);

							if (advertiserConf != null) {
								fireImpressionEvent(advertisserId, x, y, res,
										advertiserConf.getServingId(), advertiserConf.getCampaignId(),
										videoButtonImpression, advertiser.getLayoutType().ordinal(),
										advertiser.getUnitType().ordinal(), advertiser.getAppOffer().getScore(),
										advertiser.getAppOffer().getAdjScore(), advertiser.getAppOffer().getImpCnt(),
										advertiser.getAppOffer().getImpProb(), adUnitName);
							} else {
								Logger.debug(TAG, "Failed to find advertiser configuration:" + advertisserId);
							}
						}

					}
				}

				// Each URL gets one request whose body is an array, one object per offer in the
				// order they were added.
				if (promoOffers.size() > 0 && Utils.isOnline(getContext())) {
					Set<String> urls = promoOffers.keySet();
					for (String url : urls) {
						List<AppOfferWithResult> listAdvertisers = promoOffers.get(url);
						try {
							JSONArray params = new JSONArray();
							for (AppOfferWithResult advertiser : listAdvertisers) {
								JSONObject current = new JSONObject();

								// The signature key "s" is sent only when the offer has one.
								if (Utils.hasText(((PromoAppOffer) advertiser.getAppOffer()).getSignature())) {
									current.put("s", ((PromoAppOffer) advertiser.getAppOffer()).getSignature());
								}

								current.put("id", advertiser.getAppOffer().getCampaignId());
								current.put("lo", advertiser.getLayoutType().ordinal());
								current.put("lu", advertiser.getUnitType().ordinal());
								current.put("lx", advertiser.getGameWallPosition().first);
								current.put("ly", advertiser.getGameWallPosition().second);

								params.put(current);
							}

							backendCommunication.sendPromoImpressions(url, params);
						} catch (JSONException e) {
							Logger.debug(TAG, e, "Failed to prepare impression params");
						}
					}

				}

				if (serverOffers.size() > 0 && Utils.isOnline(getContext())) {
					for (AppOfferWithResult advertiser : serverOffers) {
						// Offers with no impression URL are skipped silently.
						String url = ((PromoAppOffer) advertiser.getAppOffer()).getImpressionUrl();

						if (!Utils.hasText(url)) {
							continue;
						}

						// Layout and unit are sent as enum ordinals and the position as two
						// values, appended after the URL's existing text.
						StringBuilder urlSb = new StringBuilder(url).append("&lo=")
								.append(advertiser.getLayoutType().ordinal()).append("&lu=")
								.append(advertiser.getUnitType().ordinal()).append("&lx=")
								.append(advertiser.getGameWallPosition().first).append("&ly=")
								.append(advertiser.getGameWallPosition().second);

						backendCommunication.sendPromoImpressions(urlSb.toString(), null);
					}
				}
			}
		});

	}

	/**
	 * Looks up serving and campaign ids on the executor, then fireVideoWatchedEvent posts a second
	 * task, so the event is added two queue hops after the call.
	 */
	public void postVideoWatchedEvent(final String appId, final int points, final long rewardValue,
	                                  final PublisherConfiguration config, final String adUnitName) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				PublisherConfiguration.Advertiser advertiserConf = getAdvertiserConfiguration(appId, config);

				if (advertiserConf != null) {
					fireVideoWatchedEvent(appId, points, rewardValue,
							advertiserConf.getServingId(), advertiserConf.getCampaignId(), adUnitName);
				} else {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
				}
			}
		});
	}

	/**
	 * Searches the offers of every ad unit, then the config's installed advertisers. The break
	 * leaves only the inner loop, so when several units list the same id the last unit's entry
	 * wins. Returns null if the id is found nowhere.
	 */
	public PublisherConfiguration.Advertiser getAdvertiserConfiguration(final String appId, final PublisherConfiguration config) {
		PublisherConfiguration.Advertiser advertiserConf = null;
		for (String key : config.getAdUnitsConfig().keySet()) {
			for (PublisherConfiguration.Advertiser advertiser : config.getAdUnitsConfig().get(key).getOffers()) {
				if (appId.equals(advertiser.getId())) {
					advertiserConf = advertiser;
					break;
				}
			}
		}

		// Installed advertisers are checked only when no ad unit offered the id.
		if (advertiserConf == null) {
			for (PublisherConfiguration.Advertiser advertiser : config.getInstalledAdvertisers()) {
				if (appId.equals(advertiser.getId())) {
					advertiserConf = advertiser;
					break;
				}
			}
		}

		return advertiserConf;
	}

	public void fireVideoWatchedEvent(final String appId, final int points, final long rewardValue, final String servingId,
			final long campaignId, final String adUnitName) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addVideoWatchedEvent(appId, points, rewardValue, adUnitName,
						servingId, campaignId);
			}
		});
	}

	/**
	 * Like the other video event methods, it resolves serving and campaign ids through
	 * getAdvertiserConfiguration on the executor and only logs when the advertiser is not found,
	 * so no event is added for an unknown app.
	 */
	public void fireVideoStartEvent(final String appId, final PublisherConfiguration config, final String adUnitName) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				PublisherConfiguration.Advertiser advertiserConf = getAdvertiserConfiguration(appId, config);

				if (advertiserConf != null) {
					trackingEventHelper.addVideoStartEvent(appId, adUnitName,
							advertiserConf.getServingId(), advertiserConf.getCampaignId());
				} else {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
				}
			}
		});
	}

	/**
	 * The fallback flag is true for rewards paid from service-source rewarding clicks.
	 */
	public void fireRewardClaimedEvent(final Reward reward, final boolean fallback) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherRewardClaimed(reward, fallback);
			}
		});
	}

	/**
	 * The event uses the Reward attached to the exception, so it carries points and app id only
	 * when the thrower supplied one.
	 */
	public void fireRewardClaimedFailEvent(final ClaimRewardException e) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherRewardClaimedFail(e.getReward(), e.getMessage());
			}
		});
	}

	public void fireRewardingServiceFailEvent(final String fail) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherServiceFail(fail);
			}
		});
	}

	public void fireRewardingServiceCreateFailEvent(final String fail) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherServiceCreateFail(fail);
			}
		});
	}

	public void fireImpressionEvent(final String appId, final long x, final long y, final String servingId,
			final long campaignId, final String videoButtonImpression) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherImpression(appId, x, y, servingId, campaignId,
						videoButtonImpression);
			}
		});
	}

	/**
	 * Wraps the impression probability and count into a JSON string keyed by app id, then adds the
	 * impression with position, layout, unit and scores. All JSON errors are caught and logged.
	 */
	public void fireImpressionEvent(final String appId, final int x, final int y, final long res,
	                                final String servingId, final long campaignId, final String videoButtonImpression,
	                                final int lo, final int lu, final double score, final double adjScore,
									final int impCnt, final double impProb, final String adUnitName) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				try{
					// For example, app com.x with probability 0.2 and count 3 gives
					// {"com.x":{"probabilities":[{"impression":0.2}],"counts":[{"impression":3}]}}.
					JSONObject appObj = new JSONObject();

					JSONObject params = new JSONObject();

					JSONObject probabilities = new JSONObject();
					probabilities.put("impression", impProb);

					JSONArray probArr = new JSONArray();
					probArr.put(probabilities);
					params.put("probabilities", probArr);

					JSONObject counts = new JSONObject();
					counts.put("impression", impCnt);

					JSONArray countArr = new JSONArray();
					countArr.put(counts);
					params.put("counts", countArr);

					appObj.put(appId, params);

					String impressionData = appObj.toString();


					trackingEventHelper.addPublisherImpression(appId, x, y, res, servingId, campaignId,
							videoButtonImpression, lo, lu, score, adjScore, impressionData, adUnitName);
				}catch(Exception e){
					Logger.debug(TAG, e, "Failed to add publisher impression");
				}
			}
		});
	}

	public void fireGwButtonImpressionEvent(final String adUnitName) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherGWButtonImpression(adUnitName);
			}
		});
	}

	public void fireGwImpressionEvent(final String data, final String adUnitName) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherGWImpression(data, adUnitName);
			}
		});
	}

	public void fireGwCloseImpressionEvent(final String adUnitName) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherGWCloseImpression(adUnitName);
			}
		});
	}

	public void fireAppImpressionEvent() {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherAppImpression();
			}
		});
	}

	public void fireGwOpenEvent(final String advertiserId, final String adUnitName) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherGWOpen(advertiserId, adUnitName);
			}
		});
	}

	public void fireGwOpenFromHtmlEvent(final String advertiserId, final String adUnitName) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherGWOpenFromHtml(advertiserId, adUnitName);
			}
		});
	}

	/**
	 * A start of 0 means the session start was never marked, so no event is queued.
	 */
	public void fireAppSessionEvent(final long start, final long end, final int duration) {
		if (start == 0) {
			Logger.debug(TAG, "Failed to fire app session event because start was not marked.");
			return;
		}

		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherAppSession(start, end, duration);
			}
		});
	}

	public void fireAdvertiserAppSessionEvent(final String advertiserId, final long start, final long end) {

		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherAdvertiserAppSession(advertiserId, start, end);
			}
		});
	}

	/**
	 * Sends a GMS failure event directly through its own communication object instead of the
	 * tracking helper.
	 */
	@Override
	protected void reportGMSFailure(final int failureCode) {

        /*
        In case of failure of GMS API , it has to be reported to server once in five days.
         */
		long timeStamp = getContext().getSharedPreferences(PREF_GMS_EVENT, Context.MODE_PRIVATE).
				getLong("LAST_EVENT_TS", 0);
		// 0 means never sent. The timestamp is written only after a successful send, so failed or
		// offline attempts try again on the next call. The window is 432,000,000 ms of wall-clock
		// time.
		if (timeStamp > 0) {
			if (System.currentTimeMillis() - timeStamp < 432000000) {
				return;
			}
		}

		// If the package lookup fails, the version stays an empty string and the event is still
		// sent.
		String appVersion = "";
		try {
			PackageInfo packageInfo = getContext().getPackageManager()
					.getPackageInfo(getContext().getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (Exception e) {
			Logger.debug(TAG, "Failed to get app version" + e.getMessage());
		}

		// When offline nothing is sent and the timestamp is not touched.
		if (Utils.isOnline(getContext())) {
			int connectionType;
			if (Utils.isBroadbandNetwork(getContext())) {
				connectionType = 2;
			} else {
				connectionType = 1;
			}
			final TrackingEvent e = new TrackingEvent(
					connectionType,
					Utils.isRooted(),
					System.currentTimeMillis(),
					AbstractConfiguration.EventsGroup.GMS.toString(),
					TrackingEventHelper.EventType.CLIENT_GMS_FAILED.toString(),
					Utils.getPlatform(),
					"unknown",
					getContext().getPackageName(),
					"",
					"",
					"",
					"",
					getContext().getPackageName(),
					appVersion,
					"5.0.3",
					Build.VERSION.RELEASE, /* Platform Version */
					Build.MODEL, /* Device details*/
					String.valueOf(failureCode),
					"",
					0,
					0,
					"",
					"",
					0,
					-1,
					-1,
					-1,
					-1,
					"",
					"");

			// The current time also serves as the sequence number for this single event.
			e.setSequenceNumber(System.currentTimeMillis());
			List<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>(1);
			trackingEvents.add(e);
			// A fresh communication object uses "unknown" as advertising id and opt-out false, so
			// this path does not depend on start having created backendCommunication.
			PublisherBackendCommunication comm = new PublisherBackendCommunication(getContext(), getApiKey(), "unknown", USER_AGENT, false);
			comm.setPlatform(platform);
			comm.setProxyEnabled(isProxyEnabled());
			comm.setTestVendorId(getTestVendorId());
			try {
				String bee7Countrycode = Utils.getStoreId(getContext());
				comm.sendTrackingEvents(trackingEvents, "unknown", TrackingEventHelper.AppType.PUBLISHER.toString(), false,
						bee7Countrycode);
				getContext().getSharedPreferences(PREF_GMS_EVENT, Context.MODE_PRIVATE).edit().
						putLong("LAST_EVENT_TS", System.currentTimeMillis()).commit();
			} catch (Exception ex) {
				Logger.debug(TAG, ex, "Failed to send gms failed event");
			}
		}
	}

	/**
	 * The publisher token is appended to the base user agent.
	 */
	@Override
	public String getUserAgent() {
	    return USER_AGENT + " Bee7Publisher/5.0.3";
	}

	/**
	 * Removes a start runnable that is still waiting and sets the stop flag. If a local start is
	 * already running, startAppOffer sees the flag after resolving and skips opening. The flag
	 * stays set until the next promo or local start resets it or startAppOffer consumes it. Promo
	 * runnables do not check the flag, so once they have started, cancelling has no effect on
	 * them.
	 */
	public void cancelAppOffer() {
		if (this.startAppOfferRunnable != null) {
			stopAppOfferRunnable = true;
			executor.removeCallbacks(this.startAppOfferRunnable);
		}
	}

	public void fireVideoFailedEvent(final String appId, final String type, final PublisherConfiguration config, final String adUnitName, final boolean interstitial) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				PublisherConfiguration.Advertiser advertiserConf = getAdvertiserConfiguration(appId, config);

				if (advertiserConf != null) {
					trackingEventHelper.addVideoFailedEvent(appId, type, adUnitName, interstitial,
							advertiserConf.getServingId(), advertiserConf.getCampaignId());
				} else {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
				}
			}
		});
	}

	public void fireVideoMuteEvent(final String appId, final boolean muted, final PublisherConfiguration config, final String adUnitName) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				PublisherConfiguration.Advertiser advertiserConf = getAdvertiserConfiguration(appId, config);

				if (advertiserConf != null) {
					trackingEventHelper.addVideoMuteEvent(appId, muted, adUnitName,
							advertiserConf.getServingId(), advertiserConf.getCampaignId());
				} else {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
				}
			}
		});
	}

	public void fireVideoFullscreenEvent(final String appId, final PublisherConfiguration config, final String adUnitName) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				PublisherConfiguration.Advertiser advertiserConf = getAdvertiserConfiguration(appId, config);

				if (advertiserConf != null) {
					trackingEventHelper.addVideoFullscreenEvent(appId, adUnitName,
							advertiserConf.getServingId(), advertiserConf.getCampaignId());
				} else {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
				}
			}
		});
	}

	public void fireVideoReplayEvent(final String appId, final String adUnitName, final PublisherConfiguration config) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				PublisherConfiguration.Advertiser advertiserConf = getAdvertiserConfiguration(appId, config);

				if (advertiserConf != null) {
					trackingEventHelper.addVideoReplayEvent(appId, adUnitName,
							advertiserConf.getServingId(), advertiserConf.getCampaignId());
				} else {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
				}
			}
		});
	}

	public void fireBannerNotificationEvent(final int advertiserCount, final int layoutType, final int notificationType) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addBannerNotificationEvent(advertiserCount, layoutType, notificationType);
			}
		});
	}

	public void fireVideoClosedEvent(final String appId, final String adUnitName, final PublisherConfiguration config) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				PublisherConfiguration.Advertiser advertiserConf = getAdvertiserConfiguration(appId, config);

				if (advertiserConf != null) {
					trackingEventHelper.addVideoClosedEvent(appId, adUnitName,
							advertiserConf.getServingId(), advertiserConf.getCampaignId());
				} else {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
				}
			}
		});
	}

	public void fireVideoPausedEvent(final String appId, final String adUnitName, final PublisherConfiguration config, final int timeSpentSeconds) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				PublisherConfiguration.Advertiser advertiserConf = getAdvertiserConfiguration(appId, config);

				if (advertiserConf != null) {
					trackingEventHelper.addVideoPausedEvent(appId, adUnitName,
							advertiserConf.getServingId(), advertiserConf.getCampaignId(),
							timeSpentSeconds);
				} else {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
				}
			}
		});
	}

	public void fireVideoAdUnitLoadRequest(final String adUnitName) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addVideoAdUnitLoadRequest(adUnitName);
			}
		});
	}

	public void fireVideoAdViewCompleted(final String appId, final String adUnitName, final PublisherConfiguration config) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				PublisherConfiguration.Advertiser advertiserConf = getAdvertiserConfiguration(appId, config);

				if (advertiserConf != null) {
					trackingEventHelper.addVideoAdUnitViewCompleted(appId, adUnitName,
							advertiserConf.getServingId(), advertiserConf.getCampaignId());
				} else {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
				}
			}
		});
	}

	public void fireVideoAdVPartViewCompleted(final String appId, final String adUnitName, final int percent, final PublisherConfiguration config) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				PublisherConfiguration.Advertiser advertiserConf = getAdvertiserConfiguration(appId, config);

				if (advertiserConf != null) {
					trackingEventHelper.addVideoAdUnitPartViewCompleted(appId, adUnitName, percent,
							advertiserConf.getServingId(), advertiserConf.getCampaignId());
				} else {
					Logger.debug(TAG, "Failed to find advertiser configuration:" + appId);
				}
			}
		});
	}

	/**
	 * The offer's position, layout and unit type are dereferenced on the executor, so they must be
	 * set.
	 */
	public void postExternalOfferImpression(final AppOfferWithResult offerWithResults, final String adUnitName) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherExternalImpression(
						offerWithResults.getAppOffer().getId(), offerWithResults.getGameWallPosition().first,
						offerWithResults.getGameWallPosition().second, offerWithResults.getLayoutType().ordinal(),
						offerWithResults.getUnitType().ordinal(), adUnitName);
			}
		});
	}

	public void postExternalOfferClick(final AppOfferWithResult offerWithResults, final String adUnitName) {
		executor.post(new Runnable() {
			@Override
			public void run() {
				trackingEventHelper.addPublisherExternalClick(
						offerWithResults.getAppOffer().getId(), offerWithResults.getGameWallPosition().first,
						offerWithResults.getGameWallPosition().second, offerWithResults.getLayoutType().ordinal(),
						offerWithResults.getUnitType().ordinal(), adUnitName);
			}
		});
	}

	/**
	 * Runs on the caller's thread, not through the executor.
	 */
	public void forceRefresheUrls() {
		backendCommunication.forceRefresheUrls();
	}

	/**
	 * Parses the promo JSON on the executor, saves it through the state store and finishes with
	 * the parsed configuration. Only JSONException is caught and turned into onError.
	 */
	public void postProcessPromoConfiguration(final String promoConf, TaskFeedback<PromoConfiguration> feedback) {
		final HandlerTaskFeedbackWrapper<PromoConfiguration> feedbackWrapper = new HandlerTaskFeedbackWrapper<PromoConfiguration>(feedback);
		feedbackWrapper.onStart();

		if (!Utils.hasText(promoConf)) {
			feedbackWrapper.onCancel();
		}

		executor.post(new Runnable() {
			@Override
			public void run() {
				//throws
				try {
					Logger.debug(TAG, "Processing promo configuration");
					JSONObject promoConfJ = new JSONObject(promoConf);
					PromoConfiguration promoConfiguration = new PromoConfiguration(promoConfJ);

					//save config
					stateStore.savePromoConfiguration(promoConfJ);

					//publish transformed config
					feedbackWrapper.onFinish(promoConfiguration);
				} catch (JSONException e) {
					Logger.debug(TAG, e, "Failed to parse promo configuration");
					feedbackWrapper.onError(e);
				}
			}
		});
	}

	/**
	 * Claims a reward from claim data outside the advertiser configuration. It returns null for
	 * missing data, a signature already stored or already seen in this run, non-positive points,
	 * or an app that the promo config does not contain and PromoHelper does not report as
	 * connected. Any exception is logged and also becomes null.
	 */
	private Reward claimPromoReward(Uri uri, PromoConfiguration promoConf, float exchangeRate,
	                                Map<String, ?> prefs, Map<String, Long> newClaimed) {
		try {
			String securedPayload = uri.getQueryParameter("bee7claimdata");

			if (!Utils.hasText(securedPayload)) {
				return null;
			}

			ClaimData claimDataExt = parseClaimData(Utils.decodeFromBase64(securedPayload));

			Logger.debug(TAG, "Promo reward {0}", claimDataExt);

			int points = claimDataExt.getPoints();
			String appId = claimDataExt.getAppId();
			String signature = claimDataExt.getSignature();

			//check prefs
			if (prefs.containsKey(signature)) {
				// Unlike claimReward, an already stored signature is not an error here; the null
				// lets postClaimAllRewards try the URI claim next.
				Logger.debug(TAG, "Already claimed");
				return null;
			}

			//check newClaimed
			if (newClaimed.containsKey(signature)) {
				Logger.debug(TAG, "Already claimed in this session");
				return null;
			}

			// Points are checked only after the duplicate checks, so a duplicate with invalid
			// points is still reported as already claimed.
			if (points <= 0) {
				return null;
			}

			// Currency is points times rate, truncated, with a floor of 1, and the points are not
			// adjusted. For example, 1 point at rate 0.5 gives currency 1 and points 1.
			int virtualCurrency = (int) (points * exchangeRate);
			if (virtualCurrency < 1) {
				virtualCurrency = 1;
			}

			//check if the app is known to promo configuration or connected
			boolean found = false;
			// Either the promo config's app or offer lists, or the PromoHelper connection check,
			// make the app eligible.
			if (promoConf.containsApp(appId) || promoConf.containsOffer(appId)) {
				found = true;
			} else if (PromoHelper.isAppConnected(getContext(),
					appId, "", false, exchangeRate)) {
				found = true;
			}

			if (!found) {
				return null;
			}

			//create reward object
			Map<String, URL> urls = new HashMap<String, URL>();
			// Both icon sizes point to the same PromoHelper URL. The signature is recorded in
			// newClaimed only after the Reward has been built, so a failure here leaves the
			// payload claimable.
			urls.put("small", new URL(PromoHelper.getIconUrl(appId)));
			urls.put("large", new URL(PromoHelper.getIconUrl(appId)));
			Reward reward = new Reward(points, virtualCurrency, appId, "", null, "", null,
					"", null, urls, false, 0);

            /*
            Update new claimed
             */
			newClaimed.put(claimDataExt.getSignature(), new Long(claimDataExt.getTimestamp()));

			//claimed
			return reward;
		} catch (Exception e) {
			Logger.debug(TAG, e, "Failed to claim promo reward");
		}
		return null;
	}
}
