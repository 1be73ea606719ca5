/*
 * Stand-in for MediaTek's network policy service interface (com.mediatek.networkpolicymanager.sdk,
 * a phone system service, not served by any registry): the call NPMBooster makes on the service
 * that its caller hands in.
 */
package com.mediatek.networkpolicymanager.sdk;

import android.os.RemoteException;

import com.mediatek.networkpolicymanager.sdk.booster.BoosterInfo;

public interface INetworkPolicyService {
    boolean configBoosterInfo(BoosterInfo info) throws RemoteException;
}
