/*
 * Tests BatteryInfoReceiver by sending sticky ACTION_BATTERY_CHANGED broadcasts from a Robolectric
 * activity. Its static state holds the receiver and the last status, level, scale, health and
 * plugged values. Statics survive between tests, so setUp resets them by reflection. One test
 * registers a callback and checks which broadcasts reach Unity as messages. The other reads the
 * static getters before and after a broadcast.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Battery state from the sticky battery broadcast, and its changes sent to Unity. */
@RunWith(RobolectricTestRunner.class)
public class BatteryInfoReceiverTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        for (String field : new String[] {"mBatteryInfoReceiver", "mLastStatus", "mLastLevel", "mLastScale", "mLastHealth", "mLastPlugged"}) {
            java.lang.reflect.Field f = BatteryInfoReceiver.class.getDeclaredField(field);
            f.setAccessible(true);
            // int fields go back to 0 and the rest, the receiver, to null, so each test starts
            // unregistered with no last values.
            f.set(null, f.getType() == int.class ? (Object) 0 : null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Every broadcast carries scale 100, good health, 4123 voltage and Li-ion. Idling the looper
     * delivers it to any registered receiver before the next step.
     */
    private void battery(int status, int level, int plugged, int temperature) {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void registeringSendsTheStateAndThenOnlySignificantChanges() throws Exception {
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 80, 0, 300);
        BatteryInfoCallback callback = new BatteryInfoCallback("Battery", "OnBattery");
        try (UnityMessages unity = new UnityMessages()) {
            BatteryInfoReceiver.addListener(callback);
            // Registering reads the sticky broadcast already sent, 80 at 300, and sends it as the
            // first message.
            BatteryInfoReceiver.register(activity);
            ShadowLooper.idleMainLooper();
            JSONObject first = new JSONObject(unity.of("Battery", "OnBattery").get(0));
            assertEquals("80", first.get("level"));
            // Temperature arrives in tenths of a degree, so 300 becomes 30.0, and every value is
            // sent as a string.
            assertEquals("30.0", first.get("temperature"));
            assertEquals("Li-ion", first.get("technology"));

            // 78 is two below the last level sent, 80, so nothing is sent.
            battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 78, 0, 300);
            // 77 is three below 80, and a temperature jump from 300 to 450 does not count on its
            // own, so this is not sent either.
            battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 77, 0, 450);
            // Small steps add up against the last level sent: 80 to 75 is one.
            battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 75, 0, 300);
            // The drop from 75 to 21 is sent as the third message.
            battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 21, 0, 300);
            // A change of status and plug source is sent even at the same level; plugged carries
            // BATTERY_PLUGGED_USB, which is 2.
            battery(BatteryManager.BATTERY_STATUS_CHARGING, 21, BatteryManager.BATTERY_PLUGGED_USB, 300);
            BatteryInfoReceiver.removeListener(callback);
            // After removeListener this full-charge broadcast sends nothing, which leaves four
            // messages.
            battery(BatteryManager.BATTERY_STATUS_FULL, 100, BatteryManager.BATTERY_PLUGGED_USB, 300);

            List<String> sent = unity.of("Battery", "OnBattery");
            assertEquals(4, sent.size());
            assertEquals("75", new JSONObject(sent.get(1)).get("level"));
            assertEquals("21", new JSONObject(sent.get(2)).get("level"));
            assertEquals("2", new JSONObject(sent.get(3)).get("plugged"));
        }
    }

    @Test
    public void theGettersReadTheLastBroadcastOrGiveTheirDefaults() {
        // With nothing broadcast yet, the getters give -1, 0, an empty string and false.
        assertEquals(-1.0f, BatteryInfoReceiver.getBatteryTemperature(activity), 0f);
        assertEquals(0, BatteryInfoReceiver.getBatteryLevel(activity));
        assertEquals("", BatteryInfoReceiver.getBatteryState(activity));
        assertFalse(BatteryInfoReceiver.getBatteryChargingState(activity));

        // Not charging, but plugged in, counts as charging.
        battery(BatteryManager.BATTERY_STATUS_NOT_CHARGING, 64, BatteryManager.BATTERY_PLUGGED_AC, 315);
        // 315 tenths of a degree reads back as 31.5.
        assertEquals(31.5f, BatteryInfoReceiver.getBatteryTemperature(activity), 0.001f);
        assertEquals(64, BatteryInfoReceiver.getBatteryLevel(activity));
        assertEquals("NotCharging", BatteryInfoReceiver.getBatteryState(activity));
        assertTrue(BatteryInfoReceiver.getBatteryChargingState(activity));
    }
}
