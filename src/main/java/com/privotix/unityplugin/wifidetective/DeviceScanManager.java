/*
 * Static entry point that runs a device scan on its own handler thread, gates all logging on a
 * shared debug flag, and passes network checks on to helper classes. Callers set the callback
 * names and call Init with a context before StartScanDevice. startScan replaces any scan already
 * running: it stops the old thread, starts a new one, hands its handler the context and callback
 * names, then sends message 0. StartScanDevice's callback collects distinct entries in a static
 * list that is kept across scans.
 */
package com.privotix.unityplugin.wifidetective;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DeviceScanManager {

    private static final String TAG = "DeviceScanManager";

    /**
     * Holds the callback from the latest startScan call; each new call overwrites it.
     */
    static DeviceScanResult mScanResult;
    private static DeviceScanHandler mDeviceScanHandler;
    private static Context mContext = null;
    /**
     * Never cleared here, so entries from earlier scans stay; contains depends on IP_MAC's equals.
     */
    private static List<IP_MAC> mDeviceList = new ArrayList< >();
    private static CustomHandlerThread mHandlerThread;

    /**
     * Off by default; while false, every Log helper returns without logging.
     */
    private static boolean mDebug = false;

    public static void SetDebug(boolean isDebug){
        mDebug = isDebug;
    }

    public static boolean isDebug(){
        return mDebug;
    }

    public static void LogDebug(String tag,String str){
        if(!mDebug) return;

        Log.v(tag,str);
    }

    public static void LogWarn(String tag,String str){
        if(!mDebug) return;

        Log.w(tag,str);
    }

    public static void LogError(String tag,String str){
        if(!mDebug) return;

        Log.e(tag,str);
    }

    public static void LogDebug(String str){
        if(!mDebug) return;

        Log.v(TAG,str);
    }

    public static void LogWarn(String str){
        if(!mDebug) return;

        Log.w(TAG,str);
    }

    public static void LogError(String str){
        if(!mDebug) return;

        Log.e(TAG,str);
    }

    private static String mGameObjectName;
    private static String mScanCallbackName;

    /**
     * These names are only read when startScan sets up a new handler, so set them before starting
     * a scan.
     */
    public static void SetCallback(String gameObjectName,String scanCallbackName){
        mGameObjectName = gameObjectName;
        mScanCallbackName = scanCallbackName;

        if(mDebug) LogDebug(TAG,"SetCallback");
    }

    //第一步：初始化对象
    public static void Init(Context context){
        mContext = context;
        Setup();
    }

    public static void Setup() {
        // With no context nothing is set up; the message is logged only in debug mode.
        if(mContext == null && mDebug) {
            LogDebug(TAG,"Setup, context is null");
            return;
        }
    }

    public static void StartScanDevice(){
        // Without a prior Init call, the scan is skipped silently.
        if(mContext == null){
            return;
        }

        if(mDebug) LogDebug(TAG,"StartScanDevice");

        DeviceScanManager.startScan(mContext, new DeviceScanResult() {
            @Override
            public void deviceScanResult(IP_MAC ipMac) {
                // Skips an address already collected, so a second report of the same device leaves
                // the size unchanged.
                if(!mDeviceList.contains(ipMac)){
                    mDeviceList.add(ipMac);
                    if(mDebug) LogDebug(TAG,"DeviceScanResult:" + ipMac.mIp + mDeviceList.size());
                }
            }
        });
    }

    public static void startScan(Context context,DeviceScanResult deviceScanResult){
        try {

            if(mDebug) LogDebug(TAG,"StartScan001");
            mScanResult = deviceScanResult;

            // Stopping first means only one scan thread is alive at a time.
            stopScan();
            mHandlerThread = new CustomHandlerThread("DeviceScanThread",DeviceScanHandler.class);
            mHandlerThread.start();
            mHandlerThread.isReady();
            mDeviceScanHandler = (DeviceScanHandler) mHandlerThread.getLooperHandler();
            mDeviceScanHandler.init(context,mGameObjectName,mScanCallbackName);

            // Sent after init, so the handler has its context and callback names before it handles
            // message 0.
            mDeviceScanHandler.sendMessage(mDeviceScanHandler.obtainMessage(0));
            if(mDebug) LogDebug(TAG,"StartScan005");
        }catch (Throwable e){
            if(mDebug) LogDebug(TAG,"DeviceScanManager startScan:" + e.getMessage());
        }
    }

    public static void stopScan(){
        try {
            if(mHandlerThread != null){
                // The old handler is sent message -1 before its thread quits.
                mDeviceScanHandler.sendMessage(mDeviceScanHandler.obtainMessage(-1));

                mHandlerThread.quit();
                // Clearing the reference makes a repeated stopScan do nothing.
                mHandlerThread = null;
            }
        }catch (Throwable e){
            if(mDebug) LogWarn(TAG,"DeviceScanManager stopScan:" + e.getMessage());
        }
    }

    public static void checkSignalStrength(Context context,String objectName,String callbackName,String appId){
        NetworkUtil.checkSignalStrength(context,objectName,callbackName,appId);
    }

    public static void unRegisterPhoneStateListener(Context context){
        NetworkUtil.unRegisterPhoneStateListener(context);
    }

    public static void mobileNetworkType(Context context,String objectName,String callbackName){
        NetworkUtil.mobileNetworkType(context,objectName,callbackName);
    }

    public static void startTraceRoute(String ip,String objectName,String callbackName) {
        if(isDebug()){
            LogDebug(TAG,"startTraceRoute START:");
        }

        // The debug flag only controls the start log; the trace itself runs through the shared
        // instance either way.
        LDNetTraceRoute.getInstance().startTraceRoute(ip, objectName, callbackName);
    }

}
