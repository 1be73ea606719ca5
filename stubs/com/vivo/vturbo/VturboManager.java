/*
 * Stand-in for vivo's VTurbo service client (com.vivo.vturbo, part of the phone's system, not
 * served by any registry; the phone itself is not rebuilt). It answers as the phone of the run: a
 * vivo phone with the service when the system property vendor.vivo is "supported", else a phone
 * without it, where every call fails (-1, false or null) and nothing calls back.
 * The service opens only to an app that holds a permission code vivo grants it; no code has been
 * granted here (the app's own is a placeholder), so checkPermission refuses every code.
 * The supported phone answers what it has (VAPT, its API version 200), but serves a client's VAPT
 * calls only once vapt_init has initialised that client, which needs a granted code: here it
 * never does, so vapt_init and every call that needs it fail (-1 or null), the game's info is
 * ignored and the callback is never called. It shares no memory with the app.
 * NetTurbo, the network part, serves only an app that vivo has authenticated for a capability, and
 * this app is authenticated for none: the authentication check refuses, and so does each NetTurbo
 * request (events, scene info, QoE, carrier info, the vice SIM's data). The phone's own facts are
 * answered: whether it supports dual data and dual Wi-Fi (the supported phone does, with dual Wi-Fi
 * off).
 */
package com.vivo.vturbo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

public class VturboManager {
    private static final VturboManager sInstance = new VturboManager();

    public static VturboManager getInstance() {
        return sInstance;
    }

    private static boolean supported() {
        return "supported".equals(System.getProperty("vendor.vivo"));
    }

    public boolean checkPermission(String code) {
        return false;
    }

    public boolean vapt_isSupported() {
        return supported();
    }

    public int getApiVersion() {
        return supported() ? 200 : -1;
    }

    /** Initialises only a client whose permission code was granted: none is. */
    public int vapt_init() {
        return -1;
    }

    public int vapt_start(int type) {
        return -1;
    }

    public int vapt_stop(int type) {
        return -1;
    }

    public int vapt_release() {
        return -1;
    }

    public int vapt_cpuGpuBaseMonitorPeriod(int period) {
        return -1;
    }

    public int registerCriticalThreads(int interval, int[] ids) {
        return -1;
    }

    public int unRegisterCriticalThreads(int[] ids) {
        return -1;
    }

    public ParcelFileDescriptor vapt_getAshmem() {
        return null;
    }

    public String vapt_getAshmemConfig(int[] keys, boolean all) {
        return null;
    }

    /** The service calls back only a client it initialised, and it initialises none here. */
    public void registerCallBack(CallBack callBack, int flags) {
    }

    public void updateGameInfo(String info) {
    }

    public int checkVTurboNetworkAuthenticated(int capability) {
        return -1;
    }

    public String getVTurboNetworkVersion() {
        return supported() ? String.valueOf(getApiVersion()) : null;
    }

    public int registerVTurboNetworkEvents(Handler handler, int capability) {
        return -1;
    }

    public int unregisterVTurboNetworkEvents(Handler handler) {
        return -1;
    }

    public String notifySceneInfoToSystem(String json) {
        return null;
    }

    public Bundle getVTurboNetworkQoEInfo() {
        return null;
    }

    public Bundle getVTurboNetworkCarrierInfo() {
        return null;
    }

    public int getVTurboNetworkCurProcDualDataUsable() {
        return -1;
    }

    public Bundle getVTurboNetworkSystemInfo() {
        if (!supported()) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("support_dual_data", true);
        return bundle;
    }

    public boolean supportDualWifi(Context context) {
        return supported();
    }

    public int getDualWifiEnabledState(Context context) {
        return supported() ? 0 : -1;
    }
}
