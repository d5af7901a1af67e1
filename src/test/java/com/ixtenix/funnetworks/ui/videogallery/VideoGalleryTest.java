/*
 * Opens the video gallery from a grid-supplied URL and walks a fullscreen video in and out of its
 * web view. The URL is stored from the grid before the server is stopped. The gallery opens as a
 * dialog, sending the game an ad event and a soft pause message. Closing the dialog sends the
 * matching pair.
 */
package com.ixtenix.funnetworks.ui.videogallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.videogallery.webview.VideoEnabledWebView;
import com.ixtenix.talkingtomjetski2.MainActivity;
import com.unity3d.player.UnityPlayer;
import com.welletec.o7bridge.ADC;

import localserver.LocalBackend;
import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class VideoGalleryTest {

    @Test
    public void galleryOpensOverTheGameAndPlaysVideosFullscreen() throws Exception {
        LocalServer server = LocalBackend.start(RuntimeEnvironment.getApplication());
        JSONObject grid = new JSONObject(LocalBackend.file(server, "grid.json"));
        String galleryUrl = server.baseUrl() + "/gallery.html";
        // The grid gets the gallery's URL and is served before the activity starts.
        server.serve(LocalBackend.GRID_PATH, grid.put("videoGalleryHtmlUrl", galleryUrl).toString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalBackend.await(() -> activity.getSharedPreferences(GridManager.PREFS, 0).contains("videoGalleryHtmlUrl"));
        // Once the URL is saved the server is stopped, so opening the gallery depends on the saved
        // value.
        server.stop();
        // Start-up messages are dropped so the lists below hold only the gallery's.
        UnityPlayer.messages.clear();
        ADC.setMonitor("Game");
        ADC.openVideoGallery();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        VideoEnabledWebView webView = (VideoEnabledWebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(galleryUrl, shadowOf(webView).getLastLoadedUrl());
        assertEquals("[Game.AdEvent(GS), Game.SoftPause(G1)]", UnityPlayer.messages.toString());

        // The page plays a video fullscreen, then leaves fullscreen.
        WebChromeClient chromeClient = shadowOf(webView).getWebChromeClient();
        FrameLayout videoFrame = new FrameLayout(activity);
        videoFrame.addView(new VideoView(activity));
        // Showing a custom view attaches the video frame to the web view and switches to
        // landscape.
        chromeClient.onShowCustomView(videoFrame, null);
        assertSame(webView, videoFrame.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Back closes the fullscreen video; the next back is no longer taken by the video.
        assertTrue(webView.onBackPressed());
        assertEquals(null, videoFrame.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(webView.onBackPressed());
        chromeClient.onShowCustomView(videoFrame, null);
        assertSame(webView, videoFrame.getParent());
        // Leaving fullscreen from the page restores the same state as back does.
        chromeClient.onHideCustomView();
        assertEquals(null, videoFrame.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(webView.onBackPressed());

        dialog.onBackPressed();
        // Idling lets the dismissal's posted work run before the dialog and messages are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals("[Game.AdEvent(GS), Game.SoftPause(G1), Game.AdEvent(GC), Game.SoftPause(G0)]", UnityPlayer.messages.toString());
    }
}
