/*
 * Drives the parental gate dialog view by simulated taps. The gate is shown with two or three
 * numbers, and the test reads the words it displays, maps them to button indexes and taps the
 * matching buttons. Both listeners write into one list, so the outcome and a close are judged by
 * what lands there, and the exit reason is read from the view afterwards.
 */
package com.ixtenix.funnetworks.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.talkingtomjetski2.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParentalGateTest {
    /**
     * Holds the Boolean from the input-finished listener and the dialog from the close listener,
     * in arrival order.
     */
    private final List<Object> reports = new ArrayList<>();
    private O7ParentalGateDialogView view;
    private Dialog dialog;

    @Before
    public void showGate() throws Exception {
        localserver.LocalBackend.start(org.robolectric.RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (O7ParentalGateDialogView) LayoutInflater.from(activity).inflate(R.layout.o7_dialog_parental_gate, null);
        dialog = new Dialog(activity);
        dialog.setContentView(view);
        view.setOnInputFinishedListener((d, passed) -> reports.add(passed));
        view.setOnCloseButtonListener(d -> reports.add(d));
    }

    /**
     * The view is told its dialog and how many numbers to ask for before showing; idling then runs
     * whatever was posted to the main looper.
     */
    private void show(int numbers) {
        view.init(dialog, numbers);
        dialog.show();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A down and an up at the same time and point make up a tap that the view's click handling
     * accepts.
     */
    private static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Returns the index of the displayed word in the numbers array, which is also the button
     * index, or -1 if the word is not in it.
     */
    private int shown(int id) {
        String word = ((TextView) view.findViewById(id)).getText().toString();
        return Arrays.asList(view.getResources().getStringArray(R.array.dialog_parental_numbers)).indexOf(word);
    }

    private void type(int... numbers) {
        int[] buttons = {R.id.O7DialogParentalButton0, R.id.O7DialogParentalButton1, R.id.O7DialogParentalButton2,
                R.id.O7DialogParentalButton3, R.id.O7DialogParentalButton4, R.id.O7DialogParentalButton5};
        for (int n : numbers) {
            tap(view.findViewById(buttons[n]));
        }
        // Half a second of main looper time lets delayed reactions to the last tap run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private String input(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void typingTheShownNumbersPasses() {
        show(3);
        type(shown(R.id.o7DialogParentNumberShowFirst));
        // The first typed number is cleared before the full answer is entered.
        tap(view.findViewById(R.id.o7DialogParentNumberInputClear));
        assertEquals("", input(R.id.o7DialogParentNumberInputFirst));
        type(shown(R.id.o7DialogParentNumberShowFirst), shown(R.id.o7DialogParentNumberShowSecond),
                shown(R.id.o7DialogParentNumberShowThird));
        assertEquals(Arrays.asList(Boolean.TRUE), reports);
        assertEquals("correct", view.getExitReason());
    }

    @Test
    public void aWrongAnswerFailsWithTwoNumbers() {
        show(2);
        assertEquals(View.GONE, view.findViewById(R.id.o7DialogParentNumberShowThird).getVisibility());
        // (n + 1) % 6 picks a different button within 0 to 5, so a shown 5 becomes 0.
        type(shown(R.id.o7DialogParentNumberShowFirst), (shown(R.id.o7DialogParentNumberShowSecond) + 1) % 6);
        assertEquals(Arrays.asList(Boolean.FALSE), reports);
        assertEquals("incorrect", view.getExitReason());
    }

    @Test
    public void closeIsAForcedClose() {
        show(3);
        tap(view.findViewById(R.id.o7DialogButtonClose));
        // The close listener receives the dialog itself, not a result.
        assertSame(dialog, reports.get(0));
        view.dismiss();
        assertEquals("force-close", view.getExitReason());
    }
}
