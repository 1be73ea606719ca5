/*
 * Tests Utils.GetBluetoothState and Utils.isRoot with Robolectric's Bluetooth adapter shadow,
 * which setUp enables. The state code is 2 for a connected headset and 0 when no profile is
 * active. It is 1 when A2DP is connecting even though the headset is connected, so A2DP is checked
 * first. A denied BLUETOOTH_CONNECT permission gives -11, a disabled adapter -1 and a missing
 * adapter -2. tearDown clears UnityPlayer.currentActivity, which the permission test sets.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** J37: the Bluetooth connection code and the root check. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private ShadowBluetoothAdapter bluetooth;

    @Before
    public void setUp() {
        bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        bluetooth.setEnabled(true);
    }

    @After
    public void tearDown() {
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void connectedHeadsetGivesConnectedAndNoSuMeansNoRoot() {
        bluetooth.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);

        assertEquals(2, Utils.GetBluetoothState());
        // In this environment isRoot reports false.
        assertFalse(Utils.isRoot());
    }

    @Test
    public void a2dpIsAskedFirstAndIdleProfilesGiveZero() {
        assertEquals(0, Utils.GetBluetoothState());

        bluetooth.setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTING);
        bluetooth.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        assertEquals(1, Utils.GetBluetoothState());
    }

    @Test
    public void disabledOrMissingAdapterAndMissingPermissionGiveTheirCodes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The permission case is checked with currentActivity pointing at a live activity.
        UnityPlayer.currentActivity = activity;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.BLUETOOTH_CONNECT");
        assertEquals(-11, Utils.GetBluetoothState());

        // The denied permission stays in place, so -1 here and -2 below take precedence over -11.
        bluetooth.setEnabled(false);
        assertEquals(-1, Utils.GetBluetoothState());

        // With no supported adapter the code is -2, whatever the enabled flag says.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(-2, Utils.GetBluetoothState());
    }
}
