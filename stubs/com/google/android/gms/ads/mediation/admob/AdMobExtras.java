package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

/**
 * Stand-in for Google Mobile Ads' AdMob extras (not the real SDK): the extra request parameters,
 * which the stand-in's ads do not depend on, so none is kept.
 */
public class AdMobExtras {

    public AdMobExtras(Bundle extras) {
    }
}
