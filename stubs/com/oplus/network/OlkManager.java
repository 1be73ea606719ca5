/*
 * Stand-in for OPPO's link-kit manager (com.oplus.network.OlkManager, part of the phone's system,
 * not served by any registry; the phone is not rebuilt). It answers as the phone of the run: an
 * OPPO phone with the link kit when the system property vendor.oppo is "supported", else a phone
 * without it, where getInstance gives null.
 * request answers by the bundle's "function": the phone is ready for dual Wi-Fi and dual cellular
 * data, each of which is active between its request and release (result 0 for done); a network is
 * the primary cellular one when it is the phone's active network, and its quality is 1 when the
 * phone knows the network, else 0. Another function gets null.
 */
package com.oplus.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;

public class OlkManager {
    private static OlkManager sInstance;

    private final ConnectivityManager mConnectivity;
    private boolean mDualSta;
    private boolean mDualPs;

    private OlkManager(Context context) {
        mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized OlkManager getInstance(Context context) {
        if (!"supported".equals(System.getProperty("vendor.oppo"))) {
            return null;
        }
        if (sInstance == null) {
            sInstance = new OlkManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public Bundle request(Bundle params) {
        Bundle reply = new Bundle();
        Network network = params.getParcelable("network");
        switch (String.valueOf(params.getString("function"))) {
            case "getNetworkQuality":
                reply.putInt("result", network != null && mConnectivity.getNetworkCapabilities(network) != null ? 1 : 0);
                break;
            case "getDualStaEnable":
                reply.putInt("getReadyForDualSta", 1);
                break;
            case "requestDualSta":
            case "releaseDualSta":
                mDualSta = params.getString("function").startsWith("request");
                reply.putInt("result", 0);
                break;
            case "getDualStaActiveStatus":
                reply.putInt("result", mDualSta ? 1 : 0);
                break;
            case "isPrimaryCellularNetwork":
                reply.putInt("isPrimaryCellular", network != null && network.equals(mConnectivity.getActiveNetwork()) ? 1 : 0);
                break;
            case "getDualPsEnable":
                reply.putInt("dualPsReady", 1);
                break;
            case "requestDualPsNetwork":
            case "releaseDualPsNetwork":
                mDualPs = params.getString("function").startsWith("request");
                reply.putInt("result", 0);
                break;
            default:
                return null;
        }
        return reply;
    }
}
