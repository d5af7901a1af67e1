package com.dralatec.traceback.integrations.chartboost;

import android.content.Context;

import com.dralatec.traceback.IAgent;

/** Stand-in for the Dralatec tracker SDK's Chartboost connector base (nothing reports through it here). */
public class b {

    public b(Context context, IAgent agent) {
    }
}
