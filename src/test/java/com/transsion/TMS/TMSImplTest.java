/*
 * Tests TMSImpl's static API against a fake server. connect builds a dynamic Proxy of ITMSServer
 * that records each method name in calls and answers with fixed values. It attaches the proxy to a
 * Binder and hands that to a TmsServiceConnection from TMSManager; calling onServiceConnected
 * directly gives the manager the connection that Init alone does not make. tearDown disconnects it
 * so no test inherits a server. The first test instead waits for TMSImpl's "Init onServerBindFail"
 * debug log.
 */
package com.transsion.TMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Binder;
import android.util.Log;

import com.transsion.tms.sdk.TMSManager;
import com.transsion.tms.sdk.aidl.ITMSCallback;
import com.transsion.tms.sdk.aidl.ITMSServer;
import com.privotix.unityplugin.UnityMessages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Transsion's TMS server through TMSImpl. The app holds no TMS auth code, so Init binds nothing;
 * the other tests begin behind that check, with a server connected to the manager.
 */
@RunWith(RobolectricTestRunner.class)
public class TMSImplTest {
    private final ComponentName server = new ComponentName("com.transsion.tms", "TMSServer");
    /**
     * A copy-on-write list, so the proxy can record calls while the test thread reads the list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private TMSManager.TmsServiceConnection connection;

    /** Connects a server that answers registerClient with the given value. */
    private void connect(boolean registers) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TMSImpl.Init(activity);
        ITMSServer answers = (ITMSServer) Proxy.newProxyInstance(ITMSServer.class.getClassLoader(), new Class<?>[] {ITMSServer.class}, (proxy, m, args) -> {
            calls.add(m.getName());
            switch (m.getName()) {
                case "registerClient":
                    return registers;
                case "registerCallBack":
                    ((ITMSCallback) args[0]).systemCallback("thermal", "{\"level\":\"2\"}");
                    return true;
                case "getDeviceTemperature":
                    return 41.5f;
                case "requestBoost":
                case "isLowRamDevice":
                    return true;
                default:
                    // null serves the methods with nothing to return.
                    return null;
            }
        });
        Binder binder = new Binder();
        // The descriptor must match the interface's, so the local lookup in asInterface returns
        // the proxy itself.
        binder.attachInterface(answers, "com.transsion.tms.sdk.aidl.ITMSServer");
        connection = TMSManager.getTMSManager(activity).new TmsServiceConnection();
        connection.onServiceConnected(server, binder);
    }

    @After
    public void tearDown() {
        if (connection != null) {
            connection.onServiceDisconnected(server);
        }
    }

    @Test
    public void withoutAnAuthCodeNoServerIsBound() throws Exception {
        TMSImpl.Init(Robolectric.setupActivity(Activity.class));
        TMSImpl.restartTMS();
        long end = System.currentTimeMillis() + 5000;
        // Runs the main looper in 50 ms slices for up to five seconds until the bind failure is
        // logged.
        while (!logged("Init onServerBindFail") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(logged("Init onServerBindFail"));
        assertFalse(TMSImpl.RegisterCallBack("Perf", "OnTMS"));
        assertNull(TMSImpl.getServerVersion());
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TMSImpl")) {
            if (item.type == Log.DEBUG && item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theServersEventsGoToUnityAsTypeAndFlag() throws Exception {
        connect(true);
        try (UnityMessages unity = new UnityMessages()) {
            assertTrue(TMSImpl.RegisterCallBack("Perf", "OnTMS"));
            // The event's type and text arrive joined by a semicolon.
            assertTrue(unity.await("Perf", "OnTMS", 1, 5000).contains("thermal;{\"level\":\"2\"}"));
        }
        assertEquals(41.5f, TMSImpl.getDeviceTemperature("battery"), 0f);
        // The call returns false at once, yet the server receives requestBoost later, so the loop
        // below waits up to five seconds for it.
        assertFalse(TMSImpl.requestBoost("battle", 5, "1"));
        long end = System.currentTimeMillis() + 5000;
        while (!calls.contains("requestBoost") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(calls.toString(), calls.contains("requestBoost"));
    }

    @Test
    public void aRefusedRegistrationLeavesOnlyTheLowRamQuery() {
        connect(false);
        assertFalse(TMSImpl.RegisterCallBack("Perf", "OnTMS"));
        // With registration refused the temperature is 0 and the server is never asked;
        // isLowRamDevice is still forwarded.
        assertEquals(0f, TMSImpl.getDeviceTemperature("battery"), 0f);
        assertTrue(TMSImpl.isLowRamDevice());
        assertFalse(calls.contains("getDeviceTemperature"));
    }
}
