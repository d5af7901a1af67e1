/*
 * Applies a top display cutout to the main activity's window. It then checks that the reported
 * safe area and a shown banner ad both move down by the cutout's height.
 */
package com.ixtenix.funnetworks.ui.obstructions;

import static org.junit.Assert.assertEquals;

import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.welletec.o7bridge.ADC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeAreaTest {

    @Test
    public void displayCutoutLeavesASafeAreaAndTheBannerMovesIntoIt() throws Exception {
        localserver.LocalBackend.start(org.robolectric.RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, O7SDK.getSafeArea().getTop());
        ADC.showBannerAd();
        // The banner layout is found by position: the content view's first child, then that
        // child's second child.
        ViewGroup bannerLayout = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        ViewGroup.MarginLayoutParams banner = (ViewGroup.MarginLayoutParams) bannerLayout.getChildAt(0).getLayoutParams();
        assertEquals(0, banner.topMargin);

        View decor = activity.getWindow().getDecorView();
        // A 60 px top inset with a bounding rectangle from x 100 to 200 along the top edge.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 60, 0, 0), null, new Rect(100, 0, 200, 60), null, null);
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());

        DisplaySafeArea safeArea = O7SDK.getSafeArea();
        assertEquals(60, safeArea.getTop());
        assertEquals(0, safeArea.getBottom());
        assertEquals(60, DisplayObstructionsHelper.getSafeAreaTop());
        // Layout params are read again after the insets, and the top margin now equals the 60 px
        // inset.
        banner = (ViewGroup.MarginLayoutParams) bannerLayout.getChildAt(0).getLayoutParams();
        assertEquals(60, banner.topMargin);
    }
}
