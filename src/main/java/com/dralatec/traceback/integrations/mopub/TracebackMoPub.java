/*
 * Gives the superclass a public name by forwarding the context and tracking agent to it, and
 * republishes the superclass's version and SDK-range constants under this class.
 */
package com.dralatec.traceback.integrations.mopub;

import android.content.Context;

import com.dralatec.traceback.IAgent;

public final class TracebackMoPub extends p {

    public TracebackMoPub(Context context, IAgent trackingAgent) {
        super(context, trackingAgent);
    }

    /**
     * Each constant takes its value from the field of the same name on the superclass, so the two
     * always agree.
     */
    public static final String CONNECTOR_VERSION = p.CONNECTOR_VERSION;
    public static final String MIN_AGENT_VERSION = p.MIN_AGENT_VERSION;
    public static final String SDK_MIN_SUPPORTED_VERSION = p.SDK_MIN_SUPPORTED_VERSION;
    public static final String SDK_MAX_SUPPORTED_VERSION = p.SDK_MAX_SUPPORTED_VERSION;
}
