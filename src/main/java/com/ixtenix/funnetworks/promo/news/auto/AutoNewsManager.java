package com.ixtenix.funnetworks.promo.news.auto;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.promo.news.NewsContext;
import com.ixtenix.funnetworks.promo.news.NewsData;
import com.ixtenix.funnetworks.promo.news.NewsManager;
import com.ixtenix.funnetworks.promo.news.NewsPreparer;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.Date;

import org.json.JSONObject;

/**
 * News manager that shows news at most once per session.
 *
 * See {@link NewsManager}.
 */
public class AutoNewsManager extends NewsManager implements EventListener {

    /**
     * Preference keys in the "prefs" file. They are cleared by clear(true) and by clearPrefs().
     */
    private final String NEWS_SHOWN_PREF_KEY = "AutoNewsManager.News.Shown";
    private final String NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY = "AutoNewsManager.News.LastShownSessionId";
    private final String NEWS_LAST_SHOWN_TIME_PREF_KEY = "AutoNewsManager.News.LastShownTime";

    // Internal
    private boolean isNewsPending;
    private int lastNewsShownSessionId;
    private Date lastNewsShownTime;

    private NewsContext sessionNewsReadyContext;

    private SharedPreferences prefs;

    @Override
    public void init() {
        Log.d(TAG, "Initing...");

        // Read some stats from shared prefs
        prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        lastNewsShownSessionId = prefs.getInt(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY, 0);
        // If nothing is stored, the time defaults to the epoch, so any real creative timestamp
        // counts as newer.
        lastNewsShownTime = new Date(prefs.getLong(NEWS_LAST_SHOWN_TIME_PREF_KEY, new Date(0).getTime()));

        // Init base stuff
        super.init();

        // Register for new session events
        EventBus.getInstance().addListener(-22, this);

        Log.d(TAG, String.format(
                "Done, cache=%s, lastShownSessionId=%d, lastShownTime=%s",
                getCacheDirPath(),
                lastNewsShownSessionId,
                lastNewsShownTime));
    }

    /*
    Data.
     */

    @Override
    protected void initNewsData(JSONObject appData, Date newsTimestamp, boolean fresh) {
        Log.d(TAG, String.format("Initing news data (timestamp=%s, fresh=%b)...", newsTimestamp, fresh));
        // Freshly inited once already?
        if (!fresh && getCurrentNewsContext() != null) {
            Log.d(TAG, "News data already inited (no fresh data)");
            return;
        }

        // Already shown?
        if (checkAndHandleNewsAlreadyShown(fresh)) {
            // Clear news data but keep the last shown state
            clear(false);
            return;
        }

        // Parse new news data
        NewsData newsData = null;
        JSONObject promoData = appData.optJSONObject("pc");
        if (promoData != null) {
            newsData = parseNewsData(promoData.optJSONObject("nC"));
        }

        // Was data invalid?
        if (newsData == null) {
            // Clear news data but keep the last shown state
            clear(false);
            return;
        }
        if (!validateNewsData(newsData)) {
            // Clear news data but keep the last shown state
            clear(false);
            return;
        }

        // Allow the news to get ready in the current session
        if (appData.optBoolean("rewardedPushRequest")) {
            // Resetting to 0 lets the news get ready in the current session, unless the tracker's
            // session ID is itself 0.
            setNewsLastShownSessionId(0);
        }

        // Config news preparer
        final NewsPreparer preparer = new NewsPreparer();
        preparer.setNewsData(newsData);
        preparer.setEventReporter(getNewsEventReporter());
        preparer.setImageHandlerPool(getImageHandlerPool());
        preparer.setCacheDirPath(getCacheDirPath());
        preparer.init();

        // Set new news context
        setCurrentNewsContext(new NewsContext(newsData, preparer));
        setNewsReady(getCurrentNewsContext(), false, true);
        // The order matters: the context must be current before these setters run, because they
        // ignore any other context.
        setNewsPending(getCurrentNewsContext(), true, true);
        Log.d(TAG, "News data valid: " + newsData);

        // Start preparing the creatives
        prepareNewsCreatives(getCurrentNewsContext());
    }

    @Override
    public void clear(boolean clearLastShownState) {
        // Clear last shown state too?
        if (clearLastShownState) {
            // Writing the fields back to their defaults keeps them in step with the removed
            // preferences.
            lastNewsShownSessionId = 0;
            lastNewsShownTime = new Date(0);
            prefs.edit()
                    .remove(NEWS_SHOWN_PREF_KEY)
                    .remove(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY)
                    .remove(NEWS_LAST_SHOWN_TIME_PREF_KEY)
                    .apply();
        }

        // Clear the news
        super.clear(clearLastShownState);
        sessionNewsReadyContext = null;
        // This only takes effect when a current context is still set after the base clear.
        setNewsPending(getCurrentNewsContext(), false, true);
    }

    @Override
    public void clearPrefs() {
        super.clearPrefs();
        prefs.edit()
                .remove(NEWS_SHOWN_PREF_KEY)
                .remove(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY)
                .remove(NEWS_LAST_SHOWN_TIME_PREF_KEY)
                .apply();
    }

    /*
    Events.
     */

