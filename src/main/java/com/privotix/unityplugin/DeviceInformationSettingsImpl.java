/*
 * Gathers several device identifiers on a background thread and checks them against copies cached
 * on disk. It then either hands back previously returned masked values or posts the raw values to
 * two compliance endpoints to get masked values. init decides once, from the channel and a stored
 * compliance option, whether to install this implementation, and mask() starts the single
 * gathering run. Results reach the registered MaskCompleteListener through dispatchComplete, which
 * holds a result until a listener exists. mMaskStatus moves 0 (idle), 1 (started), 2 (raw values
 * gathered), 3 (finished); status 3 silences later server results, retries and the complaint
 * dialog.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.privotix.common.network.http.HttpWebRequest;
import com.privotix.common.network.http.IAsyncCallback;
import com.privotix.common.network.http.IWebResponse;
import com.privotix.unityplugin.login.dialog.BasePopupFragment;
import com.privotix.unityplugin.login.dialog.PopupCreator;
import com.privotix.unityplugin.us.DeviceInformationUSHttpRequestListener;
import com.privotix.unityplugin.us.DeviceInformationUSLocalListener;
import com.privotix.unityplugin.us.USErrorReport;
import com.privotix.unityplugin.utils.HashUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the listener for both the local cache check and every HTTP request, so all outcomes
 * funnel into the same status counter, error log and dispatch path.
 */
public class DeviceInformationSettingsImpl extends DeviceInformationSettings.API implements DeviceInformationUSLocalListener, DeviceInformationUSHttpRequestListener {

    private static final String TAG = "DeviceInfoSettingsImpl";

    /**
     * Milliseconds, applied alike to connect, read and write timeouts of each request.
     */
    private static final int TIMEOUT = 7000;

    /**
     * Held weakly so the static getters can reach the init Activity without keeping it alive; once
     * it is cleared those getters fall back to their empty or null results.
     */
    private static WeakReference<Activity> sActivityRef;
    /**
     * Set only after every check in init passes, so an init call that returns early (wrong
     * channel, non-Activity context, opt-out) can be repeated later.
     */
    private static boolean sInited = false;

    /**
     * Becomes true when the current channel appears in the configured list; it is set before the
     * Activity and opt-out checks, so it can be true even when no implementation gets installed.
     */
    private static boolean mMask = false;

    /**
     * Progress code read by getMaskStatus; only mask, doMask and the success callbacks change it,
     * and 3 means a masked result has been dispatched.
     */
    private final AtomicInteger mMaskStatus = new AtomicInteger(0);
    /**
     * Guards mMaskCompleteListener and mPendingResult together so a result cannot slip between
     * checking for a listener and storing it as pending.
     */
    private final Object mListenerLock = new Object();
    private final Context mAppContext;
    /**
     * At most one undelivered result; a second dispatch before any listener is set replaces the
     * first.
     */
    private Map<String, String> mPendingResult;
    private DeviceInformationSettings.MaskCompleteListener mMaskCompleteListener;

    /**
     * Created on the mask thread but read from the main thread in the dialog click handler, hence
     * volatile.
     */
    private volatile DeviceInformationUSLocal mDeviceInformationUSLocal;

    /**
     * Keyed by the mask_id_* names; putRawData keeps every value non-null. The same map object is
     * shared with the local checker and each HTTP request.
     */
    private final Map<String, String> mRawData = new HashMap<>();
    /**
     * Numeric data_type sent beside each raw value in the request body, looked up by the same key
     * as mRawData.
     */
    private final Map<String, Integer> mDataTyeMap = new HashMap<>();


    /**
     * Makes mask() effective once per instance; later calls only log.
     */
    private final AtomicBoolean mMaskStarted = new AtomicBoolean(false);
    /**
     * Counts requests that used up all their retries. Since each data change launches two
     * requests, the second failure normally means both endpoints gave up.
     */
    private final AtomicInteger mHttpFailCount = new AtomicInteger(0);
    /**
     * Keeps the complaint dialog to a single appearance per instance, whichever failure path asks
     * for it first.
     */
    private final AtomicBoolean mDialogShown = new AtomicBoolean(false);

    public DeviceInformationSettingsImpl(Context context) {
        // Only the application context is kept, so this long-lived API object never pins an
        // Activity.
        mAppContext = context.getApplicationContext();
    }

