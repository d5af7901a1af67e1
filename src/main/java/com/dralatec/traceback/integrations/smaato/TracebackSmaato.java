/*
 * Declares a final integration class that holds version strings for its connector, minimum agent
 * and supported SDK range, and passes its context and agent to BaseIntegration.
 */
package com.dralatec.traceback.integrations.smaato;

import android.content.Context;

import com.dralatec.traceback.IAgent;

public final class TracebackSmaato extends BaseIntegration {

    public static final String CONNECTOR_VERSION = "2.0.4";
    public static final String MIN_AGENT_VERSION = "3.0.0";
    public static final String SDK_MIN_SUPPORTED_VERSION = "6.1.0";
    public static final String SDK_MAX_SUPPORTED_VERSION = "9.1.1";

    /**
     * Keeps no state of its own; all setup from the context and agent is left to the superclass
     * constructor.
     */
    public TracebackSmaato(Context context, IAgent agent) {
        super(context, agent);
    }

}
