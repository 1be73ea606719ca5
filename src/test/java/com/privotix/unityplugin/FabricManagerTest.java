package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * J19, J20: crash and ANR reports written by the handlers that FabricManager installs, read back
 * by GetUncaughtException, and Java errors told to Unity as JSON.
 */
@RunWith(RobolectricTestRunner.class)
// The exception handler re-enters Looper.loop() from a main-thread message, as in the app.
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FabricManagerTest {
    private Application app;
    private File dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Handlers that an earlier test's activity installed belong to that test's context.
        for (Object handler : new Object[] {ExceptionHandler.getInstance(), ANRHandler.getInstance()}) {
            Field installed = handler.getClass().getDeclaredField("mIsInstalled");
            installed.setAccessible(true);
            installed.set(handler, false);
        }
        ReportServer.setStatic(FabricManager.class, "mIsFabricInitialized", false);
        FabricManager.SetDebug(false);
        FabricManager.Init(app);
        dir = new File(Utile.GetCacheDir(app, "MLSDK"));
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() throws Exception {
        System.setOut(stdout);
        ANRHandler.getInstance().uninstall();
        // Uninstall() ends the handler's nested loop with a throw, which Robolectric's looper takes
        // for a crash; the handler is switched off instead, so that it reports nothing later.
        ExceptionHandler handler = ExceptionHandler.getInstance();
        handler.setCallback(null);
        for (String name : new String[] {"mIsInstalled", "mIsReportEnabled"}) {
            Field f = ExceptionHandler.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(handler, false);
        }
    }

    private static <T> T await(Callable<T> value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        T v = value.call();
        while ((v == null || Boolean.FALSE.equals(v) || "".equals(v)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            v = value.call();
        }
        return v;
    }

    @Test
    public void crashAndAnrReportsAreReadBackThenMovedAsideWhileTheAppLives() throws Exception {
        ExceptionHandlerManager.SetCallback("Crash", "OnJavaException");

        app.sendBroadcast(new Intent("android.intent.action.ANR"));
        String anr = await(() -> FabricManager.GetUncaughtException(false), 5000);
        assertTrue(anr, anr.startsWith("anrTrace: "));

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        worker.start();
        worker.join();
        // A stored crash comes before the ANR, cut to 1500 characters from its stack trace.
        String crash = await(() -> FabricManager.GetUncaughtException(false).startsWith("stackTrace") ? FabricManager.GetUncaughtException(false) : "", 5000);
        assertTrue(crash, crash.startsWith("stackTrace: java.lang.IllegalStateException: boom\n\tat com.privotix.unityplugin.FabricManagerTest"));
        assertTrue(crash.length() <= 1500);

        // Ten seconds on, the app still runs: each report goes to its _Last file, and Unity is told.
        File lastCrash = new File(dir, "ML-UncaughtException_Last.temp");
        File lastAnr = new File(dir, "MLSDK-ANR_Last.temp");
        assertTrue(await(() -> lastCrash.exists() && lastAnr.exists(), 15000));
        assertTrue(await(() -> out.toString().contains("UnitySendMessage Crash OnJavaException \n"), 2000));
        assertFalse(new File(dir, "ML-UncaughtException.temp").exists());
        assertFalse(new File(dir, "MLSDK-ANR.temp").exists());
        assertEquals("", FabricManager.GetUncaughtException(false));
    }

    @Test
    public void javaErrorsReachUnityAsJsonOnceAnObjectIsNamed() throws Exception {
        JavaExceptionReport.getInstance().Init(null, null);
        JavaExceptionReport.getInstance().Report("SDKImageHelper", "save", "dropped");
        JavaExceptionReport.getInstance().Init("ErrorSink", "OnJavaError");
        JavaExceptionReport.getInstance().Report("SDKImageHelper", "save", "no space");

        String prefix = "UnitySendMessage ErrorSink OnJavaError ";
        String sent = out.toString().trim();
        assertTrue(sent, sent.startsWith(prefix) && !sent.contains("\n"));
        JSONObject json = new JSONObject(sent.substring(prefix.length()));
        assertEquals("SDKImageHelper|save|no space|3", json.getString("className") + "|" + json.getString("functionName") + "|"
                + json.getString("info") + "|" + json.length());
    }
}
