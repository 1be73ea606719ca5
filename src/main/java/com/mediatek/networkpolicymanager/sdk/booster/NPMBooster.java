/*
 * Checks a booster configuration request and forwards it to the policy service through
 * INetworkPolicyService.configBoosterInfo, returning false when the request is rejected locally or
 * the remote call throws.
 */
package com.mediatek.networkpolicymanager.sdk.booster;

import android.os.RemoteException;
import android.util.Log;

import com.mediatek.networkpolicymanager.sdk.INetworkPolicyService;

public class NPMBooster {

    private static final String TAG = "NPMBooster";

    public static NPMBooster instance = null;

    public static final Object instanceLock = new Object();

    /**
     * config Booster info to booster service
     *
     * @param info    boosterInfo to be set
     * @param service INetworkPolicyService
     * @return whether configBoosterInfo success
     */
    public static boolean configBooster(BoosterInfo info,
                                        INetworkPolicyService service) {
        boolean result = true;
        // Both the info and the service must be non-null, and the group must lie in 1..4; for
        // example, group 0 or 5 is logged and rejected before any remote call.
        if (info != null && service != null) {
            if ((info.group > 4) || (info.group <= 0)) {
                Log.e(TAG, "JXNPSSDK: null:" + "[Booster]: Unsupported group " + info.group);
                result = false;
            }
        } else {
            Log.e(TAG, "JXNPSSDK: null:" + "[Booster]: info is null:" + (info == null)
                    + ", service is null:" + (service == null));
            result = false;
        }
        if (!result) {
            return false;
        }
        // Starts as false so that a RemoteException leaves false as the return value.
        result = false;
        try {
            result = service.configBoosterInfo(info);
        } catch (RemoteException e) {
            Log.e(TAG, "JXNPSSDK: null:" + "[Booster]: configBoosterInfo fail: "
                    + e);
        }
        return result;
    }
}
