/*
 * Runs LinkKitImpl under Robolectric in two setups. In the first, the vendor property is set and
 * the capability provider is registered, and the test expects Init to succeed, the auth reply "0"
 * to reach the Unity object, and each query to return 1. In the second, neither is present, and
 * the test expects Init to fail and every query to return -1. The property is cleared after each
 * test so the second setup never inherits it.
 */
package com.oppo.LinkKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.oplus.ocs.out.OpenCapabilityThirdProvider;
import com.privotix.unityplugin.UnityMessages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** OPPO's link kit through LinkKitImpl, on a phone with it (-Dvendor.oppo and the system provider) or without. */
@RunWith(RobolectricTestRunner.class)
public class LinkKitImplTest {

    @After
    public void tearDown() {
        // System properties outlive a test. Without this line, a later test would still see the
        // link kit as present.
        System.clearProperty("vendor.oppo");
    }

    @Test
    public void initSendsTheAuthReplyToUnityAndEachQueryReadsItsOwnKey() throws Exception {
        System.setProperty("vendor.oppo", "supported");
        // Registers the provider under its authority so that LinkKitImpl can find it in this
        // test's context.
        Robolectric.setupContentProvider(OpenCapabilityThirdProvider.class, "com.oplus.ocs.out.OpenCapabilityThirdProvider");
        Context context = RuntimeEnvironment.getApplication();
        LinkKitImpl kit = LinkKitImpl.getInstance();
        try (UnityMessages unity = new UnityMessages()) {
            assertTrue(kit.Init(context, "Net", "OnAuth"));
            // Waits up to 5000 ms for a message to object Net, method OnAuth. The try block closes
            // the listener before the queries run.
            assertEquals("0", unity.await("Net", "OnAuth", 5000));
        }
        assertEquals(1, kit.GetDualStaEnable());
        assertEquals(1, kit.GetDualPsEnable());
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The test expects 1 for whatever network the Robolectric connectivity service reports as
        // active.
        assertEquals(1, kit.IsPrimaryCellularNetwork(connectivity.getActiveNetwork()));
    }

    @Test
    public void withoutTheLinkKitInitFailsAndEveryQueryGivesMinusOne() {
        LinkKitImpl kit = LinkKitImpl.getInstance();
        // This test sets no property and registers no provider, so Init must return false.
        assertFalse(kit.Init(RuntimeEnvironment.getApplication(), "Net", "OnAuth"));
        assertEquals(-1, kit.GetNetworkQuality());
        assertEquals(-1, kit.GetDualStaActiveStatus());
        assertEquals(-1, kit.RequestDualPsNetwork());
    }
}
