/*
 * Stand-in for vivo's VTurbo service client (com.vivo.vturbo, part of the phone's system, not
 * served by any registry; the phone itself is not rebuilt). It answers as the phone of the run: a
 * vivo phone with the service when the system property vendor.vivo is "supported", else a phone
 * without it, where every call fails (-1, false or null) and nothing calls back.
 * The service opens only to an app that holds a permission code vivo grants it; no code has been
 * granted here (the app's own is a placeholder), so checkPermission refuses every code.
 * On the supported phone, starting or stopping a service is told to the callback under flag 8
 * (the service, its type and state as JSON), and the game's info under flag 2, each only when the
 * app registered that flag. It shares no memory with the app.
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
    private static final int FLAG_GAME = 2;
    private static final int FLAG_VAPT = 8;
    private static final VturboManager sInstance = new VturboManager();

    private CallBack mCallBack;
    private int mFlags;

    public static VturboManager getInstance() {
        return sInstance;
    }

    private static boolean supported() {
        return "supported".equals(System.getProperty("vendor.vivo"));
    }

    private static int result() {
        return supported() ? 0 : -1;
    }

    private void tell(int flag, String value) {
        if (supported() && mCallBack != null && (mFlags & flag) != 0) {
            Bundle bundle = new Bundle();
            bundle.putString("value", value);
            mCallBack.onCallBack(flag, bundle);
        }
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

    public int vapt_init() {
        return result();
    }

    public int vapt_start(int type) {
        tell(FLAG_VAPT, "{\"service\":" + type + ",\"state\":\"started\"}");
        return result();
    }

    public int vapt_stop(int type) {
        tell(FLAG_VAPT, "{\"service\":" + type + ",\"state\":\"stopped\"}");
        return result();
    }

    public int vapt_release() {
        return result();
    }

    public int vapt_cpuGpuBaseMonitorPeriod(int period) {
        return result();
    }

    public int registerCriticalThreads(int interval, int[] ids) {
        return result();
    }

    public int unRegisterCriticalThreads(int[] ids) {
        return result();
    }

    public ParcelFileDescriptor vapt_getAshmem() {
        return null;
    }

    public String vapt_getAshmemConfig(int[] keys, boolean all) {
        return supported() ? "{}" : null;
    }

    public void registerCallBack(CallBack callBack, int flags) {
        mCallBack = callBack;
        mFlags = flags;
    }

    public void updateGameInfo(String info) {
        tell(FLAG_GAME, info);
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
