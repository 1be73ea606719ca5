/*
 * The start: Robolectric creates the application and the manifest's launcher activity and runs its
 * start sequence with the Unity stand-in; each activity that the app starts in turn is created from
 * its intent, a started service is created and given its command, alarms go off and scheduled jobs
 * run when they are due (wall-clock alarms by the wall clock that the app reads). Then it plays the part of
 * Unity's scripts: it reads a plain text file of calls (-Dcalls=FILE), one a line, and makes each
 * as AndroidJavaClass, AndroidJavaObject and AndroidJavaProxy would, by reflection on the main
 * thread, then lets the main looper and the app's background threads run. It prints each line's
 * return value, every UnitySendMessage (the stand-in prints those), the texts of the views on
 * screen, and saves a PNG of the top window (-Dpng=FILE, target/start.png by default).
 * It asserts nothing; the test run leaves it out (mvn test -Dtest=AppStart -Dcalls=FILE runs it).
 */
package com.privotix.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;
import com.android.apps.ShadowVirtualDisplay;
import com.android.apps.SystemApps;
import com.android.providers.media.MediaProvider;
import com.cleanmaster.api.BoostService;
import com.facebook.internal.FacebookDialogBase;
import com.oplus.ocs.out.OpenCapabilityThirdProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBatteryManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A video view plays its clip on the app's clock, as on a phone.
// A widget's views are applied on the home screen's UI thread, as a launcher does (AppStart.WidgetHost).
@Config(shadows = {ShadowPlayingVideoView.class, AppStart.WidgetHost.class})
// The main looper runs on its own thread, as on a device: the app re-enters Looper.loop() from a
// main-thread message (ExceptionHandler), which would never hand a paused test thread back.
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AppStart {
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final Map<Integer, Long> jobsSeen = new HashMap<>();
    private long wallClockAhead;
    /** Results kept by `name = chain` lines, as Unity's native plugin keeps the objects it makes. */
    private final HashMap<String, Object> kept = new HashMap<>();
    private final List<Integer> widgets = new ArrayList<>();
    private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();
    private Application app;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        screen();
        frames();
        battery();
        firstDecode();
        // A bound service of the manifest is created and bound, as Android does (in this one process).
        System.setProperty("robolectric.bindRealServices", "true");
        // A window is placed as Android does: its measured size, by its gravity (a dialog's is the
        // centre), then x/y; otherwise Robolectric puts every window at x/y, a dialog at 0, 0.
        System.setProperty("robolectric.windowManager.useRequestedSize", "true");
        // -Dunity.backend=RepackIL2CPP: a repacked IL2CPP build (a device tells it by libResources.so), whose first run extracts Resources.dat.
        if (UnityConfig.kScriptingBackendRepackIL2CPP.equals(System.getProperty("unity.backend"))) {
            Field backend = UnityConfig.class.getDeclaredField("mScriptingBackend");
            backend.setAccessible(true);
            backend.set(null, UnityConfig.kScriptingBackendRepackIL2CPP);
        }
        // As Android does at process start, the manifest's content providers are created first,
        // the highest initOrder first.
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
        for (ProviderInfo provider : providers) {
            System.out.println("PROVIDER " + provider.name);
            Class<? extends ContentProvider> cls = Class.forName(provider.name).asSubclass(ContentProvider.class);
            onMain(() -> Robolectric.buildContentProvider(cls).create(provider));
        }
        vendorPhone();
        facebookApp();
        calendar();
        mediaStore();
        onMain(() -> {
            device();
            return null;
        });
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("START " + launch.getComponent().getClassName());
        open(launch);
        run(Long.getLong("settle", 3000));
        // -Ddeeplink=URI: a link opened while the game runs comes to the launcher, as Android sends it.
        String link = System.getProperty("deeplink");
        if (link != null) {
            System.out.println("DEEPLINK " + link);
            open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setComponent(launch.getComponent()));
            run(Long.getLong("settle", 3000));
        }

        String calls = System.getProperty("calls");
        if (calls != null && !calls.isEmpty()) {
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("CALL " + line);
                try {
                    String name = keptName(line);
                    final String call = name == null ? line : line.substring(line.indexOf('=') + 1).trim();
                    Object result = onMain(() -> new Chain(call).eval());
                    if (name != null) {
                        kept.put(name, result);
                    }
                    System.out.println("RETURN " + show(result));
                } catch (Throwable t) {
                    Throwable cause = t;
                    while ((cause instanceof InvocationTargetException || cause instanceof ExecutionException) && cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    System.out.println("THROWS " + cause);
                }
                run(Long.getLong("wait", 1000));
            }
        }
        // -Dfcm={"k":"v",...}: a remote message arrives, as Google Play services delivers it.
        String fcm = System.getProperty("fcm");
        if (fcm != null) {
            deliverMessage(fcm);
            run(Long.getLong("wait", 1000));
        }
        // -Dhome=MS: the player goes to the home screen and comes back MS ms later: the wall clock
        // that alarms follow moves on by MS, and the app runs 10 s more for what they start.
        String home = System.getProperty("home");
        if (home != null) {
            goHome();
            wallClockAhead = Long.parseLong(home);
            run(10000);
        }
        onMain(() -> {
            showScreen();
            return null;
        });
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("NOTIFICATION " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // The app closes, as the player leaves it: its activities and their frames end with it.
        for (ActivityController<? extends Activity> c : controllers) {
            if (!c.get().isDestroyed()) {
                onMain(() -> c.pause().stop().destroy());
            }
        }
    }

    /**
     * The home screen's widget host: an update from any thread hands over a copy of the views, as
     * the binder call does, and the host applies it on its own UI thread, as a launcher does.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        @Override
        protected void updateAppWidget(int id, RemoteViews views) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.updateAppWidget(id, views);
            } else {
                RemoteViews sent = new RemoteViews(views);
                new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(id, sent));
            }
        }
    }

    /** The message's extras go to the app's messaging service, found by its intent filter. */
    private void deliverMessage(String json) throws Exception {
        System.out.println("FCM " + json);
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        JSONObject message = new JSONObject(json);
        for (java.util.Iterator<String> keys = message.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, message.getString(key));
        }
        for (ResolveInfo service : app.getPackageManager().queryIntentServices(intent, 0)) {
            Class<? extends Service> cls = Class.forName(service.serviceInfo.name).asSubclass(Service.class);
            System.out.println("SERVICE " + cls.getName());
            onMain(() -> Robolectric.buildService(cls, intent).create().startCommand(0, 1));
        }
    }

    /** The top activity is paused and stopped, and the process falls back from the foreground. */
    private void goHome() throws Exception {
        System.out.println("HOME");
        Activity top = top();
        for (ActivityController<? extends Activity> c : controllers) {
            if (c.get() == top && !top.isFinishing()) {
                onMain(() -> c.pause().stop());
            }
        }
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** Sends each alarm whose time has come: wall-clock alarms by the wall clock the app reads. */
    private void fireDueAlarms() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            if (alarm.getTriggerAtMs() <= (wallClock ? System.currentTimeMillis() + wallClockAhead : SystemClock.elapsedRealtime())) {
                System.out.println("ALARM " + shadowOf(alarm.operation).getSavedIntent());
                onMain(() -> {
                    alarms.fireAlarm(alarm);
                    return null;
                });
            }
        }
    }

    /** Runs each scheduled job once its minimum latency has passed on the app's clock. */
    private void runDueJobs() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            long seen = jobsSeen.computeIfAbsent(job.getId(), id -> SystemClock.elapsedRealtime());
            if (SystemClock.elapsedRealtime() < seen + job.getMinLatencyMillis()) {
                continue;
            }
            scheduler.cancel(job.getId());
            jobsSeen.remove(job.getId());
            Class<? extends JobService> cls = Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
            System.out.println("JOB " + cls.getName() + " " + job.getId());
            JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
            onMain(() -> Robolectric.buildService(cls).create().get().onStartJob(params));
        }
    }

    /**
     * The device's screen before the first activity opens, in Robolectric's qualifiers: by default
     * a phone held sideways (w800dp-h360dp-land), as the game's activity asks; -Dqualifiers=... gives another.
     */
    private static void screen() {
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "w800dp-h360dp-land"));
    }

    /**
     * Frames come as the app's clock moves on, as a display draws them. Otherwise each frame moves
     * the clock on by itself, as fast as the main thread draws: an endless animation (the login
     * screen's pulsing network line) would run the clock ahead, and every time-out fire at once.
     */
    private static void frames() {
        ShadowChoreographer.setPaused(true);
    }

    /**
     * The process's first decode of a bitmap file, made here on the main thread: under native
     * graphics, the first such decodes made at once by several threads (the wallpaper's encoder
     * threads) can abort the JVM, whose native code then fails to find a buffer class.
     */
    private static void firstDecode() throws Exception {
        File png = File.createTempFile("first", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        onMain(() -> BitmapFactory.decodeFile(png.getPath()));
        png.delete();
    }

    /**
     * The device's battery as Android reports it: the sticky ACTION_BATTERY_CHANGED of a phone on
     * battery at 31.0 °C, and BatteryManager's current and capacity.
     */
    private void battery() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 310)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3850)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        ShadowBatteryManager battery = shadowOf(app.getSystemService(BatteryManager.class));
        battery.setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -450000);
        battery.setLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    }

    /** -Dvendor.oppo=supported: an OPPO phone, whose system app serves the open-capability provider. */
    private static void vendorPhone() throws Exception {
        if ("supported".equals(System.getProperty("vendor.oppo"))) {
            onMain(() -> Robolectric.buildContentProvider(OpenCapabilityThirdProvider.class).create("com.oplus.ocs.out.OpenCapabilityThirdProvider"));
        }
    }

    /**
     * -Dfacebook.app=<post id>|cancel|error:<message>: the phone has the Facebook app, whose platform
     * activity takes the SDK's dialogs; SystemApps answers them as that setting says.
     */
    private static void facebookApp() throws Exception {
        if (System.getProperty("facebook.app") != null) {
            ComponentName platform = new ComponentName("com.facebook.katana", "com.facebook.katana.PlatformActivity");
            ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            packages.addActivityIfNotPresent(platform);
            IntentFilter filter = new IntentFilter(FacebookDialogBase.ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(platform, filter);
        }
    }

    /** The phone's calendar app, whose provider (the stand-in in stubs/) holds the calendar's events. */
    private static void calendar() throws Exception {
        onMain(() -> Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY));
    }

    /**
     * Answers each new permission request as the player would on the system's dialog: granted, or
     * denied for the permissions that -Ddeny=P,P names (which then want a rationale); the answer
     * reaches the activity's onRequestPermissionsResult.
     */
    private void answerPermissions() throws Exception {
        List<String> deny = Arrays.asList(System.getProperty("deny", "").split(","));
        for (ActivityController<? extends Activity> c : new ArrayList<>(controllers)) {
            ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
            if (asked == null || answered.contains(asked) || c.get().isDestroyed()) {
                continue;
            }
            answered.add(asked);
            int[] results = new int[asked.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                String permission = asked.requestedPermissions[i];
                if (deny.contains(permission)) {
                    results[i] = PackageManager.PERMISSION_DENIED;
                    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
                } else {
                    shadowOf(app).grantPermissions(permission);
                }
            }
            System.out.println("PERMISSIONS " + Arrays.toString(asked.requestedPermissions) + " " + Arrays.toString(results));
            // As the system's permission screen answers: a result for the activity's permission request.
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            onMain(() -> {
                shadowOf(c.get()).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
                return null;
            });
        }
    }

    /** The phone's shared storage, mounted, and its media store (stubs/com/android/providers/media). */
    private static void mediaStore() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        onMain(() -> Robolectric.buildContentProvider(MediaProvider.class).create("media"));
    }

    /**
     * An activity of the phone's own apps started for a result (the screen capture consent, the
     * camera, the gallery, the crop app): the app answers as a user who goes along would
     * (stubs/com/android/apps/SystemApps) and the result goes back to the activity that asked.
     */
    private boolean answered(Intent intent) throws Exception {
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            return true; // the system's permission dialog: answerPermissions() answers it
        }
        Activity asking = top();
        Instrumentation.ActivityResult result = (Instrumentation.ActivityResult) onMain(() -> SystemApps.answer(app, intent));
        if (result == null || asking == null) {
            // Another app's screen that gives no result (the live wallpaper picker, say): only printed.
            if (intent.getComponent() == null && app.getPackageManager().resolveActivity(intent, 0) == null) {
                System.out.println("ACTIVITY outside the app " + intent + " " + intent.getExtras());
                backFromOutside(intent);
                return true;
            }
            return false;
        }
        System.out.println("ACTIVITY " + intent + " answered " + result.getResultCode() + " " + result.getResultData());
        onMain(() -> {
            shadowOf(asking).receiveResult(intent, result.getResultCode(), result.getResultData());
            return null;
        });
        return true;
    }

    /** The compositor draws the screen into each virtual display that mirrors it (a screen capture). */
    private void mirror() throws Exception {
        Activity top = top();
        if (top != null) {
            onMain(() -> ShadowVirtualDisplay.mirror(top.getWindow().getDecorView()));
        }
    }

    /** The name a `name = chain` line keeps its result under, or null. */
    private static String keptName(String line) {
        int eq = line.indexOf(" = ");
        return eq > 0 && line.substring(0, eq).matches("[A-Za-z_]\\w*") ? line.substring(0, eq) : null;
    }

    /**
     * The device as Android shows it to the app (its battery: battery()): a last GPS fix, Wi-Fi on
     * this machine's loopback (so a network scan stays here), connected with internet and the one
     * network (mobile data is off), the JVM's own process id (so /proc/<pid> is this process's),
     * and the memory cleaner app, whose stand-in service (stubs/) answers a bind.
     */
    private void device() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        DhcpInfo wifi = new DhcpInfo();
        wifi.ipAddress = 0x0100007f; // 127.0.0.1, first octet in the low byte
        wifi.netmask = 0xfcffffff; // 255.255.255.252
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(wifi);
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        connectivity.clearAllNetworks();
        connectivity.addNetwork(network, connected);
        connectivity.setNetworkCapabilities(network, capabilities);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        connectivity.setActiveNetworkInfo(connected);
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        Intent cleaner = new Intent("com.cleanmaster.mguard.api.mt.message").setComponent(new ComponentName("com.cleanmaster.mguard", "com.cleanmaster.api.a"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cleaner, cleaner.getComponent(),
                Robolectric.buildService(BoostService.class, cleaner).create().get().onBind(cleaner));
    }

    /** Runs the work on the app's main thread, as Unity's calls arrive there, and returns its result. */
    private static Object onMain(Callable<Object> work) throws Exception {
        return MainThread.call(work);
    }

    /** Creates the activity an intent names and runs it to resumed and focused, as Android would. */
    private void open(Intent given) throws Exception {
        // An implicit intent goes to the app's activity that its filters name, if any; one for
        // another app (a browser, say) is only printed.
        if (given.getComponent() == null) {
            ResolveInfo resolved = app.getPackageManager().resolveActivity(given, 0);
            if (resolved == null || !app.getPackageName().equals(resolved.activityInfo.packageName)) {
                System.out.println("ACTIVITY outside the app " + given);
                backFromOutside(given);
                return;
            }
            given = new Intent(given).setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        }
        final Intent intent = given;
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("ACTIVITY " + intent.getComponent().getClassName() + " is not in the build");
            return;
        }
        // A single-task (or single-top) activity that is already open gets the intent through
        // onNewIntent, as Android delivers it.
        if (app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
            for (ActivityController<? extends Activity> c : controllers) {
                if (c.get().getClass() == cls && !c.get().isFinishing() && !c.get().isDestroyed()) {
                    System.out.println("NEW INTENT " + cls.getName() + " " + intent.getExtras());
                    // Brought to the front with the intent, its window gains focus again.
                    onMain(() -> {
                        c.newIntent(intent).get().onWindowFocusChanged(true);
                        return null;
                    });
                    return;
                }
            }
        }
        if (!controllers.isEmpty()) {
            ActivityController<? extends Activity> top = controllers.get(controllers.size() - 1);
            if (!top.get().isFinishing() && !top.get().isDestroyed()) {
                onMain(() -> top.pause().stop());
            }
        }
        System.out.println("ACTIVITY " + cls.getName() + " " + intent.getExtras());
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = (ActivityController<? extends Activity>) onMain(() -> Robolectric.buildActivity(cls, intent));
        controllers.add(controller);
        // The window gains focus as the system would tell it; the controller's own call idles the
        // main looper from inside it, which never returns once the app loops there itself.
        onMain(() -> {
            controller.setup().get().onWindowFocusChanged(true);
            return null;
        });
    }

    /** Lets the main looper and the background threads run, following started activities and services. */
    private void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            // The main looper runs by itself; only its clock is moved on, 50 ms a step.
            MainThread.step();
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (!answered(next)) {
                    open(next);
                }
            }
            answerPermissions();
            mirror();
            for (ActivityController<? extends Activity> c : new ArrayList<>(controllers)) {
                Activity a = c.get();
                if (a.isFinishing() && !a.isDestroyed()) {
                    System.out.println("FINISH " + a.getClass().getName());
                    onMain(() -> c.pause().stop().destroy());
                }
            }
            fireDueAlarms();
            runDueJobs();
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                if (service.getComponent() == null) {
                    // An implicit intent (with its package) goes to the app's service that its
                    // filters name, if any; any other is only printed.
                    ResolveInfo resolved = app.getPackageManager().resolveService(service, 0);
                    if (resolved == null || !app.getPackageName().equals(resolved.serviceInfo.packageName)) {
                        System.out.println("SERVICE outside the app " + service);
                        continue;
                    }
                    service = new Intent(service).setClassName(resolved.serviceInfo.packageName, resolved.serviceInfo.name);
                }
                if (!app.getPackageName().equals(service.getComponent().getPackageName())) {
                    // Another app's service (one bound with BIND_AUTO_CREATE): that app runs it.
                    continue;
                }
                Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                System.out.println("SERVICE " + cls.getName());
                Intent command = service;
                onMain(() -> Robolectric.buildService(cls, command).create().startCommand(0, 1));
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Prints the texts of the views on screen and saves a PNG of the top window. */
    private void showScreen() throws Exception {
        Activity top = top();
        if (top == null) {
            System.out.println("SCREEN no activity");
            return;
        }
        View base = top.getWindow().getDecorView();
        System.out.println("SCREEN " + top.getClass().getName());
        printTexts(base);
        // A dialog that is showing is a window over the activity: its texts too (once, however
        // often it was shown).
        List<View> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View decor = dialog.getWindow().getDecorView();
            if (dialog.isShowing() && !dialogs.contains(decor)) {
                System.out.println("DIALOG " + dialog.getClass().getName());
                dialogs.add(decor);
                printTexts(decor);
            }
        }
        for (int id : widgets) {
            System.out.println("WIDGET " + id);
            printTexts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id));
        }
        int w = base.getWidth() > 0 ? base.getWidth() : 480;
        int h = base.getHeight() > 0 ? base.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The activity's own window first, whenever it was added, then the windows over it.
        base.draw(canvas);
        drawWindowsAbove(base, dialogs, canvas);
        String png = System.getProperty("png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG " + png);
    }

    /**
     * The windows over the activity's, in the order they were added from the first of its own or
     * its dialogs' on: the dialogs (printed already) and those that the app added through the
     * WindowManager (the floating video player's), each printed as a WINDOW line with its texts;
     * each is drawn at its place.
     */
    private void drawWindowsAbove(View base, List<View> dialogs, Canvas canvas) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        int first = windows.indexOf(base);
        for (View dialog : dialogs) {
            int at = windows.indexOf(dialog);
            first = at >= 0 && at < first ? at : first;
        }
        for (int i = Math.max(first, 0); i < windows.size(); i++) {
            View window = windows.get(i);
            if (window == base) {
                continue;
            }
            if (!dialogs.contains(window)) {
                System.out.println("WINDOW " + window.getClass().getName());
                printTexts(window);
            }
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
    }

    private void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("TEXT " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i));
            }
        }
    }

    private static String show(Object o) {
        if (o != null && o.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(o); i++) {
                items.add(Array.get(o, i));
            }
            return items.toString();
        }
        return String.valueOf(o);
    }

    /** One line of the calls file: `pkg.Class.member(args)...`, `new pkg.Class(args)...`. */
    private final class Chain {
        private final String s;
        private int p;

        Chain(String s) {
            this.s = s;
        }

        Object eval() throws Exception {
            Object target;
            Class<?> cls;
            if (s.startsWith("new ", p)) {
                p += 4;
                String name = dotted();
                cls = Class.forName(name);
                List<Object> args = args();
                target = construct(cls, args);
                cls = target.getClass();
            } else if (kept.containsKey(s.substring(p, identEnd()))) {
                // A kept result, then its members.
                String name = ident();
                target = kept.get(name);
                if (target == null) {
                    return null;
                }
                cls = target.getClass();
            } else if (s.startsWith("bind(", p) || s.startsWith("widget(", p)) {
                target = value();
                cls = target.getClass();
            } else {
                int begin = p;
                String name = dotted();
                // The longest prefix that names a class; the rest are members.
                int cut = name.length();
                cls = null;
                while (cls == null) {
                    cut = name.lastIndexOf('.', cut - 1);
                    if (cut < 0) {
                        throw new ClassNotFoundException(name);
                    }
                    cls = findClass(name.substring(0, cut));
                }
                p = begin + cut;
                target = null;
            }
            while (p < s.length() && s.charAt(p) == '.') {
                p++;
                String member = ident();
                if (p < s.length() && s.charAt(p) == '(') {
                    List<Object> args = args();
                    Method m = (Method) pick(methods(cls, member), args);
                    m.setAccessible(true);
                    Object result = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, convert(m, args));
                    target = keepTarget(m, target) ? target : result;
                } else {
                    Field f = field(cls, member);
                    f.setAccessible(true);
                    target = f.get(Modifier.isStatic(f.getModifiers()) ? null : target);
                }
                if (target == null) {
                    break;
                }
                cls = target.getClass();
            }
            return target;
        }

        private Class<?> findClass(String name) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                int dot = name.lastIndexOf('.');
                if (dot > 0) {
                    return findClass(name.substring(0, dot) + "$" + name.substring(dot + 1));
                }
                return null;
            }
        }

        private String dotted() {
            int start = p;
            while (p < s.length() && (Character.isJavaIdentifierPart(s.charAt(p)) || s.charAt(p) == '.')) {
                p++;
            }
            return s.substring(start, p);
        }

        private int identEnd() {
            int end = p;
            while (end < s.length() && Character.isJavaIdentifierPart(s.charAt(end))) {
                end++;
            }
            return end;
        }

        private String ident() {
            int start = p;
            while (p < s.length() && Character.isJavaIdentifierPart(s.charAt(p))) {
                p++;
            }
            return s.substring(start, p);
        }

        private List<Object> args() throws Exception {
            List<Object> args = new ArrayList<>();
            p++; // (
            skip();
            while (s.charAt(p) != ')') {
                args.add(value());
                skip();
                if (s.charAt(p) == ',') {
                    p++;
                    skip();
                }
            }
            p++; // )
            return args;
        }

        private void skip() {
            while (p < s.length() && s.charAt(p) == ' ') {
                p++;
            }
        }

        /**
         * A call that returns nothing, followed by another link, leaves the chain on its object, as
         * Unity's script makes several calls on one AndroidJavaObject.
         */
        private boolean keepTarget(Method m, Object target) {
            return m.getReturnType() == void.class && target != null && p < s.length() && s.charAt(p) == '.';
        }

        private Object value() throws Exception {
            char c = s.charAt(p);
            if (c == '"') {
                return string();
            }
            if (c == '{') {
                HashMap<String, String> map = new HashMap<>();
                p++;
                skip();
                while (peek() != '}') {
                    String k = string();
                    skip();
                    expect(':');
                    skip();
                    map.put(k, string());
                    skip();
                    if (peek() != '}') {
                        expect(',');
                        skip();
                    }
                }
                p++;
                return map;
            }
            if (c == '-' || Character.isDigit(c)) {
                int start = p++;
                while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) {
                    p++;
                }
                return new Num(s.substring(start, p));
            }
            int start = p;
            String word = dotted();
            switch (word) {
                case "true": return true;
                case "false": return false;
                case "null": return null;
                case "activity": return top();
                case "context": return app;
                case "bind":
                    p++;
                    Object intent = value();
                    p++;
                    return bind((Intent) intent);
                case "widget":
                    p++;
                    String provider = dotted();
                    p++;
                    return widget(provider);
                case "proxy":
                    p++;
                    Class<?> iface = Class.forName(dotted());
                    p++;
                    return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (proxy, m, a) -> {
                        if (m.getDeclaringClass() == Object.class) {
                            return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : iface.getName();
                        }
                        System.out.println("PROXY " + iface.getSimpleName() + "." + m.getName() + (a == null ? "()" : Arrays.deepToString(a)));
                        return defaultValue(m.getReturnType());
                    });
                default:
                    // A chain of its own, `new pkg.Class(args)...`, `pkg.Class.member...` or a kept
                    // name's, as Unity passes an AndroidJavaObject.
                    p = start;
                    return nested();
            }
        }

        /** An argument that is itself a chain (`new pkg.Class(args)...`, `pkg.Class.member...`), up to its `,` or `)`. */
        private Object nested() throws Exception {
            Chain inner = new Chain(s);
            inner.p = p;
            Object value = inner.eval();
            p = inner.p;
            return value;
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            expect('"');
            while (peek() != '"') {
                if (peek() == '\\') {
                    p++;
                }
                b.append(peek());
                p++;
            }
            p++;
            return b.toString();
        }

        /** The next character of the line; a line that ends before it stops here. */
        private char peek() {
            if (p >= s.length()) {
                throw new IllegalArgumentException("the line ends at column " + (p + 1) + ": " + s);
            }
            return s.charAt(p);
        }

        /** Steps over the character c, which must come next; else the line stops where it is. */
        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("expected '" + c + "' at column " + (p + 1) + ": " + s);
            }
            p++;
        }
    }

    /**
     * `bind(intent)`: binds the service the intent names as Android does for a client, creating it
     * and calling its onBind, and gives the binder that a ServiceConnection would receive.
     */
    private Object bind(Intent intent) throws Exception {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        System.out.println("SERVICE " + cls.getName() + " bound " + intent.getExtras());
        return Robolectric.buildService(cls, intent).create().get().onBind(intent);
    }

    /**
     * `widget(pkg.Provider)`: places a widget of the provider as a home screen would (the provider
     * gets onUpdate) and gives its id; the end prints the widget's texts (`WIDGET` lines).
     */
    private Object widget(String provider) throws Exception {
        Class<? extends AppWidgetProvider> cls = Class.forName(provider).asSubclass(AppWidgetProvider.class);
        ActivityInfo info = app.getPackageManager().getReceiverInfo(new ComponentName(app, cls), PackageManager.GET_META_DATA);
        int layout;
        try (XmlResourceParser xml = info.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
            while (xml.next() != XmlResourceParser.START_TAG) {
                // up to <appwidget-provider>
            }
            layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        }
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(cls, layout);
        widgets.add(id);
        return id;
    }

    /**
     * Another app's activity that the top activity started for a result: no other app runs here,
     * so the player comes back from it at once, and Android hands the requester RESULT_CANCELED.
     */
    private void backFromOutside(Intent given) throws Exception {
        Activity top = top();
        ShadowActivity.IntentForResult started;
        while (top != null && (started = shadowOf(top).getNextStartedActivityForResult()) != null) {
            if (started.intent == given && started.requestCode >= 0) {
                System.out.println("RESULT_CANCELED " + started.requestCode);
                onMain(() -> {
                    shadowOf(top).receiveResult(given, Activity.RESULT_CANCELED, null);
                    return null;
                });
            }
        }
    }

    private Activity top() {
        Activity top = null;
        for (ActivityController<? extends Activity> c : controllers) {
            if (!c.get().isDestroyed()) {
                top = c.get();
            }
        }
        return top;
    }

    /** A number from the calls file, converted to the parameter's type when the call is made. */
    private static final class Num {
        final String text;

        Num(String text) {
            this.text = text;
        }
    }

    private static List<Executable> methods(Class<?> cls, String name) {
        List<Executable> found = new ArrayList<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    found.add(m);
                }
            }
        }
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name)) {
                found.add(m);
            }
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no method " + cls.getName() + "." + name);
        }
        return found;
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(cls.getName() + "." + name);
    }

    private static Object construct(Class<?> cls, List<Object> args) throws Exception {
        Constructor<?> c = (Constructor<?>) pick(Arrays.asList(cls.getDeclaredConstructors()), args);
        c.setAccessible(true);
        return c.newInstance(convert(c, args));
    }

    private static Executable pick(List<? extends Executable> candidates, List<Object> args) {
        for (Executable e : candidates) {
            if (e.getParameterCount() != args.size()) {
                continue;
            }
            boolean fits = true;
            Class<?>[] types = e.getParameterTypes();
            for (int i = 0; i < types.length && fits; i++) {
                fits = fits(types[i], args.get(i));
            }
            if (fits) {
                return e;
            }
        }
        throw new IllegalArgumentException("no overload of " + candidates.get(0).getName() + " takes " + args.size() + " such arguments");
    }

    private static boolean fits(Class<?> type, Object arg) {
        if (arg == null) {
            return !type.isPrimitive();
        }
        if (arg instanceof Num) {
            return type.isPrimitive() ? type != boolean.class && type != char.class : Number.class.isAssignableFrom(type) || type == Object.class;
        }
        if (arg instanceof Boolean) {
            return type == boolean.class || type.isInstance(arg);
        }
        if (type.isPrimitive()) {
            // A value from a chain (a field, a return) passes for its primitive type.
            return MethodType.methodType(type).wrap().returnType().isInstance(arg);
        }
        return type.isInstance(arg);
    }

    private static Object[] convert(Executable e, List<Object> args) {
        Object[] out = new Object[args.size()];
        Class<?>[] types = e.getParameterTypes();
        for (int i = 0; i < out.length; i++) {
            Object a = args.get(i);
            if (a instanceof Num) {
                String t = ((Num) a).text;
                Class<?> type = types[i];
                if (type == int.class || type == Integer.class) {
                    a = Integer.parseInt(t);
                } else if (type == long.class || type == Long.class) {
                    a = Long.parseLong(t);
                } else if (type == float.class || type == Float.class) {
                    a = Float.parseFloat(t);
                } else if (type == short.class || type == Short.class) {
                    a = Short.parseShort(t);
                } else if (type == byte.class || type == Byte.class) {
                    a = Byte.parseByte(t);
                } else {
                    a = t.contains(".") ? (Object) Double.parseDouble(t) : (Object) Integer.parseInt(t);
                }
            }
            out[i] = a;
        }
        return out;
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == void.class || !type.isPrimitive()) {
            return null;
        }
        if (type == char.class) {
            return (char) 0;
        }
        return type == long.class ? 0L : type == float.class ? 0f : type == double.class ? 0d : (Object) 0;
    }
}
