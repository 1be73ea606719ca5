/*
 * Traceroute for the network check: on its own thread it pings the host once with a TTL of 1, 2,
 * ... up to 30 and sends each hop to the Unity object as a TracerouteContainer line
 * ("ttl \tip \ttime \t* \t*", "*" for a hop that gave no answer), ending with the hop that is the
 * host itself. Needs the system's ping. One trace runs at a time; a start while one runs is
 * ignored.
 */
package com.privotix.unityplugin.wifidetective;

import com.privotix.unityplugin.traceroute.TracerouteContainer;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LDNetTraceRoute {
    private static final String TAG = "LDNetTraceRoute";
    private static final int MAX_TTL = 30;

    private static LDNetTraceRoute sInstance;
    private Thread mThread;

    public static synchronized LDNetTraceRoute getInstance() {
        if (sInstance == null) {
            sInstance = new LDNetTraceRoute();
        }
        return sInstance;
    }

    public synchronized void startTraceRoute(final String ip, final String objectName, final String callbackName) {
        if (mThread != null) {
            return;
        }
        mThread = new Thread(() -> {
            try {
                trace(ip, objectName, callbackName);
            } finally {
                synchronized (LDNetTraceRoute.this) {
                    mThread = null;
                }
            }
        }, TAG);
        mThread.start();
    }

    private void trace(String ip, String objectName, String callbackName) {
        String host = String.valueOf(ip).trim();
        if (host.isEmpty() || host.startsWith("-")) {
            DeviceScanManager.LogError(TAG, "trace, invalid host: " + host);
            return;
        }
        for (int ttl = 1; ttl <= MAX_TTL; ttl++) {
            String target = "";
            String hop = "";
            ArrayList<String> times = new ArrayList<>();
            try {
                Process process = Runtime.getRuntime().exec(new String[]{"ping", "-n", "-c", "1", "-W", "1", "-t", String.valueOf(ttl), host});
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("PING") && line.contains("(")) {
                            target = line.substring(line.indexOf('(') + 1, line.indexOf(')'));
                        }
                        int from = line.toLowerCase().indexOf("from ");
                        if (from >= 0 && hop.isEmpty()) {
                            hop = line.substring(from + 5).split("[: ]")[0];
                        }
                        int time = line.indexOf("time=");
                        if (time >= 0) {
                            times.add(line.substring(time + 5).split(" ")[0]);
                        }
                    }
                }
                process.waitFor();
            } catch (Throwable t) {
                DeviceScanManager.LogError(TAG, "trace, Throwable: " + t);
                return;
            }
            UnityPlayer.UnitySendMessage(objectName, callbackName, new TracerouteContainer(ttl, hop, times).toString());
            if (target.isEmpty() || hop.equals(target)) {
                return;
            }
        }
    }
}
