package com.ixtenix.talkingtomjetski2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.grid.GridManager;
import com.unity3d.player.UnityPlayer;

import localserver.LocalBackend;
import localserver.LocalServer;
import localserver.S2STemplateScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * The program's start (mvn -q test -Pstart): Robolectric is the host. It starts the local backend
 * server (stubs/localserver), creates the application and the main activity, lets the main looper run, makes the game's bridge calls named on the
 * command line (-Dargs="ADC.showBannerAd CFC.setMonitor:Game"; a List argument is comma-separated, and
 * "+2000" lets 2000 ms pass on the looper's clock), then prints the messages sent to the game and
 * the view tree, and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        LocalServer server = LocalBackend.start(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        // the grid downloads on its own thread: wait (10 s at most) until it is over
        for (int i = 0; i < 100 && (server.requests().isEmpty() || GridManager.isDownloading()); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();

        String args = System.getProperty("launcher.args", "");
        for (String call : args.trim().split("\\s+")) {
            if (call.isEmpty() || call.equals("${args}")) {
                continue;
            }
            if (call.startsWith("+")) {
                System.out.println("== " + call + " ms pass");
                // the app's own threads (the backends' answers) get real time beside it
                for (long passed = 0; passed < Long.parseLong(call.substring(1)); passed += 50) {
                    LocalBackend.runFor(50);
                    S2STemplateScript.runLoaded(server); // the S2S templates' script (the WebView runs none)
                }
                continue;
            }
            if (call.startsWith("activity.")) {
                // the game reaches the activity's own parts, "activity.getGameWallManager.show"
                Object target = activity;
                for (String name : call.substring("activity.".length()).split("\\.")) {
                    target = target.getClass().getMethod(name).invoke(target);
                }
                System.out.println("== game calls " + call + " -> " + target);
            } else {
                callBridge(call);
            }
            ShadowLooper.idleMainLooper();
        }

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();

        System.out.println("== messages sent to the game");
        synchronized (UnityPlayer.messages) {
            for (String message : UnityPlayer.messages) {
                System.out.println(message);
            }
        }
        System.out.println("== requests to the local server " + server.baseUrl());
        for (LocalServer.Request request : server.requests()) {
            System.out.println(request);
        }
        System.out.println("== view tree");
        printTree(root, "");

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screenshot " + file.getAbsolutePath());
    }

    /**
     * Calls a static method the game calls: a bridge's, "ADC.showBannerAd" or "CFC.setMonitor:Game"
     * (arguments after ':'), or another class's by its full name,
     * "com.ixtenix.o7sdk.O7SDK.newsShown:false".
     */
    private static void callBridge(String call) throws Exception {
        String[] parts = call.split(":");
        int dot = parts[0].lastIndexOf('.');
        String className = parts[0].substring(0, dot);
        String[] names = {className, parts[0].substring(dot + 1)};
        if (className.startsWith("billingstore.")) {
            throw new IllegalArgumentException("The start makes no purchase: " + call);
        }
        Class<?> bridge = Class.forName(className.contains(".") ? className : "com.welletec.o7bridge." + className);
        Object[] arguments = new Object[parts.length - 1];
        for (int i = 1; i < parts.length; i++) {
            arguments[i - 1] = parts[i];
        }
        for (Method method : bridge.getMethods()) {
            if (method.getName().equals(names[1]) && method.getParameterTypes().length == arguments.length) {
                Class<?>[] types = method.getParameterTypes();
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == boolean.class) {
                        arguments[i] = Boolean.valueOf((String) arguments[i]);
                    } else if (types[i] == int.class) {
                        arguments[i] = Integer.valueOf((String) arguments[i]);
                    } else if (types[i] == List.class) {
                        arguments[i] = Arrays.asList(((String) arguments[i]).split(","));
                    }
                }
                System.out.println("== game calls " + call + " -> " + method.invoke(null, arguments));
                return;
            }
        }
        throw new IllegalArgumentException("No bridge method " + call);
    }

    private static void printTree(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTree(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
