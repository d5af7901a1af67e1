package com.dralatec.traceback.integrations.mopub;

import android.content.Context;

import com.dralatec.traceback.IAgent;

/** Stand-in for the Dralatec tracker SDK's MoPub connector base (nothing reports through it here). */
public class p {

    public static final String CONNECTOR_VERSION = "3.0.0";
    public static final String MIN_AGENT_VERSION = "3.0.0";
    public static final String SDK_MIN_SUPPORTED_VERSION = "5.0.0";
    public static final String SDK_MAX_SUPPORTED_VERSION = "5.4.1";

    public p(Context context, IAgent agent) {
    }
}
