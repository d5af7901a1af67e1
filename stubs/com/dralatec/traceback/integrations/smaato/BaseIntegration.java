package com.dralatec.traceback.integrations.smaato;

import android.content.Context;

import com.dralatec.traceback.IAgent;

/** Stand-in for the Dralatec tracker SDK's Smaato connector base (nothing reports through it here). */
public class BaseIntegration {

    public BaseIntegration(Context context, IAgent agent) {
    }
}
