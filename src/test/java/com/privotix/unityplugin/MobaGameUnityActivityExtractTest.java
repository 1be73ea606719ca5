package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotix.unityplugin.unitylauncher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * First-run extraction of the Resources.dat asset in a repacked IL2CPP build, and the branches the
 * start takes around it: extract or not, extraction failure, hash and version mismatch.
 */
@RunWith(RobolectricTestRunner.class)
// The app re-enters Looper.loop() from a main-thread message (ExceptionHandler), so the main
// looper runs on its own thread.
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class MobaGameUnityActivityExtractTest {
    private final List<Launch> launches = new ArrayList<>();
    private Application app;
    private Object backendBefore;

    @Before
    public void repackBuild() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // On a device the packaged libResources.so marks the build; the JVM cannot look it up.
        backendBefore = setStatic(UnityConfig.class, "mScriptingBackend", UnityConfig.kScriptingBackendRepackIL2CPP);
        // Each test is a new process, but the app's own statics outlive a test in this sandbox:
        // the persistent path and the loader singleton would keep the directories of the one before.
        setStatic(DeviceEnvironment.class, "mPersistentDataPath", "");
        setStatic(DynamicSOLoader.class, "mInstance", null);
        // Likewise a new AsyncTask queue: the tasks the reports of earlier tests left there (each
        // may wait 4.5 s) would hold up the extraction's own.
        Constructor<?> serial = Class.forName("android.os.AsyncTask$SerialExecutor").getDeclaredConstructor();
        serial.setAccessible(true);
        AsyncTask.class.getDeclaredMethod("setDefaultExecutor", Executor.class).invoke(null, serial.newInstance());
    }

    @After
    public void closeLaunches() throws Exception {
        for (Launch launch : launches) {
            launch.close();
        }
        setStatic(UnityConfig.class, "mScriptingBackend", backendBefore);
    }

    private static Object setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        Object before = field.get(null);
        field.set(null, value);
        return before;
    }

    @Test
    public void firstRunExtractsResourcesWithProgressThenStartsTheGame() throws Exception {
        Launch launch = new Launch();
        // Each percentage shown under the bar, with the bar's clip level (0 to 10000) at that time.
        List<int[]> shown = new CopyOnWriteArrayList<>();
        assertTrue(launch.waitFor(() -> {
            TextView label = launch.activity.findViewById(R.id.progress_number_label);
            if (label == null) {
                return false;
            }
            ClipDrawable bar = (ClipDrawable) ((ImageView) launch.activity.findViewById(R.id.progress_bar)).getDrawable();
            label.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    shown.add(new int[] {Integer.parseInt(s.toString().replace("%", "")), bar.getLevel()});
                }
            });
            return true;
        }));
        assertTrue(launch.waitFor(launch::gameStarted));
        assertNull(onMain(() -> launch.activity.findViewById(R.id.progress_bar)));
        assertEquals(100, shown.get(shown.size() - 1)[0]);
        for (int[] step : shown) {
            assertEquals(step[0] * 100, step[1]);
        }
        String assets = DeviceEnvironment.GetPersistentAssetsDataPath();
        for (String path : new String[] {"_extractor_", "version/android/realversion.xml", "Document/android/BinaryPatchMD5.xml",
                "UnityData/Managed/Metadata/global-metadata.dat", "comlibs/armeabi-v7a/liblogic.bytes"}) {
            assertTrue(path, new File(assets, path).isFile());
        }
        assertEquals("0", Utile.GetSharedPreferences(app, "__Extracted_Result__", ""));
    }

    @Test
    public void extractedResourcesAreNotExtractedOnTheNextStart() throws Exception {
        Launch first = new Launch();
        assertTrue(first.waitFor(first::gameStarted));
        first.close();

        Launch next = new Launch();
        assertTrue(next.waitFor(next::gameStarted));
        // checkExtract marks each start that extracts with "1"; onCreate clears the mark.
        assertEquals("", Utile.GetSharedPreferences(app, "__If_Extracted_Resources__", "0"));
    }

    @Test
    public void extractionFailureShowsTheSpacePromptAndExtractsAgainBackFromStorageSettings() throws Exception {
        // The persistent path cached by an earlier run can no longer be written (a file stands
        // where its directory was), so Resources.dat cannot be extracted.
        File blocked = new File(app.getFilesDir(), "blocked");
        assertTrue(blocked.createNewFile());
        Utile.SetSharedPreferences(app, "__Extracted_PersistentFilesPath__", blocked.getPath() + "/external", true);

        Launch launch = new Launch();
        assertTrue(launch.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.SpaceTips), onMain(() -> ((TextView) prompt.findViewById(R.id.tvContent)).getText().toString()));
        assertEquals("1", Utile.GetSharedPreferences(app, "__Extracted_Result__", ""));

        onMain(() -> prompt.findViewById(R.id.btnPositive).performClick());
        assertEquals("android.settings.INTERNAL_STORAGE_SETTINGS", shadowOf(launch.activity).getNextStartedActivity().getAction());
        assertFalse(launch.gameStarted());

        // Back from the settings with the storage usable again, the extraction starts over.
        assertTrue(blocked.delete());
        onMain(() -> launch.controller.pause().resume());
        assertTrue(launch.waitFor(launch::gameStarted));
        assertTrue(new File(blocked, "external/dragon2017/assets/_extractor_").isFile());
    }

    @Test
    public void aCorruptedNativeLoginLibraryIsExtractedAgainAfterARestart() throws Exception {
        File extracted = extractWithNativeLoginThenRestartAfter("comlibs/armeabi-v7a/libnativelogin.bytes", "corrupted");

        // The restarted activity extracts Resources.dat again.
        Launch again = new Launch();
        assertTrue(again.waitFor(again::gameStarted));
        assertEquals("1", Utile.GetSharedPreferences(app, "__If_Extracted_Resources__", ""));
        assertEquals("native login library of the game (stand-in)\n", new String(Files.readAllBytes(extracted.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aRealversionOtherThanTheBinaryPatchMD5OneLeadsToExtractingAgain() throws Exception {
        // A later patch brought its own realversion.xml without the BinaryPatchMD5.xml to match.
        extractWithNativeLoginThenRestartAfter("version/android/realversion.xml",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root realversion=\"1.0.0.0.1\" />\n");
    }

    /**
     * With native login in control (the server's switch, kept in the player prefs), a first start
     * extracts and starts the game; then one extracted file is overwritten and the next start
     * drops the extraction marker and restarts instead of starting the game.
     */
    private File extractWithNativeLoginThenRestartAfter(String path, String content) throws Exception {
        app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).edit().putInt("newcoldstart_ifcclass", 1).commit();
        Launch first = new Launch();
        assertTrue(first.waitFor(first::gameStarted));
        first.close();
        File file = new File(DeviceEnvironment.GetPersistentAssetsDataPath(), path);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the next start opens counts
        }

        Launch next = new Launch();
        assertTrue(next.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(MobaGameRestartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new File(DeviceEnvironment.GetPersistentAssetsDataPath(), "_extractor_").exists());
        assertFalse(next.gameStarted());
        next.close();
        return file;
    }

    private static <T> T onMain(Callable<T> work) throws Exception {
        return MainThread.call(work);
    }

    /** MobaGameUnityActivity created from the launcher's hand-over intent, resumed and focused. */
    private final class Launch {
        final ActivityController<MobaGameUnityActivity> controller;
        final MobaGameUnityActivity activity;

        Launch() throws Exception {
            Intent intent = new Intent(app, MobaGameUnityActivity.class).putExtra("__ACTIVITY_TAG_", 400);
            controller = onMain(() -> Robolectric.buildActivity(MobaGameUnityActivity.class, intent));
            activity = onMain(() -> {
                controller.setup().get().onWindowFocusChanged(true);
                return controller.get();
            });
            launches.add(this);
        }

        boolean gameStarted() throws Exception {
            Field started = MobaGameUnityActivity.class.getDeclaredField("mIsGameStarted");
            started.setAccessible(true);
            return ((AtomicBoolean) started.get(activity)).get();
        }

        /** Lets the app run, its clock 50 ms a step, until the condition holds on the main thread (at most 30 s). */
        boolean waitFor(Callable<Boolean> condition) throws Exception {
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                FutureTask<Boolean> check = new FutureTask<>(condition);
                new Handler(Looper.getMainLooper()).post(check);
                // The clock moves on meanwhile: the main thread may itself wait on it (checkReport).
                do {
                    MainThread.step();
                } while (!check.isDone() && System.currentTimeMillis() < end);
                if (check.isDone() && check.get()) {
                    return true;
                }
            }
            return false;
        }

        void close() throws Exception {
            if (!activity.isDestroyed()) {
                onMain(() -> controller.pause().stop().destroy());
            }
        }
    }
}
