package com.ixtenix.funnetworks.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ixtenix.funnetworks.util.AdvertisingIdUtils;
import com.ixtenix.talkingtomjetski2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void advertisingIdAndItsLimitFlagAreReadAtStart() throws InterruptedException {
        AdvertisingIdClient.limitAdTracking = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 100 && AdvertisingIdUtils.getAdvertisingIdInfo() == null; i++) {
            Thread.sleep(50);
        }
        AdvertisingIdClient.Info info = AdvertisingIdUtils.getAdvertisingIdInfo();
        assertNotNull(info.getId());
        assertTrue(info.isLimitAdTrackingEnabled());
        // A user who limited ad tracking has no advertising id for the SDK.
        assertEquals("", AdvertisingIdUtils.getAdvertisingId());
    }
}