    @Override
    public void onEvent(int eventType, Object eventData) {
        // New session event
        if (eventType == -22) {
            Log.d(TAG, "NEW_SESSION");

            // Session changed --> news available already?
            onNewSession(eventData);
        }
    }

    /**
     * Releases news that got ready during the session in which news was last shown. This happens
     * once, at the next session change.
     */
    protected void onNewSession(Object eventData) {
        // See if news must be set to ready
        if (sessionNewsReadyContext == null) {
            return;
        }

        // Get news ready
        setNewsReady(sessionNewsReadyContext, true, true);
        sessionNewsReadyContext = null;
    }

    /*
    Logic.
     */

    private boolean checkAndHandleNewsAlreadyShown(boolean fresh) {
        // Already shown?
        if (!prefs.getBoolean(NEWS_SHOWN_PREF_KEY, false)) {
            return false;
        }

        // No longer allowed?
        if (!fresh) {
            Log.d(TAG, "This news has already been shown");
            ((AutoNewsEventReporter)getNewsEventReporter()).onNewsAlreadyShown();

            return true;
        }

        // Allowed again this time
        prefs.edit()
                .remove(NEWS_SHOWN_PREF_KEY)
                .apply();
        return false;
    }

    private boolean setNewsLastShownSessionId(int sessionId) {
        // Already set?
        if (sessionId == this.lastNewsShownSessionId) {
            return false;
        }

        // Set and persist
        this.lastNewsShownSessionId = sessionId;
        prefs.edit()
                .putInt(NEWS_LAST_SHOWN_SESSION_ID_PREF_KEY, this.lastNewsShownSessionId)
                .apply();
        Log.v(TAG, "Last news shown session ID set to: " + sessionId);
        return true;
    }

    @Override
    protected void onNewsDone(NewsContext context) {
        // The news is no longer pending
        setNewsPending(context, false, true);
        super.onNewsDone(context);
    }

    @Override
    protected void onNewsReady(NewsContext newsContext, String reason) {
        // Report ready; the news only gets ready in a session other than the last shown one
        getNewsEventReporter().onNewsReady(newsContext.getData(), reason);

        // The session ID is read from the event tracker's preferences and defaults to 0. If both
        // IDs are 0, the first session also counts as the same session.
        int currentSessionId = getContext().getSharedPreferences("prefsEventTrackerKey", Context.MODE_PRIVATE).getInt("prefsSessionIdKey", 0);
        // Special handling - can't get ready this session?
        if (currentSessionId == this.lastNewsShownSessionId) {
            // We must wait for next session
            this.sessionNewsReadyContext = newsContext;

            boolean firstSession = this.lastNewsShownSessionId == 0;

            // Skip the show in this case
            Log.i(TAG, String.format("Cannot set news to ready on %s session (ID=%d)", firstSession ? "first" : "same", this.lastNewsShownSessionId));
            getNewsEventReporter().onShowSkip(newsContext, firstSession ? "first-session" : "same-session", false);
            return;
        }

        // Ready now
        setNewsReady(newsContext, true, true);
    }

    /**
     * Only the current context can change the pending state. Returns true only on an actual
     * change, and only then fires the pending event -24 with the new value.
     */
    private boolean setNewsPending(NewsContext newsContext, boolean value, boolean fireEvent) {
        // Current news?
        if (newsContext != getCurrentNewsContext()) {
            return false;
        }

        // Unchanged?
        if (value == this.isNewsPending) {
            return false;
        }

        // Set and fire the event
        this.isNewsPending = value;
        Log.v(TAG, "News set to pending: " + value);
        if (fireEvent) {
            EventBus.getInstance().fireEvent(-24, value);
        }
        return true;
    }

    /**
     * The session ID is recorded even for a context that is not current. Only the persisted shown
     * flag depends on the context.
     */
    public boolean setNewsShown(NewsContext newsContext, boolean shown) {
        // Remember that the news has been shown this session
        if (shown) {
            setNewsLastShownSessionId(getContext().getSharedPreferences("prefsEventTrackerKey", Context.MODE_PRIVATE).getInt("prefsSessionIdKey", 0));
        }

        // Only the current news can be set as shown
        if (newsContext != getCurrentNewsContext()) {
            return false;
        }

        // Set and persist
        prefs.edit()
                .putBoolean(NEWS_SHOWN_PREF_KEY, shown)
                .apply();
        Log.v(TAG, "News set as shown: " + shown);
        return true;
    }

    public boolean setLastNewsShownTime(Date time) {
        // Update the news grid timestamp
        getNewsGridDataProxy().updateNewsTimestamp(time);

        // Not newer than the current one?
        if (time.before(this.lastNewsShownTime) || time.equals(this.lastNewsShownTime)) {
            return false;
        }

        // Set and persist
        this.lastNewsShownTime = time;
        prefs.edit()
                .putLong(NEWS_LAST_SHOWN_TIME_PREF_KEY, lastNewsShownTime.getTime())
                .apply();
        Log.v(TAG, "Last news shown time set to: " + time);
        return true;
    }

    /*
    Properties.
     */

    public boolean isNewsPending() {
        return isNewsPending;
    }

    public int getLastNewsShownSessionId() {
        return lastNewsShownSessionId;
    }

    public Date getLastNewsShownTime() {
        return lastNewsShownTime;
    }

}