    public static void init(Context context) {


        // A null context leaves everything untouched, including sInited, so a later call can still
        // initialise.
        if (context == null) {
            return;
        }

        if (sInited) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "init, already inited");
            }
            return;
        }

        String maskIdChannels;

        try {
            Resources res = context.getResources();
            // Reads an optional comma-separated channel list from a string resource. A missing
            // resource, an empty string or any lookup failure all fall back to the single default
            // channel.
            int idResId = res.getIdentifier("mlsdk_mask_id_channels", "string", context.getPackageName());
            if (idResId > 0) {
                maskIdChannels = res.getString(idResId);
                if (TextUtils.isEmpty(maskIdChannels)) {
                    maskIdChannels = "and_usa_us";
                }
            } else {
                maskIdChannels = "and_usa_us";
            }
        } catch (Throwable t) {
            maskIdChannels = "and_usa_us";
        }

        // Split without trimming, so a list written as "a, b" yields " b", which can never equal
        // the channel.
        String[] channelIdArr = maskIdChannels.split(",");


        String channel = AppInfo.getChannel();
        for (String channelId : channelIdArr) {
            // Exact, case-sensitive comparison; the first match ends the search.
            if (channelId != null && channelId.equals(channel)) {
                mMask = true;
                break;
            }
        }
        if (!mMask) {
            return;
        }
        // An Activity is required because the identifier getters reach the system only through
        // sActivityRef. A non-Activity context logs an error and leaves sInited false.
        if (!(context instanceof Activity)) {
            Log.e(TAG, "init, context error");
            return;
        }
        Activity activity = (Activity) context;

        sActivityRef = new WeakReference<>(activity);
        final boolean bDebug = AppInfo.isDebugMode();
        // A stored compliance option of 0 means the user opted out, so init stops without
        // installing. A missing key or any other value, with default 1, continues.
        if (UnityPlayerPrefs.contains(activity, "__USComplianceID__")) {
            int complianceOption = UnityPlayerPrefs.getInt(context, "__USComplianceID__", 1);
            if (bDebug) {
                Log.d(TAG, "init, activity, " + complianceOption);
            }
            if (complianceOption == 0) {
                return;
            }
        } else {
            if (bDebug) {
                Log.d(TAG, "init, activity empty");
            }
        }

        if (bDebug) {
            Log.d(TAG, "init, start..");
        }
        mMask = true;
        sInited = true;
        // Installs this instance as the active API; from here mask(), setMaskCompleteListener and
        // getMaskStatus calls reach the overrides below.
        DeviceInformationSettings.setAPI(new DeviceInformationSettingsImpl(context));
    }

    @Override
    void setMaskCompleteListener(DeviceInformationSettings.MaskCompleteListener maskCompleteListener) {
        // The swap happens under the lock, but the listener is called outside it, so listener code
        // cannot deadlock against dispatchComplete on another thread. A pending result is taken
        // out and cleared here, and it is delivered only when the new listener is non-null.
        Map<String, String> pendingResult = null;
        synchronized (mListenerLock) {
            mMaskCompleteListener = maskCompleteListener;
            pendingResult = mPendingResult;
            mPendingResult = null;
        }

        if (maskCompleteListener != null && pendingResult != null) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "setMaskCompleteListener, flush pending result");
            }
            try {
                maskCompleteListener.onComplete(pendingResult);
            } catch (Throwable t) {
                Log.e(TAG, "setMaskCompleteListener, flush, Exception:" + t);
            }
        }
    }

    /**
     * Delivers a masked result, or parks it in mPendingResult when no listener is registered yet,
     * for setMaskCompleteListener to flush. Whether parked or delivered is decided under
     * mListenerLock.
     */
    private void dispatchComplete(Map<String, String> maskResult) {
        DeviceInformationSettings.MaskCompleteListener maskCompleteListener;

        synchronized (mListenerLock) {
            maskCompleteListener = mMaskCompleteListener;
            if (maskCompleteListener == null) {
                mPendingResult = maskResult;
            }
        }

        if (maskCompleteListener == null) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "dispatchComplete, listener not ready, pending");
            }
            return;
        }

        // Runs on whichever thread produced the result: the mask thread for a cache hit, or the
        // HTTP callback thread for a server result.
        try {
            maskCompleteListener.onComplete(maskResult);
        } catch (Throwable t) {
            Log.e(TAG, "dispatchComplete, Exception:" + t);
        }
    }

    @Override
    void mask() {
        // compareAndSet lets only the first caller start the work, even when several threads call
        // at once.
        if (!mMaskStarted.compareAndSet(false, true)) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "mask, already started");
            }
            return;
        }
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "mask");
        }
        // Set before the thread starts so getMaskStatus reports 1 as soon as mask() returns.
        mMaskStatus.set(1);

        // Gathering blocks for up to 3 s for the app set id and up to 1 s for the DRM id, and the
        // local check does file I/O, so none of it runs on the caller's thread.
        Thread maskThread = new Thread(new Runnable() {
            public void run() {
                try {
                    doMask();
                } catch (Throwable t) {
                    Log.e(TAG, "mask, Exception:" + t);
                    // Anything thrown out of doMask becomes local failure -54; at that point the
                    // local checker may not exist yet, so only the dialog step of
                    // onMaskLocalFailed takes effect.
                    onMaskLocalFailed(-54, t.toString());
                }
            }
        });
        maskThread.setName("MLSDK-Mask");
        maskThread.start();
    }

    private void doMask() {
        // Fills mRawData in a fixed order, then records data types, then runs the local cache
        // check synchronously on this thread.
        putRawData("mask_id_device_uniqueid", getDeviceUniqueID());

        String androidId;
        try {
            // Looked up by reflection so the build works with or without that helper class; any
            // failure, including its absence, leaves an empty android id.
            Class<?> androidIdUtilCls = Class.forName("com.privotix.unityplugin.device.AndroidIdUtil");
            Method method = androidIdUtilCls.getDeclaredMethod("getAndroidId", Context.class, boolean.class);
            androidId = (String) method.invoke(null, mAppContext, true);
        } catch (Throwable t) {
            if (AppInfo.isDebugMode()) {
                Log.e(TAG, "mask, AndroidIdUtil.getAndroidId, Exception:" + t);
            }
            androidId = "";
        }

        putRawData("mask_id_android_id", androidId);
        putRawData("mask_id_advertising_id", getGPSAdid());
        putRawData("mask_id_appset_id", getAppSetID());
        putRawData("mask_id_drm_id", getDRMID());
        putRawData("mask_id_mac_address", getMacAddress());

        // Marks that all raw values are collected, before the cache comparison decides between
        // cached and server results.
        mMaskStatus.set(2);

        if (AppInfo.isDebugMode()) {
            for (Map.Entry<String, String> entry : mRawData.entrySet()) {
                Log.d(TAG, "mask, raw: " + entry.getKey() + ":" + entry.getValue());
            }
        }


        // Every key placed in mRawData above has an entry here, because exec looks up data_type
        // for each raw key by name.
        mDataTyeMap.put("mask_id_device_uniqueid", 0);
        mDataTyeMap.put("mask_id_android_id", 4);
        mDataTyeMap.put("mask_id_advertising_id", 11);
        mDataTyeMap.put("mask_id_appset_id", 0);
        mDataTyeMap.put("mask_id_drm_id", 0);
        mDataTyeMap.put("mask_id_mac_address", 12);


        // The checker gets the same mRawData map object, not a copy. check() compares it to the
        // disk cache and calls back into this class before returning.
        mDeviceInformationUSLocal = new DeviceInformationUSLocal(mAppContext, mRawData, this);
        mDeviceInformationUSLocal.check();
    }

    private void putRawData(String key, String value) {
        // Turning null into "" lets the cache comparison and the JSON body treat an unavailable
        // identifier as an empty string.
        if (value == null) {
            value = "";
        }
        mRawData.put(key, value);
    }

    @Override
    int getMaskStatus() {
        return mMaskStatus.get();
    }

    @Override
    public void onMaskLocalSuccess(Map<String, String> maskResult) {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onMaskLocalSuccess");
        }
        mMaskStatus.set(3);
        dispatchComplete(maskResult);
    }

    @Override
    public void onMaskLocalFailed(int code, String msg) {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onMaskLocalFailed. code:" + code + " msg:" + msg);
        }
        if (mDeviceInformationUSLocal != null) {
            mDeviceInformationUSLocal.writeErrorData(code, msg);
        }
        showComplaintDialog();
    }

    /**
     * Does nothing once status is 3 or after the first call. Otherwise it builds the dialog on the
     * main thread using the Activity current at that moment, which may differ from the init
     * Activity.
     */
    private void showComplaintDialog() {
        if (mMaskStatus.get() == 3) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "showComplaintDialog, skip by mask status(finish)");
            }
            return;
        }
        if (!mDialogShown.compareAndSet(false, true)) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "showComplaintDialog, already shown");
            }
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Activity activity = ActivityInstanceManager.GetCurrentActivity();
                if (activity == null) {
                    Log.e(TAG, "showComplaintDialog, activity is null");
                    return;
                }


                // A cancel/confirm popup whose cancel button reads "Exit"; the returned id is
                // needed to attach the click listener and to dismiss this popup later.
                final int dialogID = AndroidUtile.PopupDialog(activity, PopupCreator.popup_type_def.DIALOG_POPUP.ordinal(), "Send email", "Please write down your game account ID, nickname, server and feedback, then send to email (tap the email and copy it to clipboard) support@game.example. Customer service will get back to you later.", PopupCreator.popup_buttontype_def.CANCEL_CONFIRM.ordinal(), "Exit", "Confirm", "");

                BasePopupFragment.SetButtonOnClickListener(new BasePopupFragment.PopupButtonOnClickListener() {
                    @Override
                    public void onClick(int buttonIndex) {
                        Activity _activity = ActivityInstanceManager.GetCurrentActivity();
                        // Cancel dismisses the popup and exits the game. Any other button sends
                        // the accumulated error log as the email body, or an empty body when there
                        // is none.
                        if (buttonIndex == PopupCreator.popup_click_def.CANCEL.ordinal()) {
                            AndroidUtile.DismissPopup(_activity, dialogID);
                            AndroidUtile.ExitGame(_activity);
                        } else {
                            String data = null;
                            if (mDeviceInformationUSLocal != null) {
                                data = mDeviceInformationUSLocal.readErrorData();
                            }
                            if (data == null) {
                                data = "";
                            }
                            if (AppInfo.isDebugMode()) {
                                Log.d(TAG, "Send email, data:" + data);
                            }
                            AndroidUtile.sendEmail("support@game.example", data, _activity);
                        }
                    }
                }, dialogID);
            }
        };

        // Posting is needed only off the main thread; on it, the runnable runs at once so the
        // dialog appears inside this call.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    @Override
    public void onLocalDataChange() {
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onLocalDataChange");
        }

        new DeviceInformationUSHttpRequest(mRawData, mDataTyeMap, this, "https://compliance-game.gateway.example", "https://compliance-game.gateway.example").exec();
        new DeviceInformationUSHttpRequest(mRawData, mDataTyeMap, this, "https://compliance-game-backup.gateway.example", "https://compliance-game-backup.gateway.example").exec();
    }

    @Override
    public void onMaskSuccessFromServer(Map<String, String> maskResult) {
        // The first server success wins: once status is 3, a result from the other endpoint is
        // dropped here, and its pending retries stop in onFailed.
        if (mMaskStatus.get() == 3) {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "onMaskSuccessFromServer, drop data by mask status(finish)");
            }
            return;
        }
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onMaskSuccessFromServer");
        }
        mMaskStatus.set(3);
        // Stores the masked values in the result cache so that a later run with unchanged raw
        // values finishes from disk without a request.
        mDeviceInformationUSLocal.setNewData(maskResult);
        dispatchComplete(maskResult);
    }

    @Override
    public void onMaskFailedFromServer(int code, String msg) {

        // Any unknown-host message is collapsed to a fixed token, keeping "backup" only as a
        // marker of which endpoint failed, so the logged text is short and stable.
        if (msg != null && msg.contains("UnknownHostException")) {
            if (msg.contains("backup")) {
                msg = "UnknownHostException-backup";
            } else {
                msg = "UnknownHostException";
            }
        }
        // Removes scheme, host fragments and the request path from the message, so error log
        // entries and the email body carry no full endpoint URL.
        if (msg != null) {
            msg = msg.replace("https://", "");
            msg = msg.replace("http://", "");
            msg = msg.replace("compliance-game", "");
            msg = msg.replace("gateway", "");
            msg = msg.replace("compliance/encrypt", "");
        }
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onMaskFailedFromServer, code:" + code + " msg:" + msg);
        }
        mDeviceInformationUSLocal.writeErrorData(code, msg);
        int failCount = mHttpFailCount.incrementAndGet();
        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "onMaskFailedFromServer, failCount:" + failCount);
        }
        // The dialog waits for a second give-up; with two requests per data change, one endpoint
        // failing alone is not enough.
        if (failCount >= 2) {
            showComplaintDialog();
        }
    }

    /**
     * Per-process caches for the getters below. A non-empty value is returned without querying
     * again, while an empty value makes the next call try the sources again.
     */
    private static String mDeviceUniqueID = "";
    private static String playAdId = "";
    private static String appSetID = "";
    private static String mDRMID = "";
    private static String mMacAddress = "";

    /**
     * Fallback chain: the telephony device id; if that call threw or gave nothing, the secure
     * ANDROID_ID; if still empty, the wlan0 MAC file with colons removed. The result is
     * MD5-hashed to lowercase hex.
     */
    private static String getDeviceUniqueID() {
        if (!TextUtils.isEmpty(mDeviceUniqueID)) {
            return mDeviceUniqueID;
        }
        final boolean bDebug = AppInfo.isDebugMode();
        try {
            WeakReference<Activity> activityRef = sActivityRef;
            if (activityRef == null) {
                // Without a live init Activity it returns null, not "", and nothing is hashed;
                // putRawData then stores it as "".
                return null;
            }
            Activity activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            try {
                TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                mDeviceUniqueID = tm.getDeviceId();
                if (bDebug) {
                    Log.d(TAG, "getDeviceUniqueID, getDeviceId: " + mDeviceUniqueID);
                }
            } catch (Throwable t) {
                if (bDebug) {
                    Log.w(TAG, "getDeviceUniqueID, getDeviceId, Throwable: " + t.toString());
                }
            }
            if (mDeviceUniqueID == null) {
                mDeviceUniqueID = "";
            }

            // ANDROID_ID is tried when getDeviceId returned empty or null, also when it threw.
            if (mDeviceUniqueID.isEmpty()) {
                try {
                    mDeviceUniqueID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (bDebug) {
                        Log.d(TAG, "getDeviceUniqueID, ANDROID_ID: " + mDeviceUniqueID);
                    }
                } catch (Throwable t) {
                    if (bDebug) {
                        Log.w(TAG, "getDeviceUniqueID, ANDROID_ID, Throwable: " + t.toString());
                    }
                }
                if (mDeviceUniqueID == null) {
                    mDeviceUniqueID = "";
                }
            }

            if (mDeviceUniqueID.isEmpty()) {
                // Default used when the address file cannot be opened or read, so the hash step
                // always has a non-empty input in that case.
                String wlan0 = "00000000000000000000000000000000";
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
                    wlan0 = reader.readLine();
                } catch (Throwable t) {
                    if (bDebug) {
                        Log.w(TAG, "getDeviceUniqueID, wlan0, Throwable: " + t.toString());
                    }
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Throwable ignore) {
                        }
                    }
                }
                // An address such as aa:bb:cc:dd:ee:ff becomes aabbccddeeff before hashing.
                mDeviceUniqueID = wlan0.replace(":", "");
                if (bDebug) {
                    Log.d(TAG, "getDeviceUniqueID, wlan0: " + mDeviceUniqueID);
                }
            }

        } catch (Throwable t) {
            if (bDebug) {
                Log.e(TAG, "getDeviceUniqueID, Throwable: " + t.toString());
            }
        }

        try {
            // Whatever identifier was found is replaced by its hash, and the cached static holds
            // the hash, so a later call returns the same hash without hashing twice. If hashing
            // throws, the unhashed value stays.
            mDeviceUniqueID = HashUtils.MD5(mDeviceUniqueID).toLowerCase();
        } catch (Throwable t) {
            if (bDebug) {
                Log.e(TAG, "getDeviceUniqueID, MD5, Throwable: " + t.toString());
            }
        }
        if (bDebug) {
            Log.d(TAG, "getDeviceUniqueID, ret: " + mDeviceUniqueID);
        }
        return mDeviceUniqueID;
    }

    private static String getGPSAdid() {
        if (!TextUtils.isEmpty(playAdId)) {
            return playAdId;
        }
        final boolean bDebug = AppInfo.isDebugMode();
        WeakReference<Activity> activityRef = sActivityRef;
        if (activityRef == null) {
            return playAdId;
        }
        Activity activity = activityRef.get();
        if (activity == null) {
            return playAdId;
        }
        try {
            // Up to three rounds, each trying the Play Services client first and then the
            // AndroidUtile lookup. Any non-null result, even an empty string, ends the loop.
            for (int i = 0; i < 3; ++i) {
                if (bDebug) {
                    Log.d(TAG, "getGPSAdid, GPSAdId...");
                }
                try {
                    playAdId = GooglePlayServicesClient.getGooglePlayServicesInfo(activity).getGpsAdid();
                    if (playAdId != null) {
                        break;
                    }
                } catch (Throwable t) {
                    if (bDebug) {
                        Log.e(TAG, "getGPSAdid, GPSAdId, getGooglePlayServicesInfo, Throwable: " + t.toString());
                    }
                }

                playAdId = AndroidUtile.getGPSAdId(activity);
                if (playAdId != null) {
                    break;
                }
            }

            // Only a non-empty id is compared with the stored "__GPSAdId__" preference, and the
            // preference is rewritten only when the two differ.
            if (playAdId != null && !playAdId.isEmpty()) {
                if (bDebug) {
                    Log.d(TAG, "getGPSAdid, GPSAdId, now: " + playAdId);
                }
                String cachedPlayAdId = Utile.GetSharedPreferences(activity, "__GPSAdId__", "");
                if (cachedPlayAdId != null && !cachedPlayAdId.contentEquals(playAdId)) {
                    if (bDebug) {
                        Log.d(TAG, "getGPSAdid, GPSAdId, cached: " + cachedPlayAdId);
                    }
                    Utile.SetSharedPreferences(activity, "__GPSAdId__", playAdId);
                }
            }
        } catch (Throwable t) {
            // A throw here is logged in all builds, and playAdId keeps whatever the last attempt
            // assigned.
            Log.e(TAG, "getGPSAdid, Throwable: " + t.toString());
        }
        if (bDebug) {
            Log.d(TAG, "getGPSAdid, " + playAdId);
        }
        return playAdId;
    }

    public static String getAppSetID() {
        if (!TextUtils.isEmpty(appSetID)) {
            return appSetID;
        }
        WeakReference<Activity> activityRef = sActivityRef;
        if (activityRef == null) {
            return "";
        }
        Activity activity = activityRef.get();
        if (activity == null) {
            return "";
        }
        // A previously stored app set id is reused before any asynchronous request is made.
        String id = Utile.GetSharedPreferences(activity, "muf_appsetid", "");
        if (!TextUtils.isEmpty(id)) {
            appSetID = id;
            return appSetID;
        }

        final Map<String, String> resultMap = new HashMap<>();
        final CountDownLatch latch = new CountDownLatch(1);

        // The request answers through a callback; the latch lets this thread block until onSuccess
        // or onFail counts it down.
        MyAppSetIdInterface.requestId(activity, new MyAppSetIdInterface.TaskListener() {
            @Override
            public void onSuccess(String id) {
                if (id != null && !id.isEmpty()) {
                    resultMap.put("appsetid", id);
                    // The id is written to preferences even when it arrives after the wait below
                    // has timed out, so a later call finds it there.
                    Utile.SetSharedPreferences(activity, "muf_appsetid", id, true);
                } else {
                    Log.e(TAG, "GetAppSetID, onSuccess, id is null or empty");
                }
                latch.countDown();
            }

            @Override
            public void onFail(String msg) {
                Log.e(TAG, "GetAppSetID, onFail: " + (msg == null ? "" : msg));
                latch.countDown();
            }
        });
        try {
            // Waits at most 3000 ms. On timeout resultMap is still empty, the method returns "",
            // and the static stays empty so the next call starts again.
            latch.await(3000, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            Log.e(TAG, "GetAppSetID, wait, Throwable: " + t.toString());
        }
        appSetID = resultMap.get("appsetid");
        if (TextUtils.isEmpty(appSetID)) {
            appSetID = "";
        }
        return appSetID;
    }

    public static String getDRMID() {
        if (!TextUtils.isEmpty(mDRMID)) {
            return mDRMID;
        }

        // Unlike the other getters, this one reaches the Activity through UnityBridge instead of
        // sActivityRef. A null Activity skips the preference cache but still queries MediaDrm.
        Activity act = UnityBridge.getCurrentActivity();
        if (act != null) {
            String old_id = UnityPlayerPrefs.getString(act, "MLSDK_DRMID", "");
            if (!TextUtils.isEmpty(old_id)) {
                mDRMID = old_id;
                return old_id;
            }
        } else {
            if (AppInfo.isDebugMode()) {
                Log.w(TAG, "getDRMID, Activity is null, get DRMID from MediaDrm..");
            }
        }

        final Map<String, String> idMap = new HashMap<>();
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            // MediaDrm runs on its own thread so the wait below can be capped at 1 s; a late
            // result is still written to preferences for the next call.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MediaDrm mediaDrm = null;
                    try {
                        // Widevine DRM scheme
                        UUID uuid = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
                        mediaDrm = new MediaDrm(uuid);
                        // The raw deviceUniqueId bytes are MD5-hashed to lowercase hex, so only
                        // the hash is stored and returned.
                        String id = HashUtils.MD5(mediaDrm.getPropertyByteArray("deviceUniqueId")).toLowerCase();
                        idMap.put("MLSDK_DRMID", id);
                        UnityPlayerPrefs.setString(act, "MLSDK_DRMID", id);
                    } catch (Throwable t) {
                        if (AppInfo.isDebugMode()) {
                            Log.w(TAG, "getDRMID, Throwable: " + t.toString());
                        }
                    } finally {
                        try {
                            // Counted down in finally so the waiter wakes on failure too; this
                            // happens before close, so closing never delays the caller.
                            latch.countDown();
                        } catch (Throwable ignore) {
                        }
                        try {
                            // close() is called only on API 28 (P) and above.
                            if (mediaDrm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                mediaDrm.close();
                            }
                        } catch (Throwable ignore) {
                        }
                    }
                }
            });
            thread.setName("MLSDK-DRMID");
            thread.start();
        } catch (Throwable t) {
            if (AppInfo.isDebugMode()) {
                Log.w(TAG, "getDRMID, Throwable: " + t.toString());
            }
        }

        try {
            latch.await(1, TimeUnit.SECONDS);
        } catch (Throwable t) {
            if (AppInfo.isDebugMode()) {
                Log.w(TAG, "getDRMID, Throwable: " + t.toString());
            }
        }


        String id = idMap.get("MLSDK_DRMID");
        // A timeout, a thread that failed to start or a MediaDrm error all end here with an empty
        // map, giving "".
        mDRMID = TextUtils.isEmpty(id) ? "" : id;

        if (AppInfo.isDebugMode()) {
            Log.d(TAG, "getDRMID, ret: " + mDRMID);
        }
        return mDRMID;
    }

    public static String getMacAddress() {
        if (!TextUtils.isEmpty(mMacAddress)) {
            return mMacAddress;
        }
        WeakReference<Activity> activityRef = sActivityRef;
        if (activityRef == null) {
            return "";
        }
        Activity activity = activityRef.get();
        if (activity == null) {
            return "";
        }

        final boolean bDebug = AppInfo.isDebugMode();
        try {
            // Any throw from the lookup leaves mMacAddress as it was, which the check below turns
            // into "" if it is null.
            mMacAddress = AndroidUtile.getMacAddress(activity);
        } catch (Throwable t) {
            if (bDebug) {
                Log.e(TAG, "getMacAddress, Throwable: " + t.toString());
            }
        }
        if (mMacAddress == null) {
            mMacAddress = "";
        }

        if (bDebug) {
            Log.d(TAG, "getMacAddress, ret: " + mMacAddress);
        }
        return mMacAddress;
    }

    /**
     * Compares current raw values with the last raw values saved on disk and returns the stored
     * masked result when nothing changed; it also keeps the error log. File objects under the app
     * files directory serve existence checks and deletion, while contents go through
     * AppInfo.readFileCache and writeFileCache under the same names. Every outcome is reported
     * through the listener, never by return value or exception.
     */
    private static class DeviceInformationUSLocal {

        private static final String TAG = "DeviceInfoSettingsLocal";

        private static final String sCacheKey = "mlsdk_deviceinformation_us";                                               //接口返回数据缓存
        private static final String sCacheKeyRaw = "mlsdk_deviceinformation_us_raw";                                         //本地数据缓存
        private static final String sKeyErrorData = "mlsdk_deviceinformation_us_errordata";
        private final Map<String, String> mRetMap = new HashMap<>();
        private final File mRawFile;
        private final File mRetFile;
        private final File mFlagErrorDataFile;
        private final Map<String, String> mRawMap;
        private final DeviceInformationUSLocalListener mListener;
        private final Context mAppContext;
        /**
         * Set while checkLocal runs, recording what it found on disk for the raw cache and the
         * result cache.
         */
        private boolean mbCacheRawExists = false;
        private String mCacheRawData = null;
        private boolean mbCacheExists = false;
        private String mCacheData = null;

        public DeviceInformationUSLocal(Context context, Map<String, String> rawMap, DeviceInformationUSLocalListener listener) {
            mAppContext = context;
            mRawMap = rawMap;
            mListener = listener;
            String parentDir = context.getFilesDir().getAbsolutePath();
            mRawFile = new File(parentDir, sCacheKeyRaw);
            mRetFile = new File(parentDir, sCacheKey);
            mFlagErrorDataFile = new File(parentDir, sKeyErrorData);
        }

        /**
         * The error log is cleared at the start of each run, so an email sent later covers only
         * this run's failures. Any throw becomes local error -60.
         */
        public void check() {
            try {
                deleteErrorData();
                checkLocal();
            } catch (Throwable t) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "check, Exception:" + t);
                }
                onError(-60, t.toString());
            }
        }

        /*
            1, read raw data, update data if change.
            2, read mask data, onSuccess if exists
         */
        private void checkLocal() {
            try {
                // A missing raw cache also deletes the result cache, so masked values are never
                // kept without the raw values that produced them.
                mbCacheRawExists = mRawFile.exists();
                if (mbCacheRawExists) {
                    mCacheRawData = AppInfo.readFileCache(mAppContext, sCacheKeyRaw);
                } else {
                    if (mRetFile.exists()) {
                        mRetFile.delete();
                    }
                    mCacheRawData = "";
                }
                JSONObject cachObj;
                if (TextUtils.isEmpty(mCacheRawData)) {
                    cachObj = new JSONObject();
                } else {
                    cachObj = new JSONObject(mCacheRawData);
                }
                boolean rawDataChange = false;
                // Every current key is compared with the cached copy, a missing cached key
                // counting as "". For example, cached android id "a1" against current "b2" flags a
                // change and writes "b2" into the object. Keys present only in the cache are kept
                // unchanged.
                for (Map.Entry<String, String> item : mRawMap.entrySet()) {
                    String key = item.getKey();
                    String rawVal = item.getValue();
                    if (rawVal == null) {
                        rawVal = "";
                    }
                    String valChace = cachObj.optString(key, "");
                    if (!rawVal.equals(valChace)) {
                        rawDataChange = true;
                        cachObj.put(key, rawVal);
                    }
                }
                // The new raw values are saved before any request is made, so on the next run only
                // a missing or empty result cache, not this comparison, can trigger another
                // request.
                if (rawDataChange) {
                    String cacheStr = cachObj.toString();
                    AppInfo.writeFileCache(mAppContext, sCacheKeyRaw, cacheStr);
                    mRetFile.delete();
                    onDataChange();
                    return;
                }

                mbCacheExists = mRetFile.exists();
                // Raw values are unchanged but no masked result was ever stored, for example after
                // all requests failed, so the server is asked again.
                if (!mbCacheExists) {
                    onDataChange();
                    return;
                }

                mCacheData = AppInfo.readFileCache(mAppContext, sCacheKey);
                // An empty result file is treated as missing and deleted before asking the server
                // again.
                if (TextUtils.isEmpty(mCacheData)) {
                    mbCacheExists = false;
                    mRetFile.delete();
                    onDataChange();
                    return;
                }
                JSONObject retObj = new JSONObject(mCacheData);
                // The result map is built from the current raw keys, so it has exactly the same
                // keys as mRawMap, with "" for any key the stored JSON lacks.
                for (Map.Entry<String, String> item : mRawMap.entrySet()) {
                    String key = item.getKey();
                    mRetMap.put(key, retObj.optString(key, ""));
                }
                onSuccess();
            } catch (Throwable t) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "DeviceInformationUSLocal, checkLocal, Exception:" + t);
                }
                // Parse or I/O errors anywhere in the check become local error -59.
                onError(-59, t.toString());
            }

        }

        /**
         * Replaces the result cache with the server's masked values. On failure, error -55 goes
         * through onMaskLocalFailed; by then status is already 3, so only the error log entry
         * happens.
         */
        public void setNewData(Map<String, String> data) {
            try {
                JSONObject retObj = new JSONObject();
                for (Map.Entry<String, String> item : data.entrySet()) {
                    retObj.put(item.getKey(), item.getValue());
                }
                String retStr = retObj.toString();
                AppInfo.writeFileCache(mAppContext, sCacheKey, retStr);
            } catch (Throwable t) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "setNewData, Exception:" + t);
                }
                onError(-55, t.toString());
            }
        }

        public void writeErrorData(int errorCode, String errMsg) {
            String data = AppInfo.readFileCache(mAppContext, sKeyErrorData);
            // Appends one entry per failure, for example code -92 with a null message gives a
            // newline, the date, "ErrorCode:-92", a tab and "ErrorMsg:" with nothing after it.
            data += String.format("\n%s ErrorCode:%s\tErrorMsg:%s", (new Date()).toString(), errorCode, errMsg == null ? "" : errMsg);
            AppInfo.writeFileCache(mAppContext, sKeyErrorData, data);
        }

        public String readErrorData() {
            String data = AppInfo.readFileCache(mAppContext, sKeyErrorData);
            // Never returns null, so the dialog can use the result directly as an email body.
            return data == null ? "" : data;
        }

        public void deleteErrorData() {
            if (mFlagErrorDataFile.exists()) {
                mFlagErrorDataFile.delete();
            }
        }

        /**
         * These wrappers swallow listener exceptions, so a throwing callback in onSuccess or
         * onDataChange is not caught by checkLocal and misreported as error -59.
         */
        private void onError(int code, String msg) {
            try {
                mListener.onMaskLocalFailed(code, msg);
            } catch (Throwable t) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "onError, Exception:" + t);
                }
            }
        }

        private void onSuccess() {
            try {
                mListener.onMaskLocalSuccess(mRetMap);
            } catch (Throwable t) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "onSuccess, Exception:" + t);
                }
            }
        }

        private void onDataChange() {
            try {
                mListener.onLocalDataChange();
            } catch (Throwable t) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "onDataChange, Exception:" + t);
                }
            }
        }
    }

    /**
     * One request to one base URL, retried up to five times in a row with no delay. The first four
     * attempts use mHost and the last two use mIP, and the outcome is reported through the
     * listener.
     */
    static class DeviceInformationUSHttpRequest {
        private static final String TAG = "DeviceInfoSettingsHttp";
        final Map<String, String> mRetMap = new HashMap<>();
        /**
         * Records the order in which raw keys went into the body, so the i-th entry of the
         * response maps back to the i-th key.
         */
        final List<String> parametersIds = new ArrayList<>();
        final Map<String, String> mRawMap;
        int mRespCode;
        String mRespMsg;
        private final DeviceInformationUSHttpRequestListener mListener;
        /**
         * Response buffer handed to the HTTP layer; it is reused and reset on each retry so no
         * bytes from a failed attempt remain.
         */
        ByteArrayOutputStream mBaos = null;
        private final Map<String, Integer> mDataTyeMap;
        private String mHost;
        private String mIP;
        /**
         * Retries already made by this instance; onFailed uses it to decide when to switch host
         * and when to give up.
         */
        private int mReqTryCount = 0;
        long mReqStartTime = 0;
        int mReqCost = 0;
        String currHost;
        /**
         * Static, so only the first success in the process sends the debug success report,
         * whichever instance gets it.
         */
        private static boolean sReqReported = false;

        public DeviceInformationUSHttpRequest(Map<String, String> rawMap, Map<String, Integer> dataTypeMap, DeviceInformationUSHttpRequestListener listener, String host, String ip) {
            mRawMap = rawMap;
            mListener = listener;
            mDataTyeMap = dataTypeMap;
            mHost = host;
            mIP = ip;
            currHost = host;
        }

        public void exec() {
            // The body has app_id plus datas, and datas holds the array serialised to a string,
            // not a nested JSON array. Each element has the numeric data_type and the raw value.
            JSONObject postData = new JSONObject();
            try {
                postData.put("app_id", "YOUR_APP_ID");
                JSONArray rawDatas = new JSONArray();
                JSONObject itemData;
                parametersIds.clear();
                for (Map.Entry<String, String> entry : mRawMap.entrySet()) {
                    itemData = new JSONObject();
                    itemData.put("data_type", mDataTyeMap.get(entry.getKey()));
                    itemData.put("raw", entry.getValue());
                    rawDatas.put(itemData);
                    parametersIds.add(entry.getKey());
                }
                postData.put("datas", rawDatas.toString());
            } catch (Throwable t) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "exec, create request body Exception:" + t);
                }
            }


            final String reqDataStr = postData.toString();
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "exec, request." + currHost + " body:" + reqDataStr);
            }
            // Every attempt appends the same path to the current base, which onFailed may have
            // switched to mIP.
            final String url = currHost + "/compliance/encrypt";
            mReqStartTime = System.currentTimeMillis();
            HttpWebRequest httpRequest = new HttpWebRequest(url);
            httpRequest.setLoggable(AppInfo.isDebugMode());
            httpRequest.setMethod("POST");
            httpRequest.setConnectTimeoutMS(TIMEOUT);
            httpRequest.setReadTimeoutMS(TIMEOUT);
            httpRequest.setWriteTimeoutMS(TIMEOUT);
            httpRequest.setContentType("application/json; charset=UTF-8");
            httpRequest.setUseCaches(false);
            // The raw android id also travels as a Device_ID header, on every attempt.
            httpRequest.addHeader("Device_ID", mRawMap.get("mask_id_android_id"));
            httpRequest.begin(new IAsyncCallback() {
                @Override
                public InputStream getInputStream() {
                    InputStream inputStream = null;
                    try {
                        inputStream = new ByteArrayInputStream(reqDataStr.getBytes(StandardCharsets.UTF_8));
                    } catch (Throwable t) {
                        if (AppInfo.isDebugMode()) {
                            Log.e(TAG, "exec, request, getInputStream, Exception:" + t);
                        }
                        inputStream = null;
                    }
                    return inputStream;
                }

                @Override
                public OutputStream getOutputStream(int contentLength) {
                    if (AppInfo.isDebugMode()) {
                        Log.d(TAG, "exec, http, getOutputStream, code:" + contentLength);
                    }
                    if (mBaos != null) {
                        mBaos.reset();
                    } else {
                        mBaos = new ByteArrayOutputStream();
                    }
                    return mBaos;
                }

                @Override
                public void onResult(IWebResponse webResp) {
                    // Elapsed time of this attempt only, used as the cost in error and success
                    // reports.
                    mReqCost = (int) (System.currentTimeMillis() - mReqStartTime);
                    if (webResp == null) {
                        onFailed(-100, null);
                        return;
                    }
                    if (AppInfo.isDebugMode()) {
                        Log.d(TAG, "exec, http, resp. host:" + currHost + " " + webResp.toString());
                    }
                    mRespCode = webResp.getCode();
                    mRespMsg = webResp.getMessage();
                    // Any status other than 200 is a failure carrying that status code.
                    if (mRespCode != HttpURLConnection.HTTP_OK) {
                        onFailed(mRespCode, mRespMsg);
                        return;
                    }
                    try {
                        // Each later check has its own negative code: -98 no buffer, -97 empty
                        // body, the server's own nonzero code, -94 no data object, -93 no datas
                        // array, -92 count mismatch, -99 parse exception.
                        if (mBaos == null) {
                            onFailed(-98, null);
                            return;
                        }
                        String data = new String(mBaos.toByteArray());
                        if (AppInfo.isDebugMode()) {
                            Log.d(TAG, "mask, http, resp. data:" + data);
                        }
                        if (TextUtils.isEmpty(data)) {
                            onFailed(-97, null);
                            return;
                        }
                        JSONObject respJson = new JSONObject(data);
                        // A reply without a code field gets -95, which is nonzero and therefore a
                        // failure.
                        mRespCode = respJson.optInt("code", -95);
                        mRespMsg = respJson.optString("message", "");
                        if (mRespCode != 0) {
                            onFailed(mRespCode, mRespMsg);
                            return;
                        }

                        JSONObject dataJson = respJson.optJSONObject("data");
                        if (dataJson == null) {
                            onFailed(-94, null);
                            return;
                        }
                        JSONArray datas = dataJson.optJSONArray("datas");
                        if (datas == null) {
                            onFailed(-93, null);
                            return;
                        }
                        final int length = datas.length();
                        // The mapping is positional, so the reply must hold exactly one entry per
                        // raw key.
                        if (length != mRawMap.size()) {
                            onFailed(-92, null);
                            return;
                        }
                        JSONObject itemData;
                        String mask_id;
                        for (int i = 0; i < length; ++i) {
                            itemData = datas.optJSONObject(i);
                            if (itemData != null) {
                                // A missing element or missing enc field stores "" for that key
                                // instead of failing the whole request.
                                mask_id = itemData.optString("enc", "");
                            } else {
                                mask_id = "";
                            }
                            mRetMap.put(parametersIds.get(i), mask_id);
                        }

                        onSuccess();
                    } catch (Throwable t) {
                        String errInfo = "mask, onResult, Exception:" + t;
                        if (AppInfo.isDebugMode()) {
                            Log.e(TAG, errInfo);
                        }
                        mRespMsg = t.toString();
                        onFailed(-99, errInfo);
                    }
                }
            });
        }


        final void onFailed(int code, String msg) {

            // Reads the global status, so once either endpoint has finished, the other stops
            // retrying and reports nothing.
            if (DeviceInformationSettings.getMaskStatus() == 3) {
                if (AppInfo.isDebugMode()) {
                    Log.d(TAG, "onFailed, break retry by mask status(finish)");
                }
                return;
            }
            mRespCode = code;
            mRespMsg = msg;

            // Trace: attempts 1–4 fail with counts 0–3 and are retried; at count 3 a report is
            // sent and the base switches to mIP; attempts 5 and 6 follow. When attempt 6 fails at
            // count 5, the final report is sent and the listener is told once.
            if (mReqTryCount >= 5) {
                USErrorReport.SendReport(getReportType(currHost), mReqCost, code, msg);
                mListener.onMaskFailedFromServer(mRespCode, mRespMsg);
                return;
            }

            if (mReqTryCount == 3) {
                USErrorReport.SendReport(getReportType(currHost), mReqCost, code, msg);
                currHost = mIP;
            }

            ++mReqTryCount;

            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "onFailed, retry i:" + mReqTryCount + " host:" + currHost);
            }

            // The retry runs straight from the failed attempt's callback, with the same body and
            // an updated base.
            exec();
        }

        final void onSuccess() {
            // Response fields are reset before the listener sees mRetMap; an exception from the
            // listener is only logged.
            mRespCode = 0;
            mRespMsg = null;
            try {
                mListener.onMaskSuccessFromServer(mRetMap);
                if (AppInfo.isDebugMode() && !sReqReported) {
                    sReqReported = true;
                    USErrorReport.SendReport(getReportType(currHost), mReqCost, 0, "");
                }
            } catch (Throwable t) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "onSuccess, Exception:" + t);
                }
            }
        }

        /**
         * Host substrings are checked in order, and the first match sets the type. The base URLs
         * passed in onLocalDataChange contain none of them, so their reports carry type 0.
         */
        private int getReportType(String host) {
            int type = 0;
            if (host != null) {
                if (host.contains("vn.games")) {
                    type = 1;
                } else if (host.contains("vn-backup.games")) {
                    type = 2;
                } else if (host.contains("137")) {
                    type = 3;
                } else if (host.contains("138")) {
                    type = 4;
                }
            }
            return type;
        }
    }

}
