/*
 * Stand-in for the OPPO HyperBoost SDK's client (com.oplus.ocs.hyperboost, not served by any
 * registry) and the phone's HyperBoost service behind it (the phone is not rebuilt). It answers as
 * the phone of the run: an OPPO phone with the service when the system property vendor.oppo is
 * "supported", else a phone without it.
 * A connection listener is told at once: success on the supported phone, else failure with the
 * reason. There the service takes the game's hints once the client has registered, and a notifier
 * is told the phone's thermal status (PowerManager's level, as text) when it registers. Elsewhere
 * every hint is refused and the version is -1.
 */
package com.oplus.ocs.hyperboost;

import android.content.Context;
import android.os.PowerManager;

import com.oplus.ocs.base.common.ConnectionResult;
import com.oplus.ocs.base.common.api.OnConnectionFailedListener;
import com.oplus.ocs.base.common.api.OnConnectionSucceedListener;

public class HyperBoostUnitClient {
    private final Context mContext;
    private boolean mRegistered;

    HyperBoostUnitClient(Context context) {
        mContext = context;
    }

    private static boolean supported() {
        return "supported".equals(System.getProperty("vendor.oppo"));
    }

    public void addOnConnectionSucceedListener(OnConnectionSucceedListener listener) {
        if (supported()) {
            listener.onConnectionSucceed();
        }
    }

    public void addOnConnectionFailedListener(OnConnectionFailedListener listener) {
        if (!supported()) {
            listener.onConnectionFailed(new ConnectionResult("HyperBoost service not found on this phone"));
        }
    }

    public boolean registerClient() {
        mRegistered = supported();
        return mRegistered;
    }

    public void registerNotifier(HyperBoostCallback callback) {
        if (supported()) {
            PowerManager power = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            callback.onResult(String.valueOf(power.getCurrentThermalStatus()));
        }
    }

    public int getVersion() {
        return supported() ? 1 : -1;
    }

    private boolean hint() {
        return supported() && mRegistered;
    }

    public boolean specificAction(String command) {
        return hint();
    }

    public boolean gameBootCompleted() {
        return hint();
    }

    public boolean gameSceneStart() {
        return hint();
    }

    public boolean gameSceneEnd() {
        return hint();
    }

    public boolean gameActionLoading(int pid, int loadingTimeLimit) {
        return hint();
    }

    public boolean gameActionBurst(int pid, int burstGapTime) {
        return hint();
    }

    public boolean gameActionDdr(int fps, int ddrType) {
        return hint();
    }

    public boolean gameActionGpu(int fps, int gpuType) {
        return hint();
    }

    public boolean gameActionEnd() {
        return hint();
    }

    public boolean gameActionBind(int duration, boolean enable) {
        return hint();
    }
}
