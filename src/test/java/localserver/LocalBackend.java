package localserver;

import android.content.Context;
import android.net.Uri;

import com.cybeto.sdk.common.util.Utils;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.VersionCodeManager;
import com.mopub.common.MoPub;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the local server with the backend's files (the grid, the ad provider list, the event
 * sink, the news creatives, the game wall SDK's publisher and advertiser configs, its event sink,
 * its offers' icons, click URLs and video, MoPub's creative, the S2S templates and their ads) and
 * points the app's kept backend host list, the SDK's backend override and MoPub's ad server at it,
 * as a run before this one left it, so no request goes to a host the code names.
 */
public class LocalBackend {

    public static final String GRID_PATH = "/rest/talkingFriends/";

    public static LocalServer start(Context context) throws IOException {
        LocalServer server = new LocalServer().start()
                .serveFile(GRID_PATH, "grid.json")
                .serveFile("/rest/ads/providers/", "providers.json")
                .serveFile("/m/ad", "mopub-creative.html")
                .serve("/rest/events/", "{}")
                .serveFile("/rest/publisher/v4/devices/", "bee7_config.json")
                .serveFile("/rest/advertiser/v1/devices/", "bee7_advertiser.json")
                .serve("/rest/event/v3/events/", "{}");
        // the news creatives' images (any image will do) and their impression and click URLs
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
        byte[] mp4 = Files.readAllBytes(Paths.get("src/main/res/raw/splash_o7_video.mp4"));
        for (String creative : new String[] {"auto1", "auto2", "manual1", "manual2", "button1", "button2"}) {
            server.serve("/promo/" + creative + ".png", image)
                    .serve("/promo/impression/" + creative, "")
                    .serve("/promo/click/" + creative, "");
        }
        // the game wall offers' icons and creative, their click URLs (to the store) and the video
        // offer's video (any will do); the platform's media player, as Robolectric has it, learns
        // the length of a video it opens from the file the server serves
        server.serve("/icon/puzzle.png", image)
                .serve("/icon/racer.png", image)
                .serve("/creative/racer.png", image)
                .redirect("/click/puzzle", "market://details?id=com.example.puzzle")
                .redirect("/click/racer", "market://details?id=com.example.racer")
                .serve("/video/racer.mp4", mp4);
        // the S2S templates, their ad server's VAST and MRAID answers, the clip and the tracking URLs
        server.serveFile("/templates/banner.html.gz", "templates/banner.html")
                .serveFile("/templates/clip.html.gz", "templates/clip.html")
                .serveFile("/vast.xml", "vast.xml")
                .serveFile("/mraid.html", "mraid.html")
                .serve("/media/clip.mp4", mp4);
        for (String path : new String[] {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile",
                "complete", "close", "click", "banner-click"}) {
            server.serve("/track/" + path, "");
        }
        // the system's media player plays the served clip (as 20 s long) and the wall's video (its own length)
        final String video = server.baseUrl() + "/video/racer.mp4";
        final DataSource clip = DataSource.toDataSource(server.baseUrl() + "/media/clip.mp4");
        // 20000 ms long and prepared without delay; the racer video's length is read from the
        // served file; any other source gets no info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(clip) ? new ShadowMediaPlayer.MediaInfo(20000, 0)
                : source.equals(DataSource.toDataSource(video)) ? videoInfo(video) : null);
        FunNetworks.setHplList(context, server.baseUrl());
        Utils.overrideBackendUrl(context, server.baseUrl());
        MoPub.adServerUrl = server.baseUrl();
        VersionCodeManager.onVersionChangeHandled(context);
        return server;
    }

    /** The video's length from its MP4 header, read as ExoPlayer's extractor reads it; null when it can't be. */
    private static ShadowMediaPlayer.MediaInfo videoInfo(String url) {
        try {
            // Cast to int because MediaInfo takes the length as an int.
            return new ShadowMediaPlayer.MediaInfo((int) new ExtractorMediaSource.Factory(() -> uri -> new URL(uri.toString()).openStream())
                    .createMediaSource(Uri.parse(url)).load(), 0);
        } catch (IOException e) {
            // When the header can't be read, the provider gives no info for that video.
            return null;
        }
    }

    /** A data file of stubs/localserver/ as the server serves it ("${baseUrl}" as its URL). */
    public static String file(LocalServer server, String fileName) throws IOException {
        // The path is relative to the working directory; the literal text "${baseUrl}" is
        // replaced, with no other templating.
        return new String(Files.readAllBytes(Paths.get("stubs/localserver", fileName)), StandardCharsets.UTF_8)
                .replace("${baseUrl}", server.baseUrl());
    }

    /** Lets the main looper's clock run that long, and the app's other threads with it. */
    public static void runFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        try {
            // The looper's clock is not real time, so the app's other threads get a real sleep of
            // a fifth of the span plus 5 ms: runFor(50) sleeps 15 ms, runFor(0) still sleeps 5 ms.
            Thread.sleep(millis / 5 + 5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the app until the grid is kept and its providers have reached their managers. */
    public static void awaitGrid(final Context context) {
        await(() -> context.getFileStreamPath("jsonResponse").exists());
        // the grid's providers reach their managers on other threads after the file is kept
        for (long settle = System.currentTimeMillis() + 1000; System.currentTimeMillis() < settle; ) {
            runFor(50);
        }
    }

    /** Runs the app until the list (the game's messages, what a test heard) holds the item. */
    public static void await(final List<String> list, final String item) {
        runUntil(() -> copy(list).contains(item));
        // The message shows what the list held, so a timeout shows what did arrive.
        assertTrue(item + " in " + copy(list), copy(list).contains(item));
    }

    public static List<String> copy(List<String> list) {
        // Copies under the list's own lock; this helps only if the app's threads add to the list
        // while holding that same lock.
        synchronized (list) {
            return new ArrayList<String>(list);
        }
    }

    /** Runs the app until the condition holds, and fails the test if it does not. */
    public static void await(BooleanSupplier condition) {
        runUntil(condition);
        // Checked again after the wait, so a condition still false at the time limit fails here.
        assertTrue(condition.getAsBoolean());
    }

    private static void runUntil(BooleanSupplier condition) {
        // 15 s of real time; at 15 ms of sleep per round that is about 1000 rounds, about 50 s of
        // looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            runFor(50);
        }
    }
}
