/*
 * Publishes the connector version, required agent version and supported SDK range as constants,
 * and hands the context and tracking agent to its superclass constructor.
 */
package com.dralatec.traceback.integrations.inmobi;

import android.content.Context;

import com.dralatec.traceback.IAgent;

public final class TracebackInMobi extends i {

    public static final String CONNECTOR_VERSION = "2.0.3";
    public static final String MIN_AGENT_VERSION = "3.0.0";
    /**
     * These two constants bound the SDK versions this connector declares support for.
     */
    public static final String SDK_MIN_SUPPORTED_VERSION = "7.0.0";
    public static final String SDK_MAX_SUPPORTED_VERSION = "7.2.1";

    public TracebackInMobi(Context context, IAgent trackingAgent) {
        super(context, trackingAgent);
    }
}
