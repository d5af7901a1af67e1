/*
 * Boots MainActivity against the local backend with the shared game message list cleared, then
 * checks startup and the bridges. The tests look at the content view holding the game's player, at
 * the default uncaught exception handler writing a session end into the EventTracker preferences,
 * and at EventBus events becoming messages to the game. Each message is read from a copy of
 * UnityPlayer.messages.
 */
package com.ixtenix.talkingtomjetski2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import com.ixtenix.o7sdk.O7Application;
import com.ixtenix.talkingfriends.event.EventBus;
import com.unity3d.player.UnityPlayer;
import com.welletec.o7bridge.AGM;
import com.welletec.o7bridge.CFC;

import localserver.LocalBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        LocalBackend.start(RuntimeEnvironment.getApplication());
        // The list is static and shared between tests, so it is cleared before each activity
        // starts.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static List<String> messages() {
        // A copy, so the asserts read a fixed list.
        return LocalBackend.copy(UnityPlayer.messages);
    }

    @Test
    public void showsTheGameView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // the game's view, inside the frame that places the banner (ADC)
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(activity.getApplication() instanceof O7Application);
    }

    @Test
    public void uncaughtExceptionEndsTheTrackingSession() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertSame(O7Application.getTopExceptionHandler(), handler);
        // The handler is called directly on the main looper's thread, without throwing anything.
        handler.uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("crash"));
        // 0 is the default, so a positive value means the handler stored a session end.
        assertTrue(activity.getSharedPreferences("EventTracker", Context.MODE_PRIVATE).getLong("sessionEnd", 0) > 0);
    }

    @Test
    public void ageGateChangeSignalsTheGameOnce() {
        AGM.setMonitor("Game");
        // The same event is fired twice, but only one message may reach the game.
        EventBus.getInstance().fireEvent(-1200, Boolean.TRUE);
        EventBus.getInstance().fireEvent(-1200, Boolean.TRUE);
        assertEquals(1, messages().size());
        assertEquals("Game.AgeGateUpdate()", messages().get(0));
        // The asserts expect successive calls to return 1 and then 2.
        assertEquals(1, AGM.update());
        assertEquals(2, AGM.update());
    }

    @Test
    public void backendConfigurationReachesTheGameOnceMonitored() {
        // Fired before any monitor is set, so no message may be sent yet.
        EventBus.getInstance().fireEvent(-1101, null);
        assertTrue(messages().isEmpty());
        CFC.setMonitor("Game");
        // Setting the monitor sends the earlier event as the first message, with the value 1.
        assertEquals("Game.BackendConfiguration(1)", messages().get(0));
        EventBus.getInstance().fireEvent(-1100, null);
        // A later -1100 event gives the value 0, checked as the newest message.
        assertEquals("Game.BackendConfiguration(0)", messages().get(messages().size() - 1));
    }
}
