/*
 * Connects GameCenter to Google Play Games through a GameHelper that this class creates and owns.
 * At construction it registers on the EventBus for four event ids, and onEvent routes them to
 * create the helper, start it, stop it, or pass on an ActivityResult. The creating event must
 * arrive before any call that uses mHelper directly. Sign-in success and failure go back onto the
 * bus as events. Achievement and leaderboard calls go to the Games API only while the client is
 * connected, and exceptions from them are printed rather than rethrown.
 */
package com.ixtenix.funnetworks.game;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

public class GoogleGameCenter implements GameCenter, EventListener, GameHelper.GameHelperListener {

	protected GameHelper mHelper;
	private Activity activity;
	private final EventBus eventBus;
	/**
	 * Request code for the achievements and leaderboard screens started here; onActivityResult
	 * compares against it to recognise their results.
	 */
	private static final int REQUEST_CODE = 5001;
	
	public GoogleGameCenter(Activity activity, EventBus eventBus) {
		super();
		
		this.activity = activity;
		this.eventBus = eventBus;
		
		// Each id registered here has a case in onEvent, which throws IllegalStateException for
		// any other id, so a new registration needs a matching case.
		eventBus.addListener(-5, this);
		eventBus.addListener(-3, this);
		eventBus.addListener(-4, this);
		eventBus.addListener(-9, this);
	}

	public void onCreate() {
		// Until this runs mHelper is null, and methods that use it directly, such as onStart,
		// isSignedIn or signOut, throw NullPointerException.
		mHelper = new GameHelper(activity, 1);		
        mHelper.enableDebugLog(true);
		mHelper.setMaxAutoSignInAttempts(0);
        // Passing this as the listener routes the helper's sign-in outcome to onSignInSucceeded
        // and onSignInFailed below.
        mHelper.setup(this);
	}

	public void onStart() {
		mHelper.onStart(activity);
	}

	public void onStop() {
		mHelper.onStop();
	}
	
	public GoogleApiClient getApiClient() {
		try {
			// Returns null both before onCreate and when fetching the client throws, so only
			// callers that null-check, like isConnected, tolerate an uncreated helper.
			if (mHelper != null) {
				return mHelper.getApiClient();
			}
			
			return null; 
		}
		catch (Exception e){
			//TODO error should be handled
			return null;
		}
	}
	
	public boolean isSignedIn() {
		return mHelper.isSignedIn();
	}
	
	public void beginUserInitiatedSignIn() {
		mHelper.beginUserInitiatedSignIn();
	}

	@Override
	public void signOut() {
		mHelper.signOut();
	}
	
	protected void showAlert(String message) {
		mHelper.makeSimpleDialog(message).show();
	}
	
	protected void showAlert(String title, String message) {
		mHelper.makeSimpleDialog(title, message).show();
	}
	
	protected String getInvitationId() {
		return mHelper.getInvitationId();
	}
	
	protected void reconnectClient() {
		mHelper.reconnectClient();
	}
	
	protected boolean hasSignInError() {
		return mHelper.hasSignInError();
	}
	
	protected GameHelper.SignInFailureReason getSignInError() {
		return mHelper.getSignInError();
	}

	@Override
	public void onSignInFailed() {
		// Other bus listeners learn of a failed sign-in from event -500; onActivityResult also
		// calls this directly for its special result code.
		eventBus.fireEvent(-500);
	}

	@Override	
	public void onSignInSucceeded() {
		eventBus.fireEvent(-501);
	}

	@Override
	public boolean isConnected() {
		// Because of short-circuit evaluation, a null client yields false without calling
		// isConnected on it.
		return getApiClient() != null && getApiClient().isConnected();
	}

