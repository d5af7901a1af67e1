/*
 * Exposes this connector's version, the minimum agent version and the supported SDK version range
 * as public constants, and passes the context and tracking agent to its superclass.
 */
package com.dralatec.traceback.integrations.chartboost;

import android.content.Context;

import com.dralatec.traceback.IAgent;

public final class TracebackChartboost extends b {

    public static final String CONNECTOR_VERSION = "3.0.2";
    public static final String MIN_AGENT_VERSION = "3.0.0";
    /**
     * The minimum and maximum SDK versions together give the SDK range that this connector
     * declares.
     */
    public static final String SDK_MIN_SUPPORTED_VERSION = "6.4.0";
    public static final String SDK_MAX_SUPPORTED_VERSION = "7.3.0";

    public TracebackChartboost(Context context, IAgent trackingAgent) {
        super(context, trackingAgent);
    }

}
