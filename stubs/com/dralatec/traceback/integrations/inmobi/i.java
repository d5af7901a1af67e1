package com.dralatec.traceback.integrations.inmobi;

import android.content.Context;

import com.dralatec.traceback.IAgent;

/** Stand-in for the Dralatec tracker SDK's InMobi connector base (nothing reports through it here). */
public class i {

    public i(Context context, IAgent agent) {
    }
}
