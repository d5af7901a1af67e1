/*
 * Builds and keeps the manual news context from a JSON payload, and stores two counters, the open
 * count and the last next-shown creative position, in the "prefs" shared preferences so they
 * outlast the process. initNewsData reads the "gC" object under "pc" and drops the stored counters
 * when the show version has changed. If the data validates, it wires a NewsPreparer and a
 * ManualNewsButtonsPreparer into a ManualNewsContext that becomes the current context; otherwise
 * it clears. Button preparation then runs on a background thread, and each finished button is
 * handed back on the main thread, where an EventBus event is fired. The prefs field is assigned
 * only in initNewsData once parsed data exists, so clear(true), clearPrefs and the two setters
 * need that call to have happened first.
 */
package com.ixtenix.funnetworks.promo.news.manual;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.promo.news.NewsContext;
import com.ixtenix.funnetworks.promo.news.NewsData;
import com.ixtenix.funnetworks.promo.news.NewsManager;
import com.ixtenix.funnetworks.promo.news.NewsPreparer;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;

import java.util.Date;

import org.json.JSONObject;
import org.springframework.util.Assert;

public class ManualNewsManager extends NewsManager {
	/**
	 * Keys for the two stored counters; every reset in this class removes both together.
	 */
	private final String CONTEXT_OPEN_COUNT_PREF_KEY = "ManualNewsManager.Context.OpenCount";
	private final String CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY = "ManualNewsManager.Context.LastNextShownCreative.Position";

	/**
	 * Stays null until initNewsData has parsed non-null news data.
	 */
	private SharedPreferences prefs;

	@Override
	protected void initNewsData(JSONObject jsonData, Date timestamp, boolean showVersionHasChanged) {
		// timestamp must be non-null because it is formatted through toString().
		Log.d(TAG, String.format("Initing news data (timestamp=%s, fresh=%b)...", timestamp.toString(), showVersionHasChanged));

		// When the version is unchanged and a context already exists, it is kept as is, so
		// repeated calls with the same data neither rebuild the preparers nor touch the counters.
		if(!showVersionHasChanged && getCurrentNewsContext() != null) {
			Log.d(TAG, "News data already inited (no fresh data)");
			return;
		}

		NewsData newsData = null;

		// A missing "pc" object leaves newsData null, which leads to clear(false).
		JSONObject pc = jsonData.optJSONObject("pc");
		if(pc != null) {
			JSONObject jsonNewsData = pc.optJSONObject("gC");
			newsData = parseNewsData(jsonNewsData);
		}

		if(newsData != null) {
			prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

			// A new show version makes the stored counters meaningless, so they are removed before
			// the new context is built.
			if(showVersionHasChanged) {
				prefs.edit()
					.remove(CONTEXT_OPEN_COUNT_PREF_KEY)
					.remove(CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY)
					.apply();
			}

			if(validateNewsData(newsData)) {
				NewsPreparer newsPreparer = new NewsPreparer();
				newsPreparer.setNewsData(newsData);
				newsPreparer.setEventReporter(getNewsEventReporter());
				newsPreparer.setImageHandlerPool(getImageHandlerPool());
				newsPreparer.setCacheDirPath(getCacheDirPath());
				newsPreparer.init();

				ManualNewsButtonsPreparer buttonsPreparer = new ManualNewsButtonsPreparer();
				buttonsPreparer.setNewsData(newsData);
				// The event reporter must be a ManualNewsEventReporter here, or this cast throws
				// ClassCastException.
				buttonsPreparer.setEventReporter((ManualNewsEventReporter) getNewsEventReporter());
				buttonsPreparer.setImageHandlerPool(getImageHandlerPool());
				buttonsPreparer.setCacheDirPath(getCacheDirPath());
				buttonsPreparer.init();

				ManualNewsContext manualNewsContext = new ManualNewsContext(newsData, newsPreparer, buttonsPreparer);

				// Counters are restored only for an unchanged version, and a missing key reads as
				// 0. Example: a stored open count of 3 gives the new context an open count of 3.
				if(!showVersionHasChanged) {
					manualNewsContext.setOpenCount(prefs.getInt(CONTEXT_OPEN_COUNT_PREF_KEY, 0));
					manualNewsContext.setLastNextShownCreativePosition(prefs.getInt(CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY, 0));
				}

				setCurrentNewsContext(manualNewsContext);
				setNewsReady(getCurrentNewsContext(), false, true);

				Log.d(TAG, "News data valid: " + newsData);

				prepareNewsCreatives(getCurrentNewsContext());
			} else {
				clear(false);
			}
		} else {
			clear(false);
		}
	}

