/*
 * Tests BatteryAgent under Robolectric. A sticky ACTION_BATTERY_CHANGED broadcast supplies
 * voltage, status and plug state, and the shadow BatteryManager supplies current and capacity.
 * Each test starts an agent, takes one sample, stops it and reads the end-of-session JSON.
 */
package com.bytedance.ttgame.valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.ArrayMap;

import com.bytedance.ttgame.valneria.core.ContextProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBatteryManager;

/** Battery samples: current and voltage to energy, and the session's end data. */
@RunWith(RobolectricTestRunner.class)
public class BatteryAgentTest {
    /**
     * Shared by the battery helper, which sends the sticky broadcast from this application.
     */
    private Application app;
    private ShadowBatteryManager manager;

    @Before
    public void setUp() {
        // Registered with ContextProvider before any agent is built in a test.
        app = RuntimeEnvironment.getApplication();
        ContextProvider.INSTANCE.set(app);
        manager = shadowOf(app.getSystemService(BatteryManager.class));
    }

    @Test
    public void samplesGiveEnergyAndTheEndGivesTheSessionTotalAndCapacityDrop() throws Exception {
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // -450000 µA is read back as 450.0 mA, so the magnitude is used and the negative sign does
        // not reach the sample.
        manager.setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -450000);
        // Capacity at start is 80; it is lowered to 75 before stop to give the drop.
        manager.setLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        BatteryAgent agent = new BatteryAgent();
        agent.onStart();

        ArrayMap<String, Double> sample = agent.sampleData(1000);
        assertEquals(450.0, sample.get("current"), 0);
        assertEquals(3.85, sample.get("voltage"), 0);
        // Energy is current times voltage: 450 mA × 3.85 V = 1732.5 mW.
        assertEquals(1732.5, sample.get("energy"), 0);

        manager.setLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 75);
        // 65500 ms of session time; only the 65 whole seconds count toward the total.
        agent.onStop(65500);
        JSONObject end = agent.getDataBeforeEnd();
        // 65 whole seconds at 1732.5 mW: 31.281 mWh.
        assertEquals(31.281, end.getDouble("totalEnergy"), 0);
        // Capacity drop over the session: 80 − 75 = 5.
        assertEquals(5, end.getLong("capacity"));
        assertFalse(end.getBoolean("invalid"));
        assertFalse(end.getBoolean("isCharged"));
    }

    @Test
    public void aSampleWithoutCurrentMarksTheSessionInvalidAndChargingIsSeen() throws Exception {
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        BatteryAgent agent = new BatteryAgent();
        agent.onStart();
        // Drains the main looper so any work queued by onStart has run before the sample is taken.
        shadowOf(Looper.getMainLooper()).idle();

        ArrayMap<String, Double> sample = agent.sampleData(1000);
        // No current property was set, so the sample reports -1.0 and an energy of 0.0.
        assertEquals(-1.0, sample.get("current"), 0);
        assertEquals(0.0, sample.get("energy"), 0);
        agent.onStop(1000);
        JSONObject end = agent.getDataBeforeEnd();
        assertTrue(end.getBoolean("invalid"));
        assertTrue(end.getBoolean("isCharged"));
    }

    /**
     * Voltage is fixed at 3850 mV, read by the agent as 3.85 V; status and plug type vary by test.
     */
    private void battery(int status, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_VOLTAGE, 3850)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }
}