	@Override
	public String getPlayerId() {
		
		// A disconnected client and an exception from the Games API both end in a null return.
		if (isConnected()) {
			try {
				
				return Games.Players.getCurrentPlayerId(mHelper.getApiClient());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public boolean signIn() {
		// True means a sign-in flow was started, not that the player is signed in; false means the
		// player was already signed in and nothing happened.
		if (!isSignedIn()) {
			beginUserInitiatedSignIn();
			
			return true;
		}
		
		return false;
	}

	@Override
	public void unlockAchievement(int achievementId) {
		
		// The resource entry name is resolved before the connection check, so every analytics
		// event carries a readable id. achievementId is a string resource whose text is the Play
		// Games achievement id.
		String logAchievementId = activity.getResources().getResourceEntryName(achievementId);

		if (getApiClient().isConnected()) {				
			try {			
				Games.Achievements.unlock(getApiClient(), activity.getString(achievementId));
				
				// gcuser is "1" only when unlock returns without throwing; both an exception and a
				// disconnected client log "0".
				Analytics.logEvent("Achievement", "aid", logAchievementId, "gcuser", "1");
			} catch (Exception e) {
				e.printStackTrace();
				Analytics.logEvent("Achievement", "aid", logAchievementId, "gcuser", "0");
			}
		} else {
			Analytics.logEvent("Achievement", "aid", logAchievementId, "gcuser", "0");
		}
	}

	@Override
	public void incrementAchievement(int achievementId, int steps, float numStepsToSet) {
		// Unlike unlockAchievement, a disconnected client or a failure is not logged to analytics.
		if (getApiClient().isConnected()) {		
			try {									
				Games.Achievements.increment(getApiClient(), activity.getString(achievementId), steps);			
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 		
	}

	@Override
	public void setAchievementSteps(int achievementId, int steps, float numStepsToSet) {
		if (getApiClient().isConnected()) {		
			try {									
				Games.Achievements.setSteps(getApiClient(), activity.getString(achievementId), steps);			
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 		
	}

	@Override
	public void submitScore(int leaderboardId, long rawScore, long displayScore) {

		// Logs the same way as unlockAchievement: gcuser "1" only when the submission call does
		// not throw. Only rawScore is sent to the leaderboard.
		String logLeaderboardId = activity.getResources().getResourceEntryName(leaderboardId);
		
		if (getApiClient().isConnected()) {	
			try {	
				Games.Leaderboards.submitScore(getApiClient(), activity.getString(leaderboardId), rawScore);
				Analytics.logEvent("Leaderboard", "lbid", logLeaderboardId, "gcuser", "1");
			} catch (Exception e) {
				e.printStackTrace();
				Analytics.logEvent("Leaderboard", "lbid", logLeaderboardId, "gcuser", "0");		
			}
		} else {
			Analytics.logEvent("Leaderboard", "lbid", logLeaderboardId, "gcuser", "0");		
		}
	}

	@Override
	public void getScore(final String leaderboardID, final GameCenterCallback callback) {
		// leaderboardID is used directly as the Play Games id here, whereas submitScore takes a
		// string resource id.
		if (getApiClient().isConnected()) {	
			try {
				Games.Leaderboards.loadCurrentPlayerLeaderboardScore(getApiClient(), leaderboardID, 2, 0)
						.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
							@Override
							public void onResult(Leaderboards.LoadPlayerScoreResult result) {
								// The callback runs only for a non-null result with status code 0
								// and a score present; in every other case the caller never hears
								// back.
								if (result == null) {
									return;
								}
								
								if (result.getStatus().getStatusCode() != 0) {
									return;
								}
								
								if (result.getScore() == null) {
									return;
								}

								callback.callback(result.getScore().getRawScore());
							}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}	
	}

	@Override
	public boolean openAchievements() {
		// Same return rule as signIn: true when sign-in was started instead of opening the screen,
		// false when the achievements screen was launched.
		if (!isSignedIn()) {
			beginUserInitiatedSignIn();
			return true;
		}
		
		activity.startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), REQUEST_CODE);	
		return false;
	}

	@Override
	public boolean openLeaderboards(String leaderboardID) {
		if (!isSignedIn()) {
			beginUserInitiatedSignIn();
			return true;
		}
		
		// A null id opens the list of all leaderboards; otherwise only that board is shown.
		activity.startActivityForResult((leaderboardID == null) ? 
				Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()) : 
					Games.Leaderboards.getLeaderboardIntent(getApiClient(), leaderboardID), REQUEST_CODE);
		
		return false;
	}
	
	
	@Override
	public void onEvent(int eventId, Object eventData) {
		
		switch(eventId) {
			case -5:
				onCreate();
				break;
			case -3:
				onStart();
				break;
			case -4:
				onStop();
				break;
			case -9:
				// For this id, eventData must be an ActivityResult; anything else throws
				// ClassCastException here.
				ActivityResult activityResult = (ActivityResult) eventData;
				onActivityResult(activityResult.getRequestCode(),activityResult.getResultCode(),activityResult.getData());
				break;
			default:
				throw new IllegalStateException("Unknown eventId=" + eventId);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// result 10001 from the games UI: drop the connection and report a failed sign-in
		if (requestCode == REQUEST_CODE && resultCode ==  10001) {
			mHelper.disconnect();
			onSignInFailed();
		} else {
			// All other results, including other request codes, are passed to the helper
			// unchanged.
			mHelper.onActivityResult(requestCode, resultCode, data);
		}
	}
}
