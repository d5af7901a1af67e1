/*
 * start() lays the start grid over grid.json, boots MainActivity and waits for the grid download.
 * It then takes the calls from launcher.args in order: the system actions are handled directly,
 * and every other word goes through call, invoke and convert, which find a public method or
 * constructor by reflection and turn text into its arguments. After each call the main looper is
 * idled, openStarted opens the activities the app asked for, and top() brings the windows list up
 * to date by adding dialogs and closing finished windows. The windows list, whose first entry is
 * always the main activity's controller, is shared by top, openStarted, tap and the output. The
 * ahead field, grown while time passes, lets fireAlarms judge RTC alarms by the app's clock.
 */
package com.ixtenix.talkingtomjetski2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.grid.GridManager;
import com.unity3d.player.UnityPlayer;
import com.welletec.notifications.Receiver;

import localserver.LocalBackend;
import localserver.LocalServer;
import localserver.S2STemplateScript;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The program's start (mvn -q test -Pstart): Robolectric is the host. It starts the local backend
 * server (stubs/localserver), creates the application and the main activity, lets the main looper
 * run, makes the game's calls named on the command line (-Dargs="ADC.showBannerAd CFC.setMonitor:Game",
 * see the README's start section) and does the system's part (back, taps, pause and resume, alarms,
 * notifications, links, a display cutout, the activities the app starts), then prints the messages
 * sent to the game, the requests, the app's log, the notifications and the view trees, and writes
 * target/screenshot.png (the top window). The grid is grid.json with grid-start.json's (or -Dgrid's
 * file's) parts on top.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * The application that Robolectric created, used for system services, broadcasts and started
     * intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in start() before any call is made; call and convert rely on it for "activity." calls,
     * "activity" arguments, resources and native ad views.
     */
    private MainActivity activity;
    /** The open windows, the top one last: the activities' controllers and the dialogs. */
    private final List<Object> windows = new ArrayList<>();
    /** How far the app's clock (the looper's) has run ahead of real time. */
    private long ahead;

    @Test
    public void start() throws Exception {
        LocalServer server = LocalBackend.start(app);
        // the start's grid: the default one with the parts of grid-start.json (or -Dgrid's file) on
        // top; a grid.json that is not JSON is served as it is (the app's error path)
        JSONObject grid = null;
        try {
            // If grid.json is not JSON, the catch leaves grid null, so the override file is not
            // read and nothing else is served in its place.
            grid = new JSONObject(LocalBackend.file(server, "grid.json"));
        } catch (JSONException e) {
            System.out.println("== grid.json is served as it is: " + e.getMessage());
        }
        if (grid != null) {
            JSONObject start = new JSONObject(LocalBackend.file(server, System.getProperty("launcher.grid")));
            // Only top-level keys are laid over: a key found in the start file replaces
            // grid.json's whole value for that key, with no deep merge.
            for (Iterator<String> keys = start.keys(); keys.hasNext(); ) {
                String key = keys.next();
                grid.put(key, start.get(key));
            }
            server.serve(LocalBackend.GRID_PATH, grid.toString());
        }
        // Index 0 of windows is this controller; top() never removes it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        windows.add(controller);
        ShadowLooper.idleMainLooper();
        // the grid downloads on its own thread: wait (10 s at most) until it is over
        for (int i = 0; i < 100 && (server.requests().isEmpty() || GridManager.isDownloading()); i++) {
            Thread.sleep(100);
        }
        // The extra pause and idle let the callbacks that the finished download posted to the main
        // looper run.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();

        // calls are apart by spaces; a part in '' may hold spaces
        Matcher calls = Pattern.compile("(?:'[^']*'|\\S)+").matcher(System.getProperty("launcher.args", ""));
        Object it = null;
        while (calls.find()) {
            String call = calls.group().replace("'", "");
            // A limit of -1 keeps trailing empty parts, so "notify:1:Hi:" gives four parts, the
            // last one empty, and parts[3] exists.
            String[] parts = call.split(":", -1);
            if (call.equals("${args}")) {
                continue;
            } else if (parts[0].matches("back|tap|pause|resume|notify|open|cutout")) {
                System.out.println("== system: " + call);
            }
            if (call.startsWith("+")) {
                System.out.println("== " + call + " ms pass");
                // the app's own threads (the backends' answers) get real time beside it; a long
                // time (a day for a re-engagement notification) passes in 600 steps
                long total = Long.parseLong(call.substring(1));
                // For a day (86400000 ms) the step is 144000 ms, in 600 steps; for 1000 ms it is
                // 50 ms (1000/600 rounds down to 1), in 20 steps.
                long step = Math.max(50, total / 600);
                for (long passed = 0; passed < total; passed += step) {
                    long real = System.currentTimeMillis();
                    ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
                    // Real time given per step: for a 144000 ms step, min(144000, 250)/5 + 5 = 55
                    // ms; for a 50 ms step, 15 ms.
                    Thread.sleep(Math.min(step, 250) / 5 + 5);
                    // Adds how far this step's looper time outran the real time that passed, so
                    // that the wall clock plus ahead matches the app's clock for RTC alarms.
                    ahead += step - (System.currentTimeMillis() - real);
                    fireAlarms();
                    S2STemplateScript.runLoaded(server); // the S2S templates' script (the WebView runs none)
                }
            } else if (call.equals("back")) {
                Window window = window(top());
                // Down and then up, sent to the top window, so an open dialog gets the back key
                // before the activity does.
                window.getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (parts[0].equals("tap")) {
                // The view tree is measured and laid out first, so that lookups and clicks work on
                // views with real sizes.
                tap(layout(window(top()).getDecorView()), parts[1]);
            } else if (call.equals("pause")) {
                // pause and resume act on the main activity's controller only, not on activities
                // opened later.
                controller.pause();
            } else if (call.equals("resume")) {
                controller.resume();
            } else if (parts[0].equals("notify")) {
                // The format is notify:id:title:text; a non-numeric id throws and ends the run.
                deliver(new Intent(app, Receiver.class).putExtra(Receiver.ID_EXTRA, Integer.parseInt(parts[1]))
                        .putExtra(Receiver.TITLE_EXTRA, parts[2]).putExtra(Receiver.TEXT_EXTRA, parts[3]));
            } else if (parts[0].equals("open")) {
                // Drops "open:" and keeps everything after it, colons included, as the link's URI.
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(call.substring(5))));
            } else if (parts[0].equals("cutout")) {
                int height = Integer.parseInt(parts[1]);
                // A cutout of the given height along the top edge, with its bounding rectangle
                // from x 440 to 640.
                DisplayCutout cutout = new DisplayCutout(Insets.of(0, height, 0, 0), null, new Rect(440, 0, 640, height), null, null);
                activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
            } else {
                // Any other word is a game call.
                Object result = call(parts, it);
                System.out.println("== game calls " + call + " -> " + result);
                // the game keeps the objects it gets back (not plain values) for its next calls
                it = result == null || result.getClass().getName().startsWith("java.lang.") ? it : result;
            }
            // After every call: run the posted work, open the activities that were started, and
            // let top() take in new dialogs and close finished windows.
            ShadowLooper.idleMainLooper();
            openStarted();
            top();
        }

        System.out.println("== messages sent to the game");
        for (String message : LocalBackend.copy(UnityPlayer.messages)) {
            System.out.println(message);
        }
        System.out.println("== requests to the local server " + server.baseUrl());
        for (LocalServer.Request request : server.requests()) {
            System.out.println(request);
        }
        System.out.println("== log (info and above)");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Log.INFO and above, so verbose and debug lines are left out.
            if (item.type >= Log.INFO) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        System.out.println("== notifications");
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Brings the windows list up to date once more, so the printed trees match what is open
        // now.
        top();
        for (Object window : windows) {
            System.out.println("== view tree of " + (window instanceof Dialog ? window : ((ActivityController<?>) window).get()).getClass().getName());
            printTree(layout(window(window).getDecorView()), "");
        }

        // The same 1080x1920 size that layout() measures with; only the top window is drawn.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        window(top()).getDecorView().draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        // target may not exist yet when the run starts.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screenshot " + file.getAbsolutePath());
    }

    /**
     * Makes a call of the game: a static one, "ADC.showBannerAd", "CFC.setMonitor:Game" (a bridge's)
     * or "com.ixtenix.o7sdk.O7SDK.newsShown:false"; a constructor, "com.ixtenix.o7sdk.O7Events.new:activity";
     * or one on what the previous call returned, "it.signIn", or on the main activity,
     * "activity.getGameWallManager.show" (each name but the last takes no arguments).
     */
    private Object call(String[] parts, Object it) throws Exception {
        String[] names;
        Object target;
        // "activity.getGameWallManager.show" gives the target activity and the names
        // getGameWallManager and show; each name is called on what the previous one returned.
        if (parts[0].startsWith("it.") || parts[0].startsWith("activity.")) {
            target = parts[0].startsWith("it.") ? it : activity;
            names = parts[0].substring(parts[0].indexOf('.') + 1).split("\\.");
        } else {
            // The last dot splits class from method, so "com.a.B.m" gives class com.a.B and method
            // m.
            int dot = parts[0].lastIndexOf('.');
            String className = parts[0].substring(0, dot);
            if (className.startsWith("billingstore.")) {
                throw new IllegalArgumentException("The start makes no purchase: " + parts[0]);
            }
            // A class name without a package, such as ADC, is looked up in the bridge package.
            target = Class.forName(className.contains(".") ? className : "com.welletec.o7bridge." + className);
            names = new String[] {parts[0].substring(dot + 1)};
        }
        for (int n = 0; n < names.length; n++) {
            // Only the last name gets the arguments after the first colon; earlier names are
            // called with none.
            String[] args = n == names.length - 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0];
            target = invoke(target, names[n], args);
        }
        return target;
    }

    /** Calls the method (or "new", the constructor) that takes these arguments; a Class target is a static call. */
    private Object invoke(Object target, String name, String[] args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // getMethods includes inherited public methods; getConstructors returns only public
        // constructors.
        for (Executable executable : name.equals("new") ? type.getConstructors() : type.getMethods()) {
            // Candidates are matched by name and argument count; when an argument cannot be
            // converted, the next overload is tried.
            if ((name.equals("new") || executable.getName().equals(name)) && executable.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                try {
                    for (int i = 0; i < args.length; i++) {
                        values[i] = convert(executable.getParameterTypes()[i], args[i]);
                    }
                } catch (IllegalArgumentException e) {
                    // convert signals a mismatch with IllegalArgumentException;
                    // NumberFormatException is a subclass of it, so a bad number also moves on to
                    // the next candidate.
                    continue;
                }
                // Needed for public members declared in a class that is not public.
                executable.trySetAccessible();
                // A Class target means a static call, so the receiver is null.
                return executable instanceof Method ? ((Method) executable).invoke(target instanceof Class ? null : target, values)
                        : ((Constructor<?>) executable).newInstance(values);
            }
        }
        throw new IllegalArgumentException("No method " + type.getName() + "." + name + " for " + Arrays.toString(args));
    }

    /** An argument as the parameter's type takes it (see the README's start section). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(Class<?> type, String value) {
        // The special words are checked first, so a parameter that the activity cannot fill, such
        // as a String, still receives "activity" as plain text further down.
        if (value.equals("activity") && type.isInstance(activity)) {
            return activity;
        } else if (value.equals("proxy") && type.isInterface()) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                // Object's own methods are answered directly, so the proxy can sit in maps and
                // logs without being printed as a call.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName() + " proxy";
                }
                StringBuilder heard = new StringBuilder();
                for (int i = 0; args != null && i < args.length; i++) {
                    heard.append(i == 0 ? "" : ", ").append(show(args[i]));
                }
                System.out.println("== game's " + type.getSimpleName() + " hears " + method.getName() + "(" + heard + ")");
                // A primitive return type gets its zero from a one-element array, for example 0
                // for int and false for boolean; other types get null. void is excluded because no
                // void array can be made.
                return method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                        ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null;
            });
        } else if (value.equals("views") && type == Map.class) {
            return views();
        } else if (value.startsWith("@") && type == int.class) {
            // "@name" becomes the resource id of that name in the app's package, or 0 if there is
            // none.
            return activity.getResources().getIdentifier(value.substring(1), null, activity.getPackageName());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(value);
        } else if (type == List.class) {
            // For example, "a,b" becomes the list ["a", "b"].
            return Arrays.asList(value.split(","));
        } else if (type.isEnum()) {
            // An unknown constant name throws IllegalArgumentException, so invoke tries the next
            // overload.
            return Enum.valueOf((Class) type, value);
        } else if (type.isInstance(value)) {
            return value;
        }
        throw new IllegalArgumentException(value + " is no " + type.getName());
    }

    /** A value as the game reads it: an object without its own toString by its fields. */
    private static String show(Object value) throws IllegalAccessException {
        // Object's default toString is the class name followed by "@" and a hash; any other text
        // is kept as it is.
        if (value == null || !value.toString().startsWith(value.getClass().getName() + "@")) {
            return String.valueOf(value);
        }
        StringBuilder fields = new StringBuilder();
        // Lists the class's own instance fields (not inherited ones); for example, a class with
        // fields id and amount prints as Reward{id=x, amount=5}.
        for (Field field : value.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.trySetAccessible()) {
                fields.append(fields.length() == 0 ? "" : ", ").append(field.getName()).append('=').append(field.get(value));
            }
        }
        return value.getClass().getSimpleName() + "{" + fields + "}";
    }

    /** The game's own layout for a native ad: plain views in a frame on the main activity. */
    private Map<String, View> views() {
        Map<String, View> views = new HashMap<>();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        views.put("NativeAdsContainerView", layout);
        views.put("NativeAdsIconView", new ImageView(activity));
        views.put("NativeAdsTitleLabel", new TextView(activity));
        views.put("NativeAdsDescriptionLabel", new TextView(activity));
        views.put("NativeAdsCtaButton", new Button(activity));
        views.put("NativeAdsMediaView", new LinearLayout(activity));
        // The child order is icon, title, description, media and then the button.
        for (String key : new String[] {"NativeAdsIconView", "NativeAdsTitleLabel", "NativeAdsDescriptionLabel",
                "NativeAdsMediaView", "NativeAdsCtaButton"}) {
            layout.addView(views.get(key));
        }
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(layout);
        // The frame takes the full width and only the height its content needs, laid over the
        // game's content.
        activity.addContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return views;
    }

    /** Opens the app's own activities that the app started, as Android does; prints other intents. */
    @SuppressWarnings("unchecked")
    private void openStarted() throws ClassNotFoundException {
        // Takes started intents one at a time until none is left, including intents started by
        // activities opened inside this loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // An already open window for the same activity class as the one the intent resolves
            // to, if there is one.
            Object running = info == null ? null : windows.stream().filter(window -> window instanceof ActivityController
                    && ((ActivityController<?>) window).get().getClass().getName().equals(info.activityInfo.name)).findFirst().orElse(null);
            // LAUNCH_MULTIPLE is the standard mode; any other mode delivers the intent to the open
            // instance instead of opening a new one.
            if (running != null && info.activityInfo.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
                // a single task or top activity that is open gets the intent (paused for it when on top)
                System.out.println("== the app hands " + info.activityInfo.name + " " + intent.toUri(0));
                if (running == top(ActivityController.class)) {
                    ((ActivityController<?>) running).pause().newIntent(intent).resume();
                } else {
                    ((ActivityController<?>) running).newIntent(intent);
                }
            } else if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                System.out.println("== the app opens " + info.activityInfo.name);
                ((ActivityController<?>) top(ActivityController.class)).pause();
                ActivityController<?> opened = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), intent)
                        .setup().windowFocusChanged(true);
                windows.add(opened);
                // Surfaces are created after setup, once the views exist.
                createSurfaces(opened.get().getWindow().getDecorView());
            } else {
                // Intents for other packages, or ones that resolve to nothing, are only printed.
                System.out.println("== the app starts " + intent.toUri(0));
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The system creates the surfaces of an opened activity's surface views (a video's). */
    private static void createSurfaces(View view) {
        // Calls surfaceCreated on every callback registered with the shadow's fake holder, then
        // walks down into the children.
        if (view instanceof SurfaceView) {
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(((SurfaceView) view).getHolder());
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The top window: the last dialog shown or activity opened that is still open. */
    private Object top() {
        // Adds every dialog that is showing and not yet listed, in the order the shadow recorded
        // them.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !windows.contains(dialog)) {
                windows.add(dialog);
            }
        }
        // Stops before index 0, so the main activity is never removed.
        for (int i = windows.size() - 1; i > 0; i--) {
            Object window = windows.get(i);
            // A dialog that is no longer showing, or an activity that is finishing, is dropped.
            if (window instanceof Dialog ? !((Dialog) window).isShowing() : ((ActivityController<?>) window).get().isFinishing()) {
                windows.remove(i);
                if (window instanceof ActivityController) {
                    ((ActivityController<?>) window).pause().stop().destroy();
                    ((ActivityController<?>) top(ActivityController.class)).resume();
                }
            }
        }
        // After pruning, the last entry is the top window.
        return windows.get(windows.size() - 1);
    }

    private Object top(Class<?> kind) {
        // Searches from the end; index 0 always holds an activity controller, so a search for
        // ActivityController ends there at the latest.
        for (int i = windows.size() - 1; ; i--) {
            if (kind.isInstance(windows.get(i))) {
                return windows.get(i);
            }
        }
    }

    /**
     * The window of a dialog, or of the activity behind a controller.
     */
    private static Window window(Object window) {
        return window instanceof Dialog ? ((Dialog) window).getWindow() : ((ActivityController<?>) window).get().getWindow();
    }

    /** Fires the alarms that have fallen due (RTC ones by the app's clock), as AlarmManager does. */
    private void fireAlarms() throws ReflectiveOperationException {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Iterates over a copy, because cancelling an alarm changes the shadow's list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadowOf(alarms).getScheduledAlarms())) {
            // RTC_WAKEUP and RTC are the types up to RTC, and they are judged by the wall clock
            // plus ahead; the elapsed types are judged by SystemClock.elapsedRealtime. Alarms
            // without a PendingIntent are skipped.
            if (alarm.operation != null && alarm.triggerAtTime
                    <= (alarm.type <= AlarmManager.RTC ? System.currentTimeMillis() + ahead : SystemClock.elapsedRealtime())) {
                // Cancelled before delivery, so the next step does not fire the same alarm again.
                alarms.cancel(alarm.operation);
                deliver(shadowOf(alarm.operation).getSavedIntent());
            }
        }
    }

    /** A broadcast: to the manifest's receiver that the intent names, or to the registered ones. */
    private void deliver(Intent intent) throws ReflectiveOperationException {
        System.out.println("== broadcast " + intent.toUri(0));
        // Without a component, the broadcast goes to the receivers registered with the
        // application.
        if (intent.getComponent() == null) {
            app.sendBroadcast(intent);
            return;
        }
        ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getConstructor().newInstance()).onReceive(app, intent);
    }

    /** Clicks the view with that text or content description, or the list row that holds it. */
    private static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new IllegalArgumentException("No view shows " + text);
        }
        // Climbs to the first clickable ancestor, stopping at a list row so the list handles the
        // click.
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            // A list row is clicked through the list, with its position and id, so the list's item
            // listener runs.
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    private static View find(View view, String text) {
        // Depth-first, returning the first match; only the matched view itself must be visible,
        // while the children of a hidden parent are still searched.
        if (view.getVisibility() == View.VISIBLE && text.equals(String.valueOf(label(view)))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static CharSequence label(View view) {
        // Buttons are TextViews too; a view with no description gives null, which find compares as
        // the text "null".
        return view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
    }

    private static View layout(View root) {
        // Both dimensions are exact, the same 1080x1920 used for the screenshot.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Runs the work that layout posted to the main looper.
        ShadowLooper.idleMainLooper();
        return root;
    }

    private static void printTree(View view, String indent) {
        CharSequence label = label(view);
        // For example: android.widget.TextView 200x50+0+100 "OK" (checked); an empty label is left
        // out.
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + "+" + view.getLeft() + "+" + view.getTop() + (label == null || label.length() == 0 ? "" : " \"" + label + "\"")
                + (view instanceof Checkable && ((Checkable) view).isChecked() ? " (checked)" : "")
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTree(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
