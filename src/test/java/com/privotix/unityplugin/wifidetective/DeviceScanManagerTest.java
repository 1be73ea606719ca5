/*
 * Tests DeviceScanManager's static entry points under Robolectric with shadowed WifiManager and
 * TelephonyManager. Each test opens a UnityMessages capture in try-with-resources and waits for
 * the messages sent to a given object and method, so results are checked as the strings the
 * manager sends. The scan test sets DHCP info for a tiny loopback network. The signal test feeds
 * made-up SignalStrength objects while switching the network type. The last test checks the radio
 * type code and one traceroute hop to 127.0.0.1. The scan is stopped and the phone state listener
 * unregistered inside the tests.
 */
package com.privotix.unityplugin.wifidetective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.privotix.unityplugin.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The network check: a scan of the Wi-Fi network, signal levels, the radio type and a traceroute. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aScanReportsEachOtherHostOfTheWifiNetworkThatAnswers() throws Exception {
        DhcpInfo wifi = new DhcpInfo();
        wifi.ipAddress = 0x0100007f; // 127.0.0.1, first octet in the low byte
        wifi.netmask = 0xf8ffffff; // 255.255.255.248: hosts .1 to .6
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(wifi);
        // A synchronized list, so the listener can add to it from whatever thread the scan calls
        // back on.
        List<String> found = Collections.synchronizedList(new ArrayList<>());
        try (UnityMessages unity = new UnityMessages()) {
            DeviceScanManager.SetCallback("Scan", "OnDevice");
            DeviceScanManager.startScan(app, ipMac -> found.add(ipMac.mIp));

            // Waits up to 5000 ms for five messages; they are sorted because hosts answer in no
            // fixed order.
            List<String> sent = new ArrayList<>(unity.await("Scan", "OnDevice", 5, 5000));
            Collections.sort(sent);
            assertEquals(Arrays.asList("127.0.0.2|", "127.0.0.3|", "127.0.0.4|", "127.0.0.5|", "127.0.0.6|"), sent);
            assertEquals(5, found.size());
            DeviceScanManager.stopScan();
        }
    }

    /** A signal strength as Android before 10 wrote it, the text that the listener reads. */
    private static SignalStrength signal(int gsmAsu) {
        // Only the asu value and the text change between calls; every other number in the text is
        // fixed.
        return new SignalStrength() {
            @Override
            public int getGsmSignalStrength() {
                return gsmAsu;
            }

            @Override
            public String toString() {
                return "SignalStrength: " + gsmAsu + " 0 -120 -160 -120 -1 -1 99 -95 -8 150";
            }
        };
    }

    @Test
    public void signalLevelsFollowTheRadioTypeAndStopWhenUnregistered() throws Exception {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        try (UnityMessages unity = new UnityMessages()) {
            // The listener is registered before any type or strength is set, so each later
            // setSignalStrength reaches it.
            DeviceScanManager.checkSignalStrength(app, "Scan", "OnSignal", "");
            telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
            telephony.setSignalStrength(signal(15));
            telephony.setSignalStrength(signal(99));
            // HSPA goes by dBm: asu 15 is -83 dBm.
            telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
            telephony.setSignalStrength(signal(15));
            telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
            telephony.setSignalStrength(signal(16));
            // Four messages are awaited; the strength set after this call is the fifth and comes
            // after the listener is removed.
            DeviceScanManager.unRegisterPhoneStateListener(app);
            telephony.setSignalStrength(signal(3));

            List<String> levels = new ArrayList<>();
            for (String sent : unity.await("Scan", "OnSignal", 4, 2000)) {
                String[] fields = sent.split("\\|");
                levels.add(fields[0] + " " + fields[2] + " " + fields[3] + " " + fields[4]);
            }
            // Traced: the third field is the network type constant (LTE 13, HSPA 10, EDGE 2); the
            // fifth is 2 × asu − 113, so 15 gives −83, 99 gives 85 and 16 gives −81; −95 matches
            // the ninth number of the text; asu 99 gives level 0.
            assertEquals(Arrays.asList("4 13 -95 -83", "0 13 -95 85", "4 10 -95 -83", "5 2 -95 -81"), levels);
        }
    }

    @Test
    public void theRadioTypeAndATracerouteGoToUnity() throws Exception {
        // NETWORK_TYPE_NR is the constant 20, which is the text expected below.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        try (UnityMessages unity = new UnityMessages()) {
            DeviceScanManager.mobileNetworkType(app, "Scan", "OnNetworkType");
            assertEquals("20", unity.await("Scan", "OnNetworkType", 1000));

            DeviceScanManager.startTraceRoute("127.0.0.1", "Scan", "OnTrace");
            String hop = unity.await("Scan", "OnTrace", 5000);
            // The first hop to loopback is the target itself: hop 1, its address, a time, then two
            // stars, each field followed by a space and a tab.
            assertTrue(hop, hop.matches("1 \t127\\.0\\.0\\.1 \t[0-9.]+ \t\\* \t\\*"));
        }
    }
}
