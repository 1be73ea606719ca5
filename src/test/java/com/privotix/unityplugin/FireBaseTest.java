/*
 * Drives Firebase through the static FireBase facade and reads the outcome from the "FA" log lines
 * Robolectric captures and from messages delivered to Unity. setUp uses reflection to null or
 * empty the static state held by AnalyticsInternal, FirebaseInternal, FirebaseApp and
 * FirebaseAnalytics. Without that step, an app instance or a consent map from an earlier test
 * would carry over. Consent given before FireBaseInit is expected to be held and applied when init
 * runs.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privotix.unityplugin.firebase.AnalyticsInternal;
import com.privotix.unityplugin.firebase.FirebaseInternal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Firebase through the facade Unity calls: the project from google-services.json, events, consent, the instance id. */
@RunWith(RobolectricTestRunner.class)
public class FireBaseTest {
    private Context context;

    /**
     * Returns a declared, possibly private field made accessible; static fields are then read or
     * written with a null target.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A new process: nothing initialised, no pending consent. */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        field(AnalyticsInternal.class, "mFirebaseAnalytics").set(null, null);
        field(AnalyticsInternal.class, "consentMap").set(null, null);
        ((Map<?, ?>) field(FirebaseInternal.class, "mInitParameters").get(null)).clear();
        ((List<?>) field(com.google.firebase.FirebaseApp.class, "sApps").get(null)).clear();
        field(com.google.firebase.analytics.FirebaseAnalytics.class, "sInstance").set(null, null);
    }

    /**
     * Keeps only FA messages that report an event as logged or refused, in log order, so other
     * analytics output does not change the counts.
     */
    private static List<String> fa() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
            if (item.msg.startsWith("Logging event") || item.msg.startsWith("Event not logged")) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    @Test
    public void initReadsTheProjectAndEventsAndTheInstanceIdGoOut() throws Exception {
        FireBase.FireBaseInit(context);
        assertEquals("game-local", FireBase.GetValue("ProjectId"));
        assertEquals("0", FireBase.GetValue("GcmSenderId"));
        // An unknown key gives the empty string, not null.
        assertEquals("", FireBase.GetValue("NoSuchKey"));

        FireBase.LogEvent("level_up", "{\"level\":3,\"hero\":{\"id\":7}}");
        // A JSON array is not a parameter object, so this event is expected to produce neither a
        // logged nor a refused line; only level_up counts.
        FireBase.LogEvent("bad", "[1]");
        assertEquals(1, fa().size());
        String line = fa().get(0);
        assertTrue(line, line.startsWith("Logging event: name=level_up, params=Bundle[{"));
        // The number stays numeric, while the nested object is passed on as its JSON text.
        assertTrue(line, line.contains("level=3") && line.contains("hero={\"id\":7}") && line.endsWith("app=1:0:android:0000000000000000"));

        try (UnityMessages unity = new UnityMessages()) {
            FireBase.GetAppInstanceId(context, "Fb");
            // Waits up to 2000 ms for one message; the id is expected to be 32 lowercase hex
            // digits.
            assertTrue(unity.await("Fb", "OnFirebaseAppInstanceId", 1, 2000).get(0).matches("[0-9a-f]{32}"));
        }
    }

    @Test
    public void consentGivenBeforeInitIsAppliedThenAndCanBeGivenBack() throws Exception {
        // Collection is disabled before any analytics instance exists, so FireBaseInit has to
        // apply the stored choice.
        FireBase.SetCollectionEnabled(false);
        FireBase.FireBaseInit(context);
        FireBase.LogEvent("shop_open", "");
        try (UnityMessages unity = new UnityMessages()) {
            FireBase.GetAppInstanceId(context, "Fb");
            // With collection off, the instance id callback carries the text "null".
            assertEquals("null", unity.await("Fb", "OnFirebaseAppInstanceId", 1, 2000).get(0));
        }

        FireBase.SetCollectionEnabled(true);
        FireBase.LogEvent("shop_open", "");
        // The first shop_open is refused while collection is disabled and the second is logged
        // after consent returns; params=null because an empty parameter string gives no Bundle.
        assertEquals("[Event not logged, data collection is disabled: shop_open, Logging event: name=shop_open, params=null, app=1:0:android:0000000000000000]",
                fa().toString());
    }
}
