/*
 * Stand-in for Google Play services' API client (games sign-in). The sign-in service is not
 * rebuilt: connect() signs the player in on the main looper, with a player id kept for this
 * device, unless a test has made the player refuse.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(int errorCode);
    }

    /** Error code of a sign-in the player cancelled. */
    public static final int SIGN_IN_CANCELLED = 13;

    /** A test's switch: the player refuses to sign in. */
    public static boolean signInRefused;

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private String playerId;

    public GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (signInRefused) {
                    Log.i("PlayGames", "sign-in refused");
                    failedListener.onConnectionFailed(SIGN_IN_CANCELLED);
                    return;
                }
                // Made from the device's Android id here, not from a Games account.
                playerId = "g" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                Log.i("PlayGames", "signed in " + playerId);
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        playerId = null;
    }

    public boolean isConnected() {
        return playerId != null;
    }

    public String getPlayerId() {
        return playerId;
    }
}
