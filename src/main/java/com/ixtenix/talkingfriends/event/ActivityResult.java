package com.ixtenix.talkingfriends.event;

import android.content.Intent;

/**
 * The data of event -9: a result the main activity received from an activity it started.
 */
public class ActivityResult {
    private final int requestCode;
    private final int resultCode;
    /**
     * May be null, as Android passes no intent when the result carries none.
     */
    private final Intent data;

    public ActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is the code given when the activity was started.
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
