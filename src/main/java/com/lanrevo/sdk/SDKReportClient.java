/*
 * Builds pipe-separated launch diagnostics reports from device identifiers, app and engine
 * metadata and caller-supplied extra info, and hands them to SDKCommonReport on one background
 * thread. Init must run first, because it stores the activity and shared preferences that WrapLog
 * and SendLogLite read. SendLogLite, SendLog and SendError all funnel into SendReportInternal,
 * which queues one task per report. That task calls WrapLog and then SendReport, so reports leave
 * in the order they were submitted. SendLogLite also records each message in preferences so the
 * same text is sent at most once.
 */
package com.lanrevo.sdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.SDKCommonReport;
import com.privotix.unityplugin.SDKReportClientBridge;
import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.utils.HashUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SDKReportClient {
    private static final String TAG                          = "SDKReportClient";
    /**
     * Cached by Init from AppInfo.isDebugMode(); WrapLog rereads AppInfo.isDebugMode() on each
     * call instead.
     */
    private static boolean      mIsDebugMode                 = false;
    /**
     * Written from outside this class and read on the report thread, hence volatile; WrapLog turns
     * null into an empty string before appending it.
     */
    public  static volatile     String mScriptingBackend     = "";
    /**
     * Latches after the first missing-gps_adid warning, so that warning appears once per process
     * while the other warnings repeat on every call.
     */
    private static boolean      mIsGPSAdIdLogW               = false;

    // io thread for WrapLog call
    private static ExecutorService sExecutorService = Executors.newSingleThreadExecutor();
    // local preference for load report storage
    private static SharedPreferences mSharedPreferences = null;
    // activity for get context
    private static Activity mActivity = null;

    /**
     * Must be called before any send method: with mSharedPreferences still null, SendLogLite loses
     * its dedupe and WrapLog cannot persist a recovered gps_adid, though both catch the resulting
     * exception.
     */
    public static void Init(Activity act, boolean isGameProcess){
        mActivity = act;
        mSharedPreferences = AppInfo.getSharedPrefs(act);
        // Assigns the cached debug flag and tests it in one step, so the summary below is built
        // only in debug mode.
        if (mIsDebugMode = AppInfo.isDebugMode()){
            StringBuilder sb = new StringBuilder("Init");
            sb.append(", isGameProcess: " + isGameProcess);
            sb.append(", sandbox: " + AppInfo.isDebugMode());
            sb.append(", channel: " + AppInfo.getChannel());
            sb.append("\n, APKVersionCode: " + AppInfo.getAPKVersionCode());
            sb.append(", streamVersion: " + AppInfo.getVersion());
            sb.append(", streamClientVersion: " + AppInfo.getClientVersion());
            sb.append(", streamRealVersion: " + AppInfo.getRealVersion());
            sb.append(", engineVersion: " + AppInfo.getEngineVersion() + "("  + AppInfo.getEngineInnerVersion() + ")");
            sb.append(", engineBuildVersion: " + AppInfo.getEngineBuildVersion());
            sb.append("\n, externalRealVersion: " + AppInfo.getExternalRealVersion(""));
            sb.append(", clientGameVesion: " + AppInfo.getClientGameVersion());
            sb.append("\n, OSVersion: " + AppInfo.getOSVersion());
            sb.append(", GPSAdId: " + AppInfo.getGPSAdId());
            sb.append("\n, APKUUId: " + AppInfo.getAPKUUId());
            sb.append(", LastAPKUUId: " + AppInfo.getLastAPKUUId());
            sb.append(", InstallUUID: " + AppInfo.getInstallUUID(mActivity));
            sb.append(", ExtractUUId: " + AppInfo.getExtractUUId(mActivity));;
            sb.append("\n, AppBeginTime: " + AppInfo.getAppBeginTime());
            sb.append(", SceneProcessId: " + AppInfo.getSceneProcessId());
            sb.append(", SceneSessionId: " + AppInfo.getSceneSessionId());
            sb.append(", SceneName: " + AppInfo.getSceneName());
            sb.append("\n, InstallLaunchCount: " + AppInfo.getInstallLaunchCount());
            sb.append(", GameLoginCount: " + AppInfo.getGameLoginCount());
            sb.append(", LaunchCount: " + AppInfo.getLaunchCount());
            // Outside the game process the summary is logged at verbose level, inside it at debug
            // level.
            if (!isGameProcess){
                Log.v(TAG, sb.toString());
            } else {
                Log.d(TAG, sb.toString());
            }
        }
    }

    // Build the pipe-separated report content from device and app information.
    protected static String WrapLog(String desc, String err, SDKReportClientBridge.LogExtraInfo info){
        // Escaping CR and LF keeps each report on one line; a null message is appended as the text
        // null.
        if (!TextUtils.isEmpty(desc)){
            desc = desc.replace("\r", "\\r").replace("\n", "\\n");;
        }
        if (!TextUtils.isEmpty(err)){
            err = err.replace("\r", "\\r").replace("\n", "\\n");
        }
        String gps_adid = null;
        gps_adid = AppInfo.getGPSAdId();
        // When AppInfo has no ad id, the DeviceInformation parameter is used and cached in AppInfo
        // and in preferences under __GPSAdId__, so later calls skip this lookup.
        if (gps_adid == null || gps_adid.isEmpty()){
            String gps_adid_param = DeviceInformation.GetParams("gps_adid");
            if (gps_adid_param != null && !gps_adid_param.isEmpty()){
                AppInfo.setGPSAdId(gps_adid_param);
                try {
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString("__GPSAdId__", gps_adid_param);
                    // commit writes synchronously, but from SendReportInternal this runs on the
                    // background executor. Any failure is ignored and the recovered id is still
                    // used.
                    editor.commit();
                } catch (Throwable e){
                }
                gps_adid = gps_adid_param;
            }else if (AppInfo.isDebugMode()){
                if (!mIsGPSAdIdLogW){
                    Log.w(TAG, "Warning, gps_adid is null or empty");
                    mIsGPSAdIdLogW = true;
                }
            }
        }
        // Each identifier below prefers the DeviceInformation parameter and falls back to Util; a
        // value still missing is appended as null or empty, with a warning only in debug mode.
        String macmd5 = DeviceInformation.GetParams("mac_md5");
        if (macmd5 == null || macmd5.isEmpty()){
            macmd5 = AndroidUtile.getMACMD5(mActivity);
            if ((macmd5 == null || macmd5.isEmpty()) && AppInfo.isDebugMode()){
                Log.w(TAG, "Warning, mac_md5 is null or empty");
            }
        }
        String android_id = DeviceInformation.GetParams("android_id");
        if (android_id == null || android_id.isEmpty()){
            android_id = AndroidUtile.getAndroidId(mActivity);
            if ((android_id == null || android_id.isEmpty()) && AppInfo.isDebugMode()){
                Log.w(TAG, "Warning, android_id is null or empty");
            }
        }
        // Channel and install UUID share one field, e.g. channel gp and UUID abc give gp&abc.
        String ext_info_one = AppInfo.getChannel() + "&" + AppInfo.getInstallUUID(mActivity);
        String cpuinfo = AndroidUtile.getCPUType(mActivity);
        if ((cpuinfo == null || cpuinfo.isEmpty()) && AppInfo.isDebugMode()){
            Log.w(TAG, "Warning, cpu_type is null or empty");
        }
        String device_model = DeviceInformation.GetParams("device_name");
        if (device_model == null || device_model.isEmpty()){
            device_model = AndroidUtile.getTelModel();
            if ((device_model == null || device_model.isEmpty()) && AppInfo.isDebugMode()){
                Log.w(TAG, "Warning, device_model is null or empty");
            }
        }
        // Model and manufacturer likewise share one field: model, then &, then manufacturer.
        String ext_info_two = device_model + "&";
        String device_manufacturer = DeviceInformation.GetParams("device_manufacturer");
        if (device_manufacturer == null || device_manufacturer.isEmpty()){
            device_manufacturer = AndroidUtile.getManufacturer();
            if ((device_manufacturer == null || device_manufacturer.isEmpty()) && AppInfo.isDebugMode()){
                Log.w(TAG, "Warning, device_manufacturer is null or empty");
            }
        }
        ext_info_two += device_manufacturer;
        if (mScriptingBackend == null || mScriptingBackend.isEmpty()){
            mScriptingBackend = "";
            if (AppInfo.isDebugMode()){
                Log.w(TAG, "Warning, scripting backend is null or empty");
            }
        }
        // Fields are positional and |-separated, 33 in all: eight identity and message fields,
        // then extra-info, OS and engine values, then scene and UUID values. Inserting or
        // reordering one shifts every later field.
        StringBuilder sb = new StringBuilder();
        sb.append(gps_adid);
        sb.append("|" + macmd5);
        sb.append("|" + android_id);
        sb.append("|" + ext_info_one);
        sb.append("|" + cpuinfo);
        sb.append("|" + ext_info_two);
        sb.append("|" + desc);
        sb.append("|" + err);

        // A null info is replaced by a default LogExtraInfo so the field reads below cannot throw.
        if (info == null) info = new SDKReportClientBridge.LogExtraInfo();

        sb.append("|" + info.mUnzipTotalTimeMS);
        sb.append("|" + info.mUnzipErrorFile);
        sb.append("|" + info.mFreeDiskspace);
        sb.append("|" + info.mTotalDiskspace);
        sb.append("|" + info.mPackageSize);
        sb.append("|" + info.mAppSize);
        sb.append("|" + info.mDataSize);
        sb.append("|" + info.mCacheSize);
        sb.append("|" + AppInfo.getOSVersion());
        sb.append("|" + AppInfo.getEngineVersion());
        sb.append("|" + AppInfo.getEngineInnerVersion());
        sb.append("|" + info.mUnzipVersion);
        sb.append("|" + info.mCPUMaxFreq);
        sb.append("|" + info.mSystemMemory);
        sb.append("|" + info.mAvailableMemory);
        sb.append("|" + info.mPSSBegin);
        sb.append("|" + info.mPSSEnd);
        sb.append("|" + info.mThreadCount);
        sb.append("|" + mScriptingBackend);

        // 添加APKUUId, LaunchCount, SceneName, SceneProcessId, SceneSessionId
        sb.append("|" + AppInfo.getAPKUUId());
        sb.append("|" + AppInfo.getInstallLaunchCount());
        sb.append("|" + AppInfo.getSceneName());
        sb.append("|" + AppInfo.getSceneProcessId());
        sb.append("|" + AppInfo.getSceneSessionId());

        //append extraction UUId
        sb.append("|" + AppInfo.getExtractUUId(mActivity));
        return sb.toString();
    }

    // send each distinct message only once
    public static void SendLogLite(final String desc){
        try {
            // The key is the MD5 of the message, or the message itself when hashing yields
            // nothing. The counter persists in preferences, so across restarts the first call
            // stores 1 and sends, and every later call with the same text reads 1 and returns.
            String md5desc = HashUtils.MD5(desc);
            if (md5desc == null || md5desc.isEmpty()){
                md5desc = desc;
            }
            int existCount = mSharedPreferences.getInt(md5desc, 0);
            if (existCount >= 1){
                return;
            }
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt(md5desc, existCount + 1);
            // apply updates the in-memory value at once, so an immediate repeat is already
            // suppressed while the disk write finishes.
            editor.apply();
        } catch (Throwable e){
            // If preferences are unavailable the exception is logged and the message is still
            // sent, so only the dedupe is skipped.
            Log.e(TAG, "SendLogLite, Throwable: " + e.toString());
        }
        SendReportInternal(desc, "nil", new SDKReportClientBridge.LogExtraInfo());
    }
    public static void SendLog(String desc, SDKReportClientBridge.LogExtraInfo info) {
        // SendLog puts its message in the err slot with nil as desc, the opposite of SendLogLite.
        SendReportInternal("nil", desc, info);
    }
    public static void SendError(String err) {
        SendReportInternal("nil", err, new SDKReportClientBridge.LogExtraInfo());
    }
    // send
    private static void SendReportInternal(final String desc, final String err, final SDKReportClientBridge.LogExtraInfo info) {
        // The single-thread executor builds and sends reports one at a time in submission order,
        // so all device lookups happen off the caller's thread.
        sExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                String content = WrapLog(desc, err, info);
                // Version header: APK version code, client version and a constant 0, separated by
                // |.
                String cpVersion = AppInfo.getAPKVersionCode()+"|"+AppInfo.getClientVersion()+"|0";
                SDKCommonReport.SendReport(cpVersion, "unity2017_launch_log", content);
            }
        });
    }
}
