/*
 * Tests INOSListenerBridge against NOSManager with the vendor.mediatek property set. A proxy
 * callback records each call as its method name and arguments. StartMonitor and StopMonitor must
 * pass the manager's events through to that callback unchanged.
 */
package com.lanrevo.noshelper;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.mediatek.networkpolicymanager.sdk.NOSManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MediaTek's link-quality monitor on wlan0 through the bridge, on a phone with the service (-Dvendor.mediatek). */
@RunWith(RobolectricTestRunner.class)
public class INOSListenerBridgeTest {

    @After
    public void tearDown() {
        // Cleared so that later tests see a phone without the service.
        System.clearProperty("vendor.mediatek");
    }

    @Test
    public void theMonitorsEventsReachTheCallbackUnchanged() {
        System.setProperty("vendor.mediatek", "supported");
        List<String> heard = new ArrayList<>();
        // Every callback method lands here, recorded as name plus Arrays.deepToString of its
        // arguments.
        INOSListenerBridge.INOSCallback callback = (INOSListenerBridge.INOSCallback) Proxy.newProxyInstance(
                INOSListenerBridge.INOSCallback.class.getClassLoader(), new Class<?>[] {INOSListenerBridge.INOSCallback.class},
                (proxy, m, args) -> heard.add(m.getName() + Arrays.deepToString(args)));
        INOSListenerBridge bridge = new INOSListenerBridge(callback);
        NOSManager nos = new NOSManager();
        bridge.StartMonitor(nos);
        bridge.StopMonitor(nos);
        Bundle wlan = new Bundle();
        wlan.putString("interfacename", "wlan0");
        // Listener up with true, then monitor type 4 with state 1 on start and 0 on stop, each
        // with the wlan0 bundle.
        assertEquals(Arrays.asList("onListenerStateChanged[true, null]",
                "onMonitorStateChanged[4, 1, " + wlan + "]",
                "onMonitorStateChanged[4, 0, " + wlan + "]"), heard);
    }

    @Test
    public void withoutACallbackTheEventsAreDropped() {
        System.setProperty("vendor.mediatek", "supported");
        // Passes if StartMonitor with a null callback throws nothing.
        new INOSListenerBridge(null).StartMonitor(new NOSManager());
    }
}
