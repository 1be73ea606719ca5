/*
 * Connects the app's native code to Android's multi-network APIs. Init registers callbacks that
 * track the current wifi, cellular and second-SIM Network objects in static fields. Every change
 * calls updateMultinetorkState, which passes the matching network handles to native function
 * pointers registered through the set/Remove methods. The dual-SIM listener set does two jobs: it
 * receives notifications, and while it is empty IsPrimaryCellularNetwork is never consulted, so
 * every cellular network counts as cellular. Native code must be loaded and Init called on API M
 * or later before any notification is sent.
 */
package com.privotix.unityplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class MultiNetworkUtility {
    public static final String TAG           = "MultiNetworkUtility";
    // static variable
    private static final ReentrantLock sCallbackLock  = new ReentrantLock();
    /**
     * Set before initialization work starts, so Init runs its body at most once per process.
     */
    private static boolean             sInit          = false;
    private static boolean             sInitRet       = false;
    /**
     * Holds raw native function pointers; a set so registering the same pointer twice still yields
     * one call per update.
     */
    private static Set<Long>           stateUpdateCallbackSet = null;
    private static Set<Long>           dualSimstateUpdateCallbackSet = null;
    /**
     * Latest available network for each role, or null when none is known; converted to handle 0
     * for native code.
     */
    private static Network             wifiNetwork = null;
    private static Network             cellularNetwork = null;
    private static Network             dualSimNetwork = null;
    // load library
    static {
        // A load failure is only logged; later native calls would then throw, and
        // updateMultinetorkState catches that.
        try {
            System.loadLibrary("multinetwork");
        } catch (Throwable e) {
            Log.e(TAG, "static, loadLibrary, Throwable: " + e.toString());
        }
    }

    /**
     * Requests a network with transport 0 and capability 12, which can bring one up rather than
     * only observe it. The result is classified the same way as in Init's passive callback, and
     * both may report the same Network.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestNetwork(Activity activity){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Service.CONNECTIVITY_SERVICE);
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(0).addCapability(12);
                cm.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // Example: with no dual-SIM listener registered this returns -1, so the
                        // network is stored as cellular; only a result of exactly 0 marks it as
                        // the second SIM, and 1 also lands in cellularNetwork.
                        int p = IsPrimaryCellularNetwork(network);
                        if (p == 0) {
                            dualSimNetwork = network;
                        } else {
                            cellularNetwork = network;
                        }
                        updateMultinetorkState();
                    }
                });
            }
        }catch(Throwable e) {
            Log.e(TAG, "requestNetwork, Throwable: " + e.toString());
        }
    }

    /**
     * Wrapper that drops Init's result.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void init(Activity activity) {
        Init(activity);
    }
    /**
     * Returns the cached result on every call after the first. Because sInit is set before the
     * work, a throw or an API level below M is never retried, and later calls keep returning
     * false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean Init(Activity activity) {
        if(sInit) {
            return sInitRet;
        }

        boolean ret = false;
        sInit = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Service.CONNECTIVITY_SERVICE);
                // The request is issued before the listeners are registered; both paths assign the
                // same fields, so reporting one network twice only triggers an extra notification.
                requestNetwork(activity);

                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                NetworkRequest request = builder.addTransportType(0).addCapability(12).build();

                cm.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        int p = IsPrimaryCellularNetwork(network);
                        if (p == 0) {
                            dualSimNetwork =
                            network;
                        } else {
                            cellularNetwork = network;
                        }
                        updateMultinetorkState();
                    }

                    @Override
                    public void onLost(Network network) {
                        // Only the slot holding this network is cleared; a lost network
                        // matching neither slot leaves the state unchanged but still triggers a
                        // notification.
                        if (network.equals(dualSimNetwork)) {
                            dualSimNetwork  = null;
                        } else if (network.equals(cellularNetwork)) {
                            cellularNetwork = null;
                        }
                        updateMultinetorkState();
                    }
                });
                NetworkRequest.Builder wifiBuilder = new NetworkRequest.Builder();
                // Transport 1 networks always go to wifiNetwork without any SIM classification.
                cm.registerNetworkCallback(wifiBuilder.addTransportType(1).addCapability(12).build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        wifiNetwork = network;
                        updateMultinetorkState();
                    }

                    @Override
                    public void onLost(Network network) {
                        if (network.equals(wifiNetwork)) {
                            wifiNetwork = null;
                        }
                        updateMultinetorkState();
                    }
                });
                // True only if both registrations completed without throwing.
                ret = true;
            }
        } catch (Throwable e) {
            Log.e(TAG, "init, Throwable: " + e.toString());
        }

        sInitRet = ret;
        return ret;
    }

    /**
     * Reads mobile-data state through a reflective call to a non-public getter. Any failure leaves
     * the default true, so callers cannot tell an error from an enabled state.
     */
    public static boolean isMobileDataEnabled(Activity activity) {
        boolean ret = true;
        Method getMobileDataEnabledMethod = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Service.CONNECTIVITY_SERVICE);
            getMobileDataEnabledMethod = Class.forName("android.net.ConnectivityManager").getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);
            ret = Boolean.parseBoolean(getMobileDataEnabledMethod.invoke(cm).toString());
        } catch (Throwable e) {
            Log.e(TAG, "isMobileDataEnabled, Throwable: " + e.toString());
        }

        return ret;
    }

    public static int getSdkVersionSupportMultiNetwork() {
        // Returned as 1 or 0 rather than boolean so native callers get a plain int.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 1 : 0;
    }

    /**
     * Zero is the native null pointer and is rejected. The set is created lazily under the lock,
     * and duplicates collapse.
     */
    public static void setUpdateMultinetorkStateFunctionPointer(long callback) {
        if(callback == 0) {
             Log.e(TAG, "setUpdateMultinetorkStateFunctionPointer, callback: nullptr");
             return;
        }

        sCallbackLock.lock();
        try {
            if(stateUpdateCallbackSet == null) {
                stateUpdateCallbackSet = new HashSet<Long>();
            }
            stateUpdateCallbackSet.add(callback);
        } finally {
            sCallbackLock.unlock();
        }

        Log.d(TAG, "setUpdateMultinetorkStateFunctionPointer, callback: " + callback);
    }

    /**
     * No-op if nothing was ever registered; removing an unknown pointer is harmless.
     */
    public static void RemoveUpdateMultinetorkStateFunctionPointer(long callback) {
        if(callback == 0) {
            Log.e(TAG, "RemoveUpdateMultinetorkStateFunctionPointer, callback: nullptr");
            return;
        }

        sCallbackLock.lock();
        try {
            if(stateUpdateCallbackSet != null) {
                stateUpdateCallbackSet.remove(callback);
            }
        } finally {
            sCallbackLock.unlock();
        }

        Log.d(TAG, "RemoveUpdateMultinetorkStateFunctionPointer, callback: " + callback);
    }

    /**
     * Once this set is non-empty, IsPrimaryCellularNetwork starts probing device-specific hooks on
     * every new cellular network.
     */
    public static void setDualSimStateFunctionPointer(long callback) {
        if(callback == 0) {
            Log.e(TAG, "setDualSimStateFunctionPointer, callback: nullptr");
            return;
        }

        sCallbackLock.lock();
        try {
            if(dualSimstateUpdateCallbackSet == null) {
                dualSimstateUpdateCallbackSet = new HashSet<Long>();
            }
            dualSimstateUpdateCallbackSet.add(callback);
        } finally {
            sCallbackLock.unlock();
        }

        Log.d(TAG, "setDualSimStateFunctionPointer, callback: " + callback);
    }

    public static void RemoveDualSimStateFunctionPointer(long callback) {
        if(callback == 0) {
            Log.e(TAG, "RemoveDualSimStateFunctionPointer, callback: nullptr");
            return;
        }

        sCallbackLock.lock();
        try {
            if(dualSimstateUpdateCallbackSet != null) {
                dualSimstateUpdateCallbackSet.remove(callback);
                // When the last dual-SIM listener leaves, the stored second-SIM network is
                // dropped. From then on new cellular networks are classified as plain cellular,
                // because IsPrimaryCellularNetwork returns -1.
                if(dualSimstateUpdateCallbackSet.isEmpty()) {
                    dualSimNetwork = null;
                }
            }
        } finally {
            sCallbackLock.unlock();
        }

        Log.d(TAG, "setDualSimStateFunctionPointer, callback: " + callback);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void updateMultinetorkState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Set<Long> tmpStateUpdateCallbackSet;
            Set<Long> tmpDualSimstateUpdateCallbackSet;
            sCallbackLock.lock();
            try {
                // Copies are taken under the lock and iterated outside it, so a native callback
                // can register or remove pointers without altering the set being walked.
                tmpStateUpdateCallbackSet = stateUpdateCallbackSet == null ? null :
                    new HashSet<Long>(stateUpdateCallbackSet);

                tmpDualSimstateUpdateCallbackSet = dualSimstateUpdateCallbackSet == null ? null :
                    new HashSet<Long>(dualSimstateUpdateCallbackSet);
            } finally {
                sCallbackLock.unlock();
            }

            // Each field is read once so both loops see one consistent snapshot even if a system
            // callback changes the fields during dispatch.
            Network wifi = wifiNetwork;
            Network cellular = cellularNetwork;
            Network dualSim = dualSimNetwork;
            // Handle 0 means absent. Example: wifi up and cellular down gives state listeners
            // (wifiHandle, 0).
            long wifiInt = wifi == null ? 0 : wifi.getNetworkHandle();
            long multinetInt = cellular == null ? 0 : cellular.getNetworkHandle();
            long dualsimInt = dualSim  == null ? 0 : dualSim.getNetworkHandle();

            try {
                if (tmpStateUpdateCallbackSet != null) {
                    for (Long callback : tmpStateUpdateCallbackSet) {
                        // State listeners receive (wifi, cellular).
                        invokeFunctionPointerLongLong(callback, wifiInt, multinetInt);
                    }
                }
                if (tmpDualSimstateUpdateCallbackSet != null) {
                    for (Long callback : tmpDualSimstateUpdateCallbackSet) {
                        // Dual-SIM listeners receive (cellular, secondSim), so a missing second
                        // SIM arrives as 0 in the second argument.
                        invokeFunctionPointerLongLong(callback, multinetInt, dualsimInt);
                    }
                }
            } catch (Throwable e) {
                // A throw from one native call skips every remaining call in this round.
                Log.e(TAG, "updateMultinetorkState, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Returns -1 without any reflection while no dual-SIM listener exists.
     */
    public static int IsPrimaryCellularNetwork(Network network) {
        int result = -1; // -1或null表示当前版本系统不支持，0表示非主卡，1表示主卡
        boolean has = false;
        sCallbackLock.lock();
        try {
            has = dualSimstateUpdateCallbackSet != null && (!dualSimstateUpdateCallbackSet.isEmpty());
        } finally {
            sCallbackLock.unlock();
        }
        if (!has) {
            return result;
        }
        try {  //Transsion
            // First hook is a static method returning Boolean: true yields 1, while false, absence
            // or any exception falls through to the second hook.
            Class<?> c = Class.forName("com.transsion.TMS.TMSImpl");
            Method m = c.getDeclaredMethod("IsPrimaryCellularNetwork", Network.class);
            if (m != null) {
                Boolean ret = (Boolean) m.invoke(null, network);
                if (ret == true) {
                    return 1;
                }
            }
        } catch (Throwable e) {

        }
        try {  //OPPO
            // Second hook is called on a singleton instance; its Integer result is returned
            // unchanged, so 0 means not the primary SIM.
            Class c = Class.forName("com.oppo.LinkKit.LinkKitImpl");
            Method m = c.getDeclaredMethod("getInstance");
            Object obj = m.invoke(null);
            m = c.getDeclaredMethod("IsPrimaryCellularNetwork", Network.class);
            Object ret = m.invoke(obj, network);
            if (ret != null) {
                return (Integer) ret;
            }

        } catch (Throwable e) {

        }
        // -1 when neither hook gives an answer.
        return result;
    }

    /**
     * Implemented in the loaded native library; calls the given pointer with two long arguments.
     */
    public static native void invokeFunctionPointerLongLong(long functionPointer, long arg1, long arg2);
}
