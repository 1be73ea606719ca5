/*
 * Runs a scan of the local network on its thread. Message 0 starts it: the hosts of the Wi-Fi
 * network (from its DHCP address and netmask, at most the 254 hosts of a /24 around the device)
 * are probed in parallel with InetAddress.isReachable. Each host that answers is handed, as an
 * IP_MAC with the MAC from /proc/net/arp, to DeviceScanManager's result callback and sent to the
 * Unity object as "ip|mac". Message -1 stops a running scan; nothing is reported after it.
 */
package com.privotix.unityplugin.wifidetective;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceScanHandler extends Handler {
    private static final String TAG = "DeviceScanHandler";
    private static final int MSG_START = 0;
    private static final int MSG_STOP = -1;
    private static final int PROBE_TIMEOUT_MS = 500;
    private static final int PROBE_THREADS = 16;

    private Context mContext;
    private String mGameObjectName;
    private String mCallbackName;
    private ExecutorService mProbes;

    public DeviceScanHandler(Looper looper) {
        super(looper);
    }

    public void init(Context context, String gameObjectName, String callbackName) {
        mContext = context.getApplicationContext();
        mGameObjectName = gameObjectName;
        mCallbackName = callbackName;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_START) {
            scan();
        } else if (msg.what == MSG_STOP) {
            stop();
        }
    }

    private void scan() {
        stop();
        DhcpInfo dhcp = null;
        try {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            dhcp = wifiManager.getDhcpInfo();
        } catch (Throwable t) {
            DeviceScanManager.LogError(TAG, "scan, Throwable: " + t);
        }
        if (dhcp == null || dhcp.ipAddress == 0) {
            DeviceScanManager.LogWarn(TAG, "scan, no Wi-Fi address");
            return;
        }
        // DhcpInfo holds addresses with the first octet in the low byte.
        int self = Integer.reverseBytes(dhcp.ipAddress);
        int mask = Integer.reverseBytes(dhcp.netmask) | 0xFFFFFF00;
        int network = self & mask;
        int hosts = ~mask;
        final ExecutorService probes = Executors.newFixedThreadPool(PROBE_THREADS);
        mProbes = probes;
        for (int i = 1; i < hosts; i++) {
            final int address = network | i;
            if (address == self) {
                continue;
            }
            probes.execute(() -> probe(probes, address));
        }
        probes.shutdown();
    }

    private void probe(ExecutorService probes, int address) {
        try {
            byte[] bytes = {(byte) (address >>> 24), (byte) (address >>> 16), (byte) (address >>> 8), (byte) address};
            InetAddress inetAddress = InetAddress.getByAddress(bytes);
            if (!inetAddress.isReachable(PROBE_TIMEOUT_MS)) {
                return;
            }
            final IP_MAC ipMac = new IP_MAC(inetAddress.getHostAddress(), readMac(inetAddress.getHostAddress()));
            // Reported from this handler's thread, and only while the scan is not stopped.
            post(() -> {
                if (mProbes == probes) {
                    report(ipMac);
                }
            });
        } catch (Throwable t) {
            DeviceScanManager.LogError(TAG, "probe, Throwable: " + t);
        }
    }

    private void report(IP_MAC ipMac) {
        DeviceScanManager.LogDebug(TAG, "report, " + ipMac);
        DeviceScanResult result = DeviceScanManager.mScanResult;
        if (result != null) {
            result.deviceScanResult(ipMac);
        }
        if (mGameObjectName != null && !mGameObjectName.isEmpty() && mCallbackName != null && !mCallbackName.isEmpty()) {
            UnityPlayer.UnitySendMessage(mGameObjectName, mCallbackName, ipMac.toString());
        }
    }

    private void stop() {
        if (mProbes != null) {
            mProbes.shutdownNow();
            mProbes = null;
        }
    }

    /**
     * The hardware address column of the host's line in the kernel's neighbour table, or "".
     */
    private static String readMac(String ip) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] columns = line.trim().split("\\s+");
                if (columns.length >= 4 && columns[0].equals(ip)) {
                    return columns[3];
                }
            }
        } catch (Throwable t) {
            DeviceScanManager.LogDebug(TAG, "readMac, Throwable: " + t);
        }
        return "";
    }
}
