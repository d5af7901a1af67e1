package com.ixtenix.talkingfriends.ad;

import com.ixtenix.ads.R;

/**
 * The app's ad settings.
 */
public class AdParams {

    /** The offline banner: the bundled images it shows, one per fetch in turn. */
    public static class O7Offline {
        public static int[] bgndRes = {R.drawable.o7offline_banner_1, R.drawable.o7offline_banner_2};
    }
}
