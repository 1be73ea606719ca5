/*
 * Collects device and advertising-identifier parameters into a shared static map and serialises
 * them as one key=value&key=value string. Init starts a worker thread, and only its first call
 * does anything. The worker resolves the advertising identifier, either through Google Play
 * services with a fallback or through an OAID then DRM path when an optional collector class is
 * present. It then fills display, locale, OS and network fields and starts privacy masking when
 * required, while FatchWifiStateInfo adds the Android ID and MAC hash separately. Each of the two
 * sets its own done flag and then calls CheckPreBuild, so the full string is cached once both are
 * done and the mask status is settled.
 */
package com.lanrevo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.DeviceInformationSettings;
import com.privotix.unityplugin.GooglePlayServicesClient;
import com.privotix.unityplugin.NativeLogin;
import com.privotix.unityplugin.Utile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceInformation
{
    private static final String TAG = "MLSDK-DeviceInformation";

    /**
     * Only the first Init call starts collection; GetParams and LazyGetAll return an empty string
     * until this is set.
     */
    private static boolean mIsInited = false;

    /**
     * Gates the debug and warning logs only; error logs are written regardless.
     */
    static boolean mLoggable = false;

    //参数
    static Map<String, String> mAllParameters = new HashMap<String, String>();
    /**
     * Replaced whole by SetMaskParameters, never merged, and null until the first mask map
     * arrives.
     */
    private static Map<String, String> mMaskParameters = null;

    /**
     * The single lock used for every read and write of both parameter maps and of the cached
     * string build.
     */
    static ReentrantLock mThreadLock = new ReentrantLock();

    static Activity mActivity;

    /**
     * Decided once in the static initialiser by whether the collector class can be loaded; it
     * picks which identifier path Init's worker takes.
     */
    static final boolean sDeviceInfoModuleInstalled;

    /**
     * Set by the Init worker once the basic parameters are stored; IsFinished also needs the Wi-Fi
     * flag.
     */
    static AtomicBoolean mIsBasicFinished = new AtomicBoolean(false);
    private static AtomicBoolean mIsWifiInfoFinished = new AtomicBoolean(false);
    public static boolean isDeviceInfoModuleInstalled() {
        return sDeviceInfoModuleInstalled;
    }

    static {
        boolean installed = false;
        try {
            // Loading by name avoids a hard dependency: if the class is absent the lookup throws,
            // and the empty catch leaves installed false.
            Class.forName("com.privotix.cndeviceinfo.OAIDCollector");
            installed = true;
            if(AppInfo.isDebugMode()) {
                Log.d(TAG, "CNDeviceInfo installed");
            }
        } catch (Throwable ignored) {
        }
        sDeviceInfoModuleInstalled = installed;
    }

    public static void SetLoggable(boolean bLoggable)
    {
        mLoggable = bLoggable;
    }

    public static void SetParams(Map<String, String> params)
    {
    }

    public static void Init(Activity activity)
    {
        Init(activity, true);
    }

    public static void Init(Activity activity, boolean bPreData)
    {
        // A second call, even with another activity, is ignored, and the first activity stays the
        // one used everywhere.
        if(mIsInited) {
            return;
        }

        mIsInited = true;
        mActivity = activity;

        Runnable runnableBegin = new Runnable(){
            @Override
            public void run() {

                if(mLoggable) {
                    Log.d(TAG, "Init, run begin");
                }

                String gps_adId = "";

                // Without the collector module, the identifier is fetched on a helper thread while
                // this worker waits on a latch for at most 10 seconds.
                if(!sDeviceInfoModuleInstalled) {//没有CNDeviceInfo，使用谷歌服务
                    final AtomicReference<String> atomicReference = new AtomicReference<String>("");
                    final CountDownLatch latch = new CountDownLatch(1);

                    Runnable runnable = new Runnable(){
                        @Override
                        public void run() {

                            try {
                                String gpsAdId = "";

                                // Up to three rounds; each round tries the Play services client
                                // and then the fallback, stopping at the first non-null value,
                                // which may still be empty.
                                for (int i = 0; i < 3; ++i) {
                                    if (mLoggable) {
                                        Log.d(TAG, "Init, run, GPSAdId...");
                                    }

                                    try {
                                        gpsAdId = GooglePlayServicesClient.getGooglePlayServicesInfo(mActivity).getGpsAdid();
                                        if(gpsAdId != null) {
                                            atomicReference.set(gpsAdId);
                                            break;
                                        }
                                    }
                                    catch (Throwable throwable)
                                    {
                                        if(mLoggable) {
                                            Log.e(TAG, "Init, run, GPSAdId, getGooglePlayServicesInfo, Throwable: " + throwable.toString());
                                        }
                                    }

                                    //备用接口
                                    gpsAdId = AndroidUtile.getGPSAdId(mActivity);
                                    if(gpsAdId != null) {
                                        atomicReference.set(gpsAdId);
                                        break;
                                    }
                                }

                                // Only a non-empty identifier is cached, and it is written to
                                // preferences only when a stored value exists and differs, so an
                                // unchanged value costs no write.
                                if(gpsAdId != null && !gpsAdId.isEmpty()) {

                                    if(mLoggable) {
                                        Log.d(TAG, "Init, run, GPSAdId, now: " + gpsAdId);
                                    }

                                    //已经得到了GpsAdId
                                    String cached = Utile.GetSharedPreferences(mActivity, "__GPSAdId__", "");
                                    if (cached != null && !cached.contentEquals(gpsAdId)) {
                                        if(mLoggable) {
                                            Log.d(TAG, "Init, run, GPSAdId, cached: " + cached);
                                        }
                                        Utile.SetSharedPreferences(mActivity, "__GPSAdId__", gpsAdId);
                                    }
                                }
                            } catch (Throwable throwable) {
                                Log.e(TAG, "Init, run, GPSAdId, Throwable: " + throwable.toString());
                            } finally {
                                // Counted down in finally, so the waiting worker is released even
                                // when both lookups throw.
                                latch.countDown();
                            }
                        }
                    };

                    Thread thread = new Thread(runnable);
                    thread.setName("MLSDK-Getgps_adid");
                    thread.start();

                    try {
                        // A timeout is not treated as an error: the worker goes on with whatever
                        // the reference holds, which is the initial empty string if the helper has
                        // not finished.
                        latch.await(10, TimeUnit.SECONDS);
                    } catch (Throwable throwable) {
                        if (mLoggable) {
                            Log.e(TAG, "Init, Getgps_adid, Exception:" + throwable);
                        }
                    }

                    gps_adId = atomicReference.get();
                }
                else
                {
                    // 通过NativeLogin获取OAID，无效时使用DRMID
                    final String oaid = NativeLogin.getOAID();
                    if(mLoggable) {
                        Log.d(TAG, "Init, oaid:" + oaid);
                    }
                    // An OAID counts as invalid when nothing is left after dropping
                    // non-alphanumerics and zeros; e.g. 00000000-0000-0000-0000-000000000000
                    // reduces to an empty string, so it is discarded and the DRM identifier is
                    // tried instead.
                    if (!TextUtils.isEmpty(oaid) && TextUtils.isEmpty(oaid.replaceAll("[^0-9a-zA-Z]", "").replace("0", ""))) {
                        // 无效的OAID
                        gps_adId = null;
                    }
                    else {
                        gps_adId = oaid;
                    }

                    if (TextUtils.isEmpty(gps_adId)) {
                        String drm = NativeLogin.getDRMID();
                        if(mLoggable) {
                            Log.d(TAG, "Init, DRMID:" + drm);
                        }
                        gps_adId = drm;
                    }
                    // Normalised to empty, so this path never stores null under gps_adid.
                    if(gps_adId == null) {
                        gps_adId = "";
                    }
                }

                try {

                    // Every put below happens under the shared lock, so GetParams and LazyGetAll
                    // never read the HashMap while it is being modified.
                    mThreadLock.lock();

                    DisplayMetrics dm;
                    Resources resources = mActivity.getResources();
                    dm = resources.getDisplayMetrics();

                    Configuration config = resources.getConfiguration();
                    Locale locale = AndroidUtile.getLocale(config);
                    int layout = config.screenLayout;

                    mAllParameters.put("gps_adid", gps_adId);
                    // These keys are stored with empty values so they always appear in the built
                    // string.
                    mAllParameters.put("idfa", "");
                    mAllParameters.put("idfv", "");
                    mAllParameters.put("cpu_type", AndroidUtile.getCPUType(mActivity));
                    mAllParameters.put("device_manufacturer", AndroidUtile.getManufacturer());
                    mAllParameters.put("device_name", AndroidUtile.getTelModel());
                    mAllParameters.put("hardware_name", AndroidUtile.getHardwareName());
                    mAllParameters.put("device_type", AndroidUtile.getDeviceType(layout));
                    mAllParameters.put("display_height", AndroidUtile.getDisplayHeight(dm));
                    mAllParameters.put("display_width", AndroidUtile.getDisplayWidth(dm));
                    mAllParameters.put("screen_density", AndroidUtile.getScreenDensity(dm));
                    mAllParameters.put("screen_format", AndroidUtile.getScreenFormat(layout));
                    mAllParameters.put("screen_size", AndroidUtile.getScreenSize(layout));
                    mAllParameters.put("mcc", "");
                    mAllParameters.put("mnc", "");
                    mAllParameters.put("network_type", ""+AndroidUtile.getNetworkType(mActivity));
                    mAllParameters.put("country", AndroidUtile.getCountry(locale));
                    mAllParameters.put("language", AndroidUtile.getLanguage(locale));
                    mAllParameters.put("os_build", AndroidUtile.getBuildName());
                    mAllParameters.put("os_name", AndroidUtile.getOsName());
                    mAllParameters.put("os_version", AndroidUtile.getOsVersion());

                    //设置隐私开关
                    if(DeviceInformationSettings.shouldMask()) {
                        mAllParameters.remove("gps_adid");
                        AppInfo.setGPSAdId("mask_id_advertising_id");
                        SharedPreferences sharedPreferences = AppInfo.getSharedPrefs(mActivity);
                        sharedPreferences.edit().remove("__GPSAdId__").commit();

                        // Placeholder templates serve as mask values until the listener replaces
                        // the whole mask map with the masked IDs.
                        Map<String, String> maskValues = new HashMap<String, String>();
                        maskValues.put("mask_id_device_uniqueid", "{mlsdk_id_device_uniqueid}");
                        maskValues.put("mask_id_android_id", "{mlsdk_id_android_id}");
                        maskValues.put("mask_id_advertising_id", "{mlsdk_id_advertising_id}");
                        maskValues.put("mask_id_appset_id", "{mlsdk_id_appset_id}");
                        maskValues.put("mask_id_drm_id", "{mlsdk_id_drm_id}");
                        maskValues.put("mask_id_mac_address", "{mlsdk_id_mac_address}");
                        SetMaskParameters(maskValues);
                    }
                } catch (Throwable throwable) {
                    Log.e(TAG, "Init, run, Throwable: " + throwable.toString());
                } finally {
                    mThreadLock.unlock();
                }

                // Registered before mask() is called below, so a completion reported during or
                // after that call finds this listener, which swaps the mask map and overwrites
                // android_id and gps_adid.
                DeviceInformationSettings.setMaskCompleteListener(new DeviceInformationSettings.MaskCompleteListener() {
                    @Override
                    public void onComplete(Map<String, String> maskIds) {
                        SetMaskParameters(maskIds);
                        mThreadLock.lock();
                        mAllParameters.put("android_id", maskIds.get("mask_id_android_id"));
                        mAllParameters.put("gps_adid", maskIds.get("mask_id_advertising_id"));
                        mThreadLock.unlock();
                        AppInfo.setGPSAdId(maskIds.get("mask_id_advertising_id"));
                        SharedPreferences sharedPreferences = AppInfo.getSharedPrefs(mActivity);
                        // commit() writes synchronously on the calling thread, so the preference
                        // is stored before onComplete returns.
                        sharedPreferences.edit().putString("__GPSAdId__", maskIds.get("mask_id_advertising_id")).commit();
                    }
                });

                if(DeviceInformationSettings.shouldMask()) {
                    DeviceInformationSettings.mask();
                }

                // Set once masking has been started, not when it completes; IsFinished separately
                // waits for the mask status.
                mIsBasicFinished.set(true);

                if(mLoggable) {
                    Log.d(TAG, "Init, run end");
                }

                // Builds and caches the full string now if the Wi-Fi part has already finished;
                // otherwise FatchWifiStateInfo makes the same check when it ends.
                CheckPreBuild();
            }
        };

        Thread threadBegin = new Thread(runnableBegin, "MLSDK-DeviceInformation");
        threadBegin.start();
    }

    /**
     * Does not check mIsInited, so it can run before or alongside Init; its values sit in the
     * shared map either way.
     */
    public static void FatchWifiStateInfo(Context context)
    {
        if(mLoggable) {
            Log.d(TAG, "FatchWifiStateInfo, begin");
        }

        try {

            mThreadLock.lock();

            mAllParameters.put("android_id", AndroidUtile.getAndroidId(context));
            mAllParameters.put("mac_md5", AndroidUtile.getMACMD5(context));

        } catch (Throwable throwable) {
            Log.e(TAG, "FatchWifiStateInfo, Throwable: " + throwable.toString());
        } finally {
            mThreadLock.unlock();
        }

        // Set even when the lookups threw, so a failed fetch still lets IsFinished become true.
        mIsWifiInfoFinished.set(true);

        if(mLoggable) {
            Log.d(TAG, "FatchWifiStateInfo, end");
        }

        CheckPreBuild();
    }

    /**
     * True only when both collection flags are set and the mask status is -1 or 3; any other
     * status keeps the result false.
     */
    public static boolean IsFinished()
    {
        if(!mIsBasicFinished.get()) {
            return false;
        }

        if(!mIsWifiInfoFinished.get()) {
            return false;
        }

        if (DeviceInformationSettings.getMaskStatus() == -1) {
            return true;
        }

        if (DeviceInformationSettings.getMaskStatus() == 3) {
            return true;
        }

        return false;
    }

    /**
     * A null map is ignored, so any earlier mask map is kept.
     */
    public static void SetMaskParameters(Map<String, String> mask)
    {
        if(mask == null)
        {
            return;
        }

        mThreadLock.lock();

        mMaskParameters = mask;

        mThreadLock.unlock();
    }

    /**
     * Returns the stored value with carriage returns, newlines and tabs removed. It returns an
     * empty string before Init, for a null or empty key, for a missing or empty value, or when the
     * lookup throws, so callers cannot tell a missing value from an empty one.
     */
    public static String GetParams(String key)
    {
        if(!mIsInited){
            Log.e(TAG, "GetParams, not init");
            return "";
        }

        String ret = "";

        if(key == null || key.isEmpty())
        {
            Log.e(TAG, "GetParams, key is null or empty");
            return "";
        }

        try {
            mThreadLock.lock();
            if (mAllParameters != null) {
                try {
                    String value = mAllParameters.get(key);
                    if (value != null && !value.isEmpty())
                    {
                        ret = value.replaceAll("[\\r\\n\\t]", "");
                    }
                } catch (Throwable throwable1) {
                    Log.e(TAG, "GetParams, key: " + key + ", get, Throwable: " + throwable1.toString());
                }
            }
        }catch (Throwable throwable) {
            Log.e(TAG, "GetParams, key: " + key + ", Throwable: " + throwable.toString());
        } finally {
            mThreadLock.unlock();
        }

        if(mLoggable) {
            if(ret != null && !ret.isEmpty()) {
                Log.d(TAG, "GetParams, key: " + key + ", ret: " + ret);
            }
            else {
                // An empty result is only warned about while collection is incomplete; after that
                // an empty value is logged as nothing.
                if (!IsFinished()) {
                    Log.w(TAG, "GetParams, key: " + key + ", ret: " + ret + ", not finished");
                }
            }
        }

        return ret;
    }

    /**
     * Reads the mask map alone and does not require Init; it returns an empty string for an empty
     * key, before any mask map is set, or for a key that map lacks.
     */
    public static String GetMaskParams(String param) {
        String ret = "";
        if(TextUtils.isEmpty(param)) {
            Log.e(TAG, "GetMaskParams, param must not be nil or empty");
            return ret;
        }

        mThreadLock.lock();
        if (mMaskParameters != null) {
            String value = mMaskParameters.get(param);
            if(value != null) {
                ret = value;
            }
        }
        mThreadLock.unlock();

        return ret;
    }

    /**
     * Holds the serialised parameters once collection is complete; an empty value means nothing is
     * cached yet.
     */
    private static String mStrAllParameters = "";
    public static String LazyGetAll()
    {
        if(!mIsInited){
            Log.e(TAG, "LazyGetAll, not init");
            return "";
        }

        // Once cached, the same string is returned on every call, so map changes made afterwards,
        // such as masked IDs arriving, are not reflected in it.
        if(mStrAllParameters != null && !mStrAllParameters.isEmpty()) {
            return mStrAllParameters;
        }

        Map<String, String> params = null;
        String ret = "";
        try {
            mThreadLock.lock();

            params = mAllParameters;

            if(params != null) {
                try {
                    ret = BuildParameters(params);
                    if (ret != null) {
                        // A string built before collection is complete is still returned but not
                        // cached, so the next call rebuilds it from the map.
                        if (IsFinished()) {
                            mStrAllParameters = ret;
                        }
                        else{
                            Log.e(TAG, "LazyGetAll, not finished");
                        }
                    }
                } catch (Throwable throwable1) {
                    Log.e(TAG, "LazyGetAll, build, Throwable: " + throwable1.toString());
                }
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "LazyGetAll, lock, Throwable: " + throwable.toString());
        } finally {
            mThreadLock.unlock();
        }

        if(mLoggable) {
            Log.d(TAG, "LazyGetAll, ret: " + ret);
        }
        return ret;
    }

    /**
     * Called from both the Init worker and FatchWifiStateInfo; whichever of them runs while
     * IsFinished is true fills the cache.
     */
    static void CheckPreBuild()
    {
        if(IsFinished()) {
            if(mLoggable) {
                Log.d(TAG, "CheckPreBuild...");
            }
            LazyGetAll();
        }
    }

    /**
     * Joins entries as key=value with &, turning null values into empty ones and removing CR, LF
     * and tab. Nothing is URL-encoded, and order follows HashMap iteration, so entries
     * os_name=Android and mcc="" give os_name=Android&mcc= or mcc=&os_name=Android.
     */
    private static String BuildParameters(Map<String, String> params)
    {
        String ret = "";

        if(params != null)
        {
            StringBuilder stringBuilder = new StringBuilder();
            boolean bFirst = true;
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                try {
                    if (!bFirst)
                        stringBuilder.append("&");
                    stringBuilder.append(entry.getKey());
                    stringBuilder.append("=");
                    String str = entry.getValue();
                    if(str == null) {
                        str = "";
                    }
                    else if(!str.isEmpty())
                    {
                        str = str.replaceAll("[\\r\\n\\t]", "");
                    }
                    stringBuilder.append(str);
                    bFirst = false;

                } catch (Throwable throwable) {
                    Log.e(TAG, "BuildParameters, Throwable: " + throwable.toString());
                }
            }
            ret = stringBuilder.toString();
        }

        return ret;
    }

    /**
     * Empty while the identifier is unresolved, after masking has removed it and before the masked
     * value arrives, or before Init.
     */
    public static String GetGPSAdid(){
        return GetParams("gps_adid");
    }
}
