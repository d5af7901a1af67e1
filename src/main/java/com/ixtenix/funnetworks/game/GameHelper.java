package com.ixtenix.funnetworks.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.ixtenix.funnetworks.util.Logger;

/**
 * Keeps the Play Games client of an activity: connects it on start once the player has signed in
 * (or while automatic sign-in attempts remain), disconnects it on stop and tells the listener how
 * each sign-in ended.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public static final String TAG = "GameHelper";

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/**
	 * The last sign-in failed (its error code is logged).
	 */
	public static class SignInFailureReason {
	}

	private final Activity activity;
	private GoogleApiClient apiClient;
	private GameHelperListener listener;
	private boolean debugLog;
	/**
	 * The number of automatic connects allowed, counted in onStart; signOut uses them all up.
	 */
	private int maxAutoSignInAttempts = 3;
	private int autoSignInAttempts;
	private boolean userSignedIn;
	private SignInFailureReason signInError;

	/**
	 * Only the games client is used, whatever clientsToUse asks for.
	 */
	public GameHelper(Activity activity, int clientsToUse) {
		this.activity = activity;
	}

	public void enableDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	public void setMaxAutoSignInAttempts(int max) {
		// A value of 0 turns off automatic sign-in. Attempts already made still count against the
		// new maximum.
		maxAutoSignInAttempts = max;
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
		// Must run before onStart, onStop or any sign-in call, since they all use apiClient and
		// the listener.
		apiClient = new GoogleApiClient(activity, this, this);
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}

	public void onStart(Activity activity) {
		// After a user sign-in, every start connects. Otherwise only the first
		// maxAutoSignInAttempts starts do: with the default 3, the fourth start does not connect.
		if (userSignedIn) {
			connect();
		} else if (autoSignInAttempts < maxAutoSignInAttempts) {
			autoSignInAttempts++;
			connect();
		}
	}

	public void onStop() {
		apiClient.disconnect();
	}

	public boolean isSignedIn() {
		// True only while the client is connected, so it turns false after onStop.
		return apiClient.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		userSignedIn = true;
		connect();
	}

	public void signOut() {
		userSignedIn = false;
		// Using up the attempts stops later starts from signing in automatically until
		// beginUserInitiatedSignIn.
		autoSignInAttempts = maxAutoSignInAttempts;
		apiClient.disconnect();
	}

	public void disconnect() {
		apiClient.disconnect();
	}

	public void reconnectClient() {
		apiClient.disconnect();
		connect();
	}

	/**
	 * Invitations are not used: there is none to return.
	 */
	public String getInvitationId() {
		return null;
	}

	public boolean hasSignInError() {
		return signInError != null;
	}

	public SignInFailureReason getSignInError() {
		return signInError;
	}

	public Dialog makeSimpleDialog(String message) {
		return new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).create();
	}

	public Dialog makeSimpleDialog(String title, String message) {
		return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setNeutralButton(android.R.string.ok, null).create();
	}

	/**
	 * The sign-in needs no screen of its own here, so no result is expected; results of the games
	 * screens are only logged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		debug("onActivityResult: request %d, result %d", requestCode, resultCode);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debug("signed in");
		signInError = null;
		listener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(int errorCode) {
		debug("sign-in failed: %d", errorCode);
		// A failed sign-in clears userSignedIn, so later starts connect only while automatic
		// attempts remain.
		userSignedIn = false;
		signInError = new SignInFailureReason();
		listener.onSignInFailed();
	}

	private void connect() {
		if (!apiClient.isConnected()) {
			apiClient.connect();
		}
	}

	private void debug(String message, Object... args) {
		if (debugLog) {
			Logger.debug(TAG, message, args);
		}
	}
}