	@Override
	public void init() {
		Log.d(TAG, "Initing...");

		super.init();

		Log.d(TAG, "Done, cache: " + getCacheDirPath());
	}

	@Override
	public void clear(boolean force) {
		// Only a forced clear wipes the stored counters; a non-forced clear keeps them so a later
		// init with the same version can restore them.
		if(force) {
			prefs.edit()
				.remove(CONTEXT_OPEN_COUNT_PREF_KEY)
				.remove(CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY)
				.apply();
		}

		super.clear(force);

		EventBus.getInstance().fireEvent(-26);
	}

	@Override
	public void clearPrefs() {
		super.clearPrefs();

		prefs.edit()
			.remove(CONTEXT_OPEN_COUNT_PREF_KEY)
			.remove(CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY)
			.apply();
	}

	@Override
	protected void prepareNewsCreatives(final NewsContext context) {
		super.prepareNewsCreatives(context);

		// Button preparation starts on a new thread after the base creative preparation. Each
		// callback is reposted to the main thread, so onButtonDone and its EventBus event run
		// there. The context must be a ManualNewsContext for the cast.
		new Thread(new Runnable() {
			@Override
			public void run() {
				((ManualNewsContext) context).getButtonsPreparer().startPreparingHandlers(new OnButtonPreparer() {
					@Override
					public void onButtonPreparerDone(final ManualNewsButtonHandler buttonHandler) {
						Util.postOnMainThread(new Runnable() {
							@Override
							public void run() {
								onButtonDone(context, buttonHandler);
							}
						});
					}
				});
			}
		}).start();
	}

	protected void onButtonDone(NewsContext context, ManualNewsButtonHandler buttonHandler) {
		// Handlers that are not done are ignored, and so are results for a context that no longer
		// passes validateNewsContext.
		if(!buttonHandler.isDone()) {
			return;
		}

		if(!validateNewsContext(context)) {
			return;
		}

		Log.d(TAG, "Manual-news button ready to show: " + buttonHandler);

		EventBus.getInstance().fireEvent(-26, buttonHandler);
	}

	/**
	 * Returns true only when the value changed; in that case the context and the preference are
	 * both updated. Example: with an open count of 2, passing 2 returns false and writes nothing,
	 * while passing 3 returns true and stores 3. Negative values fail Spring's Assert.isTrue with
	 * IllegalArgumentException.
	 */
	public boolean setContextOpenCount(ManualNewsContext context, int openCount) {
		Assert.isTrue(openCount >= 0, "openCount must be >= 0");

		if(context.getOpenCount() == openCount) {
			return false;
		}

		context.setOpenCount(openCount);

		prefs.edit().putInt(CONTEXT_OPEN_COUNT_PREF_KEY, openCount).apply();

		return true;
	}

	/**
	 * Follows the same contract as setContextOpenCount: a negative value is rejected, an equal
	 * value returns false, and a changed value is written to the context and the preferences.
	 */
	public boolean setContextLastNextShownCreativePosition(ManualNewsContext context, int lastNextShownCreativePosition) {
		Assert.isTrue(lastNextShownCreativePosition >= 0, "lastNextShownCreativePosition must be >= 0");

		if(context.getLastNextShownCreativePosition() == lastNextShownCreativePosition) {
			return false;
		}

		context.setLastNextShownCreativePosition(lastNextShownCreativePosition);

		prefs.edit().putInt(CONTEXT_LAST_NEXT_SHOWN_CREATIVE_POSITION_PREF_KEY, lastNextShownCreativePosition).apply();

		return true;
	}

}
