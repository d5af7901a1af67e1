package com.dralatec.traceback;

import android.content.Context;

/**
 * Stand-in for the Dralatec tracker SDK's entry point (not the real SDK): it keeps what the app
 * hands it (consent, app id, device id, test mode) and whether it is running.
 */
public class DralatecTraceback {

    private static final DralatecTraceback INSTANCE = new DralatecTraceback();

    public boolean running;
    public boolean userConsent;
    public String appId;
    public String deviceId;
    public boolean testMode;

    public static DralatecTraceback getInstance() {
        return INSTANCE;
    }

    public void setUserConsent(boolean consent) {
        userConsent = consent;
    }

    public void initializeWithoutGAIDCollection(Context context, String appId, String deviceId, boolean testMode) {
        this.appId = appId;
        this.deviceId = deviceId;
        this.testMode = testMode;
        running = true;
    }

    public void setAdListener(AdListener listener) {
    }

    public void shutdown() {
        running = false;
    }
}
