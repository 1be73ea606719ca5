/*
 * Connects a game layer to a device network service that is reached only through reflection. Init
 * looks up a manager object and its request(Bundle) method. Each query then puts a "function"
 * name, and a network where needed, into a Bundle, invokes request, and reads back one int, or
 * returns -1 when setup is missing, the call throws or no Bundle comes back. Init also calls a
 * content provider to authorize the client and passes it a Messenger. That Messenger's handler
 * forwards each reply's result code, as a string, to the game object and function names that Init
 * saved. Until Init has found the manager and its request method, every other call returns -1.
 */
package com.oppo.LinkKit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class LinkKitImpl {

    /**
     * Volatile so that the double-checked locking in getInstance gives other threads a fully
     * constructed instance.
     */
    private volatile static LinkKitImpl sInstance = null;

    private String TAG = "LinkKitImpl";

    /**
     * Gates most of the logging; the "result is null" lines and the dual PS result lines print
     * regardless.
     */
    public boolean isDebug = true;

    private Context mContext;
    /**
     * Both fields are set by Init; every request method checks that both are non-null and
     * otherwise returns -1 without calling anything.
     */
    private Method requestMethod = null;
    private Object olkManagerInstace = null;
    /**
     * Created at field initialization, so the no-argument Handler binds to the looper of the
     * thread that first calls getInstance; Init hands its binder to the provider so replies reach
     * ClientHandler.
     */
    private Messenger mClientMessenger = new Messenger(new ClientHandler());
    /**
     * Targets for callback forwarding; ClientHandler forwards nothing while either of these is
     * empty.
     */
    private String mGameObjectName;
    private String mFunctionName;

    /**
     * Lazily creates the shared instance; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static LinkKitImpl getInstance() {
        if (sInstance == null) {
            synchronized (LinkKitImpl.class) {
                if (sInstance == null) {
                    sInstance = new LinkKitImpl();
                }
            }
        }
        return sInstance;
    }

    /**
     * The names are stored before any lookup, so they stay set even when Init returns false. A
     * false return also leaves olkManagerInstace and requestMethod as far as they were assigned,
     * so later requests can still reach the manager if only the provider call failed.
     */
    public boolean Init(Context context, String gameObjectName, String functionName)
    {
        try {
            mGameObjectName = gameObjectName;
            mFunctionName = functionName;
            Class<?> clazz = Class.forName("com.oplus.network.OlkManager");
            Method getInstance = clazz.getMethod("getInstance", Context.class);
            getInstance.setAccessible(true);
            // getInstance is invoked as a static method, so the receiver is null and the context
            // is its only argument.
            olkManagerInstace = getInstance.invoke(null, context);

            requestMethod = clazz.getMethod("request", Bundle.class);
            requestMethod.setAccessible(true);
            if (olkManagerInstace == null || requestMethod == null) {
                return false;
            }

            mContext = context;
            Bundle mBundle = new Bundle();
            // The "callback" entry carries the Messenger's binder so the provider can reply
            // through ClientHandler.
            mBundle.putBinder("callback", mClientMessenger.getBinder());
            Uri uri = Uri.parse("content://com.oplus.ocs.out.OpenCapabilityThirdProvider/oplus");
            // The return value of this call is ignored; any result code comes back later as a
            // Message to ClientHandler.
            mContext.getContentResolver().call(uri, "auth", "OLK_CLIENT", mBundle);

            return true;
        } catch (Throwable throwable) {

            if(isDebug) {
                Log.d(TAG, " ,init : " + throwable);
            }
            return false;
        }
    }

    /**
     * The request is only sent on API 23 and above because getActiveNetwork needs it; on older
     * releases this returns -1. The active network may be null and is passed along as it is.
     */
    public int GetNetworkQuality() {
        int quality = -1;
        try {
            if (requestMethod == null || olkManagerInstace == null) {
                return quality;
            }

            Bundle mBundle = new Bundle();
            mBundle.putString("function", "getNetworkQuality");
            ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBundle.putParcelable("network", connMgr.getActiveNetwork());
                Bundle result = (Bundle) requestMethod.invoke(olkManagerInstace, mBundle);
                if (result == null) {
                    Log.d(TAG, "result is null");
                    return quality;
                }
                if(isDebug) {
                    Log.d(TAG, "isPrimaryWifi: ---->" + result.toString());
                }
                // Bundle.getInt yields 0 when the key is absent, so a 0 here can mean either a
                // real value or no "result" entry.
                quality = result.getInt("result");
            }
        } catch (Throwable throwable) {

            if(isDebug) {
                Log.d(TAG, " ,getNetworkQuality : " + throwable);
            }
        }

        return quality;
    }

    /**
     * Unlike the other calls, the answer is read from the "getReadyForDualSta" key rather than
     * "result".
     */
    public int GetDualStaEnable() {

        int enable = -1;
        try {
            if (requestMethod == null || olkManagerInstace == null) {
                return enable;
            }

            Bundle mBundle = new Bundle();
            mBundle.putString("function", "getDualStaEnable");

            Bundle result = (Bundle) requestMethod.invoke(olkManagerInstace, mBundle);
            if (result == null) {
                Log.d(TAG, "result is null");
                return enable;
            }

            if(isDebug) {
                Log.d(TAG, "getDualStaEnable: ---->" + result.toString());
            }

            enable = result.getInt("getReadyForDualSta");

        } catch (Throwable throwable) {
            if(isDebug) {
                Log.d(TAG, " ,getDualStaEnable : " + throwable);
            }
        }
        return enable;
    }

    /**
     * Returns the service's "result" int for the "requestDualSta" function, or -1 on missing
     * setup, a null reply or any exception.
     */
    public int RequestDualSta() {

        int enable = -1;
        try {
            if (requestMethod == null || olkManagerInstace == null) {
                return enable;
            }
            Bundle mBundle = new Bundle();
            mBundle.putString("function", "requestDualSta");
            Bundle result = (Bundle) requestMethod.invoke(olkManagerInstace, mBundle);

            if (result == null) {
                Log.d(TAG, "result is null");
                return enable;
            }

            if(isDebug) {
                Log.d(TAG, "requestDualSta: ---->" + result.toString());
            }

            enable = result.getInt("result");
        } catch (Throwable throwable) {
            if(isDebug) {
                Log.d(TAG, " ,requestDualSta : " + throwable);
            }
        }
        return enable;
    }

    /**
     * Same flow as RequestDualSta with the "releaseDualSta" function name.
     */
    public int ReleaseDualSta() {

        int enable = -1;
        try {
            if (requestMethod == null || olkManagerInstace == null) {
                return enable;
            }
            Bundle mBundle = new Bundle();
            mBundle.putString("function", "releaseDualSta");
            Bundle result = (Bundle) requestMethod.invoke(olkManagerInstace,  mBundle);

            if (result == null) {
                Log.d(TAG, "result is null");
                return enable;
            }

            if(isDebug) {
                Log.d(TAG, "releaseDualSta: ---->" + result.toString());
            }

            enable = result.getInt("result");
        } catch (Throwable throwable) {
            if(isDebug) {
                Log.d(TAG, " ,releaseDualSta : " + throwable);
            }
        }
        return enable;
    }

    /**
     * Same flow with "getDualStaActiveStatus"; the status comes from the "result" key.
     */
    public int GetDualStaActiveStatus() {

        int status = -1;
        try {
            if (requestMethod == null || olkManagerInstace == null) {
                return status;
            }
            Bundle mBundle = new Bundle();
            mBundle.putString("function", "getDualStaActiveStatus");
            Bundle result = (Bundle) requestMethod.invoke(olkManagerInstace, mBundle);

            if (result == null) {
                Log.d(TAG, "result is null");
                return status;
            }

            if(isDebug) {
                Log.d(TAG, "getDualStaActiveStatus: ---->" + result.toString());
            }

            status = result.getInt("result");
        } catch (Throwable throwable) {
            if(isDebug) {
                Log.d(TAG, " ,getDualStaActiveStatus : " + throwable);
            }
        }
        return status;
    }

    /**
     * The caller supplies the network, which is put into the Bundle under "network" next to the
     * function name.
     */
    public int IsPrimaryCellularNetwork(Network network) {

        int status = -1;
        try {
            if (requestMethod == null || olkManagerInstace == null) {
                return status;
            }

            Bundle mBundle = new Bundle();
            mBundle.putString("function", "isPrimaryCellularNetwork");
            mBundle.putParcelable("network", network);
            Bundle result = (Bundle) requestMethod.invoke(olkManagerInstace, mBundle);

            if(isDebug) {
                if (result != null) {

                    // The missing-key and null checks run only when isDebug is true; with it
                    // false, a missing key gives 0 and a null reply throws inside the try, so the
                    // method returns -1.
                    if(!result.containsKey("isPrimaryCellular")) {
                        Log.d(TAG, "result is null");
                        return status;
                    } else {
                        Log.d(TAG, "IsPrimaryCellularNetwork: " + result.toString());
                    }
                } else {
                    Log.d(TAG, "result is null");
                    return status;
                }
            }


            status = result.getInt("isPrimaryCellular");
        } catch (Throwable throwable) {
            if(isDebug) {
                Log.d(TAG, " ,isPrimaryWifi : " + throwable);
            }
        }
        return status;
    }

    /**
     * Reads the "dualPsReady" key and logs the whole reply whether or not isDebug is set.
     */
    public int GetDualPsEnable() {

        int status = -1;
        try {
            if (requestMethod == null || olkManagerInstace == null) {
                return status;
            }

            Bundle mBundle = new Bundle();
            mBundle.putString("function", "getDualPsEnable");

            Bundle result = (Bundle) requestMethod.invoke(olkManagerInstace, mBundle);
            if (result == null) {
                Log.d(TAG, "result is null");
                return status;
            }

            Log.d(TAG, "getDualPsEnable dualPsReady: " + result.toString());
            status = result.getInt("dualPsReady");
        } catch (Throwable throwable) {
            if(isDebug) {
                Log.d(TAG, " ,getDualPsEnable : " + throwable);
            }
        }
        return status;
    }

    /**
     * Same flow as ReleaseDualPsNetwork with the "requestDualPsNetwork" function name; the status
     * is read from "result".
     */
    public int RequestDualPsNetwork() {

        int status = -1;
        try {
            if (requestMethod == null || olkManagerInstace == null) {
                return status;
            }
            Bundle mBundle = new Bundle();
            mBundle.putString("function", "requestDualPsNetwork");

            Bundle result = (Bundle) requestMethod.invoke(olkManagerInstace, mBundle);

            if (result == null) {
                Log.d(TAG, "result is null");
                return status;
            }

            Log.d(TAG, "requestDualPsNetwork dualPsReady: " + result.toString());
            status = result.getInt("result");
        } catch (Throwable throwable) {
            if(isDebug) {
                Log.d(TAG, " ,requestDualPsNetwork : " + throwable);
            }
        }
        return status;
    }

    /**
     * Same flow with the "releaseDualPsNetwork" function name; the status is read from "result".
     */
    public int ReleaseDualPsNetwork() {

        int status = -1;
        try {
            if (requestMethod == null || olkManagerInstace == null) {
                return status;
            }
            Bundle mBundle = new Bundle();
            mBundle.putString("function", "releaseDualPsNetwork");
            Bundle result = (Bundle) requestMethod.invoke(olkManagerInstace, mBundle);

            if (result == null) {
                Log.d(TAG, "result is null");
                return status;
            }

            Log.d(TAG, "releaseDualPsNetwork dualPsReady: " + result.toString());
            status = result.getInt("result");
        } catch (Throwable throwable) {
            if(isDebug) {
                Log.d(TAG, " ,releaseDualPsNetwork : " + throwable);
            }
        }
        return status;
    }

    /**
     * Handles replies sent to mClientMessenger on the looper it was bound to. The "result_code"
     * int, which is 0 if absent, is sent on as a decimal string: a code of 3 becomes "3". Any
     * exception is dropped without logging.
     */
    class ClientHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {

                Bundle bundle = msg.getData();
                int result_code = bundle.getInt("result_code");

                if (!TextUtils.isEmpty(mGameObjectName) && !TextUtils.isEmpty(mFunctionName)) {
                    SendUnityMessage(mGameObjectName, mFunctionName, result_code + "");
                }
            } catch (Throwable throwable) {

            }
        }
    }

    /**
     * The player class is looked up on each call, so when the Unity player library is absent, the
     * ClassNotFoundException is caught and logged and nothing is sent. A null param is replaced by
     * an empty string before the call.
     */
    private void SendUnityMessage(String gameObject, String method, String param) {

        if (TextUtils.isEmpty(gameObject)) {
            return;
        }

        if (TextUtils.isEmpty(method)) {
            return;
        }

        try {

            if (param == null)
            {
                param = "";
            }
            Class<?> clazz = Class.forName("com.unity3d.player.UnityPlayer");
            Method declaredMethod = clazz.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
            declaredMethod.setAccessible(true);
            // UnitySendMessage is static, so reflection ignores the receiver argument and passing
            // clazz there has no effect.
            declaredMethod.invoke(clazz, gameObject, method, param);
        } catch (Throwable throwable) {
            if(isDebug) {
                Log.e(TAG, "SendUnityMessage, Throwable: " + throwable.toString());
            }
        }
    }
}
