/*
 * Bridges Google Play in-app update checks and flows to a game-side receiver through string
 * messages sent with UnityBridge.sendMessage. Each successful check stores its AppUpdateInfo under
 * a generated numeric name ("1", "2", …) and sends that name inside a JSON payload. Later calls
 * pass the name back to test allowed update types, attach an install-state listener or start the
 * update flow. Two static maps keyed by that name hold the shared state; both are created on first
 * insert and set back to null once emptied. A name becomes usable only after its check succeeds, a
 * listener must be registered before the flow starts to be handed to it, and Clear drops both
 * entries for a name.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * All members are static, so the maps, counter and receiver name are shared by every caller in the
 * process.
 */
public final class InAppUpdateManager {

    private static final String TAG = "InAppUpdateManager";

    /**
     * Gates the Utile logging; the Log.e calls inside the map converters write regardless of this
     * flag.
     */
    private static boolean mDebug = false;
    /**
     * While this is empty no callback sends any message, so Init must supply a name before results
     * can reach the receiver.
     */
    private static String mGameObjectName = "";

    /**
     * Incremented before each use, so the first stored info is named "1"; it is never reset, so
     * names are not reused after Clear.
     */
    private static long mAppUpdateInfoCount = 0;
    /**
     * Holds the info for each successful check until Clear removes it; null whenever it holds no
     * entries.
     */
    private static HashMap<String, AppUpdateInfo> mAppUpdateInfoDic;
    /**
     * Keyed by the same names as mAppUpdateInfoDic; RegisterListener keeps this to at most one
     * listener per name.
     */
    private static HashMap<String, InAppUpdateProxy.AppUpdateInstallStateUpdatedListener> mAppUpdateInstallStateUpdatedListenerDic;

    public static boolean IsAvailable() {
        return InAppUpdateProxy.isAvailable();
    }

    /**
     * The flag is mirrored into the proxy so its own logging follows the same setting.
     */
    public static void SetDebug(boolean isDebug) {
        mDebug = isDebug;
        InAppUpdateProxy.setDebug(mDebug);
    }

    /**
     * A null name keeps the previous receiver, while an empty string is stored and silences every
     * later message.
     */
    public static void Init(String gameObjectName, String parametersJson) {
        if (gameObjectName != null) {
            mGameObjectName = gameObjectName;
        }

        if (mDebug) {
            Utile.LogDebug(TAG, "Init, gameObjectName: " + mGameObjectName + ", parametersJson: " + parametersJson);
        }
    }

    /**
     * Results arrive later through the listener, so this returns at once; success and failure
     * messages carry payloads, the completion message is empty.
     */
    public static void CheckAppUpdateInfo(Activity mainActivity) {
        InAppUpdateProxy.checkAppUpdateInfo(mainActivity,
                new InAppUpdateProxy.AppUpdateInfoTaskListener() {
                    @Override
                    public void onComplete(AppUpdateInfo appUpdateInfo) {
                        if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                            UnityBridge.sendMessage(mGameObjectName, "OnAppUpdateCheckComplete", "");
                        }
                    }

                    @Override
                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        // Example: after two successful checks the counter is 2, so this result
                        // becomes "3". The info is stored before the message is sent, so a
                        // receiver that reacts at once can already use the name.
                        mAppUpdateInfoCount++;
                        String appUpdateInfoName = String.valueOf(mAppUpdateInfoCount);

                        addAppUpdateInfo(appUpdateInfoName, appUpdateInfo);
                        String appUpdateInfoJson = convertAppUpdateInfoJson(appUpdateInfoName, appUpdateInfo);

                        if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                            UnityBridge.sendMessage(mGameObjectName, "OnAppUpdateCheckSuccess", appUpdateInfoJson);
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // A null error becomes an empty string, so the failure message always
                        // carries a string payload.
                        if (error == null)
                            error = "";

                        if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                            UnityBridge.sendMessage(mGameObjectName, "OnAppUpdateCheckFailure", error);
                        }
                    }
                });
    }

    /**
     * Returns false both for an unknown or cleared name and for a type the stored info does not
     * allow, so callers cannot tell these apart.
     */
    public static boolean IsUpdateTypeAllowed(String appUpdateInfoName, int appUpdateType) {
        AppUpdateInfo appUpdateInfo = getAppUpdateInfo(appUpdateInfoName);
        if (appUpdateInfo == null) {
            if (mDebug) {
                Utile.LogError(TAG, "IsUpdateTypeAllowed, appUpdateInfoName: " + appUpdateInfoName + ", appUpdateType: " + InAppUpdateProxy.getAppUpdateTypeString(appUpdateType) + ", appUpdateInfo is null");
            }

            return false;
        }

        return appUpdateInfo.isUpdateTypeAllowed(appUpdateType);
    }

    /**
     * Registration does not require stored info for the name, but onStateUpdate drops every state
     * while that info is missing. A second call for the same name keeps the first listener and
     * only warns.
     */
    public static void RegisterListener(String appUpdateInfoName) {
        if (getAppUpdateInstallStateUpdatedListener(appUpdateInfoName) != null) {
            if (mDebug) {
                Utile.LogWarn(TAG, "RegisterListener, appUpdateInfoName: " + appUpdateInfoName + ", appUpdateInstallStateUpdatedListener is existed");
            }

            return;
        }

        InAppUpdateProxy.AppUpdateInstallStateUpdatedListener appUpdateInstallStateUpdatedListener = new InAppUpdateProxy.AppUpdateInstallStateUpdatedListener(appUpdateInfoName) {
            @Override
            public void onStateUpdate(InstallState installState) {
                if (installState == null) {
                    if (mDebug) {
                        Utile.LogError(TAG, "RegisterListener, onStateUpdate, installState is null");
                    }

                    return;
                }

                // The name is recovered by matching this listener instance in the map; once
                // UnregisterListener or Clear removed it, the lookup yields null and late states
                // are dropped.
                String listenerName = getAppUpdateInstallStateUpdatedListenerName(this);
                if (listenerName == null || listenerName.isEmpty()) {
                    if (mDebug) {
                        Utile.LogError(TAG, "RegisterListener, onStateUpdate, appUpdateInstallStateUpdatedListener is null");
                    }

                    return;
                }

                // The info itself is not used below; its presence is the gate that stops states
                // for a cleared name.
                AppUpdateInfo appUpdateInfo = getAppUpdateInfo(listenerName);
                if (appUpdateInfo == null) {
                    if (mDebug) {
                        Utile.LogError(TAG, "RegisterListener, onStateUpdate, appUpdateInfoName: " + listenerName + ", appUpdateInfo is null");
                    }

                    return;
                }

                if (mDebug) {
                    String packageName = installState.packageName();
                    int installStatus = installState.installStatus();
                    int installErrorCode = installState.installErrorCode();
                    long bytesDownloaded = installState.bytesDownloaded();
                    long totalBytesToDownload = installState.totalBytesToDownload();

                    Utile.LogDebug(TAG, "RegisterListener, onStateUpdate, appUpdateInfoName: " + listenerName + ", packageName: " + packageName + ", installStatus: " + InAppUpdateProxy.getInstallStatusString(installStatus) + ", installErrorCode: " + InAppUpdateProxy.getInstallErrorCodeString(installErrorCode) + ", bytesDownloaded: " + bytesDownloaded + ", totalBytesToDownload: " + totalBytesToDownload);
                }

                // The name travels inside the JSON so the receiver can match the state to the
                // check that produced it.
                String installStateJson = convertInstallStateJson(listenerName, installState);

                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    UnityBridge.sendMessage(mGameObjectName, "OnAppUpdateStateUpdate", installStateJson);
                }
            }

            @Override
            public void onFailure(String error) {
                if (mDebug) {
                    Utile.LogError(TAG, "RegisterListener, onFailure: " + error);
                }

                // If the name is already gone, nothing is cleared and no failure message is sent.
                String listenerName = getAppUpdateInstallStateUpdatedListenerName(this);
                if (listenerName == null || listenerName.isEmpty()) {
                    if (mDebug) {
                        Utile.LogError(TAG, "RegisterListener, onFailure, appUpdateInstallStateUpdatedListener is null");
                    }

                    return;
                }

                // The info must be read before Clear removes it; in the other order the JSON would
                // carry only the name. A null info still yields a JSON holding just the name.
                AppUpdateInfo appUpdateInfo = getAppUpdateInfo(listenerName);
                String appUpdateInfoJson = convertAppUpdateInfoJson(listenerName, appUpdateInfo);

                // After a listener failure the name is fully retired: the listener is unregistered
                // and its info dropped.
                Clear(listenerName);

                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    UnityBridge.sendMessage(mGameObjectName, "OnAppUpdateStateFailure", appUpdateInfoJson);
                }
            }
        };

        // State callbacks find their name through this map, so the entry is added before the proxy
        // can start delivering states.
        addAppUpdateInstallStateUpdatedListener(appUpdateInfoName, appUpdateInstallStateUpdatedListener);
        InAppUpdateProxy.registerListener(appUpdateInstallStateUpdatedListener);
    }

    /**
     * The map entry is removed first; only a listener that was actually stored is passed to the
     * proxy, and stored info is left untouched.
     */
    public static void UnregisterListener(String appUpdateInfoName) {
        InAppUpdateProxy.AppUpdateInstallStateUpdatedListener appUpdateInstallStateUpdatedListener = removeAppUpdateInstallStateUpdatedListener(appUpdateInfoName);
        if (appUpdateInstallStateUpdatedListener == null) {
            if (mDebug) {
                Utile.LogWarn(TAG, "UnregisterListener, appUpdateInstallStateUpdatedListener is null");
            }

            return;
        }

        InAppUpdateProxy.unregisterListener(appUpdateInstallStateUpdatedListener);
    }

    /**
     * Returns false when no info is stored for the name or when the proxy reports failure, and in
     * the proxy case the name is cleared. The listener registered for the name, or null if none,
     * is handed to the proxy as the last argument.
     */
    public static boolean StartUpdateFlowForResult(String appUpdateInfoName, int appUpdateType, Activity mainActivity) {
        final String appUpdateInfoNameTmp = appUpdateInfoName;
        final int appUpdateTypeTmp = appUpdateType;

        AppUpdateInfo appUpdateInfo = getAppUpdateInfo(appUpdateInfoName);
        if (appUpdateInfo == null) {
            if (mDebug) {
                Utile.LogError(TAG, "StartUpdateFlowForResult, appUpdateInfoName: " + appUpdateInfoName + ", appUpdateType: " + InAppUpdateProxy.getAppUpdateTypeString(appUpdateType) + ", appUpdateInfo is null");
            }

            return false;
        }

        boolean result = InAppUpdateProxy.startUpdateFlowForResult(appUpdateInfo, appUpdateType, mainActivity,
                new InAppUpdateProxy.ActivityResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        // Request code of the in-app update flow
                        if (requestCode != MobaGameActivityTags.MAIN_APP_UPDATE_FLOW) {
                            return;
                        }

                        // Only RESULT_OK keeps the name alive, so its info and registered listener
                        // can keep serving install states after the user accepts. Cancel,
                        // RESULT_IN_APP_UPDATE_FAILED and any other code clear it.
                        boolean clear = true;

                        if (resultCode == Activity.RESULT_OK) {
                            if (mDebug) {
                                Utile.LogDebug(TAG, "StartUpdateFlowForResult, onResult, appUpdateInfoName: " + appUpdateInfoNameTmp + ", appUpdateType: " + InAppUpdateProxy.getAppUpdateTypeString(appUpdateTypeTmp) + ", resultCode: RESULT_OK");
                            }

                            clear = false;
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            if (mDebug) {
                                Utile.LogWarn(TAG, "StartUpdateFlowForResult, onResult, appUpdateInfoName: " + appUpdateInfoNameTmp + ", appUpdateType: " + InAppUpdateProxy.getAppUpdateTypeString(appUpdateTypeTmp) + ", resultCode: RESULT_CANCELED");
                            }
                        } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                            if (mDebug) {
                                Utile.LogWarn(TAG, "StartUpdateFlowForResult, onResult, appUpdateInfoName: " + appUpdateInfoNameTmp + ", appUpdateType: " + InAppUpdateProxy.getAppUpdateTypeString(appUpdateTypeTmp) + ", resultCode: RESULT_IN_APP_UPDATE_FAILED");
                            }
                        } else {
                            if (mDebug) {
                                Utile.LogError(TAG, "StartUpdateFlowForResult, onResult, appUpdateInfoName: " + appUpdateInfoNameTmp + ", appUpdateType: " + InAppUpdateProxy.getAppUpdateTypeString(appUpdateTypeTmp) + ", resultCode: " + resultCode);
                            }
                        }

                        // Clearing happens before the message, so the receiver already finds the
                        // name gone. Example: RESULT_CANCELED (0) clears it and sends "0", while
                        // RESULT_OK (-1) keeps it and sends "-1".
                        if (clear) {
                            Clear(appUpdateInfoNameTmp);
                        }

                        if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                            UnityBridge.sendMessage(mGameObjectName, "OnAppUpdateFlowForResult", String.valueOf(resultCode));
                        }
                    }
                },
                getAppUpdateInstallStateUpdatedListener(appUpdateInfoName));

        // On a failed start nothing will call onResult, so the name is cleared here instead.
        if (!result) {
            Clear(appUpdateInfoName);
        }

        return result;
    }

    /**
     * Not tied to any name, so stored infos and listeners stay in place; a null error becomes
     * "Unknown Error" here, unlike the empty string sent by a failed check.
     */
    public static void CompleteUpdate() {
        InAppUpdateProxy.completeUpdate(new InAppUpdateProxy.CompleteUpdateListener() {
            @Override
            public void onComplete() {
                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    UnityBridge.sendMessage(mGameObjectName, "OnAppUpdateComplete", "");
                }
            }

            @Override
            public void onSuccess() {
                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    UnityBridge.sendMessage(mGameObjectName, "OnAppUpdateSuccess", "");
                }
            }

            @Override
            public void onFailure(String error) {
                if (error == null)
                    error = "Unknown Error";

                if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                    UnityBridge.sendMessage(mGameObjectName, "OnAppUpdateFailure", error);
                }
            }
        });
    }

    /**
     * Both steps tolerate an unknown or already cleared name, which at most produces a debug
     * warning.
     */
    public static void Clear(String appUpdateInfoName) {
        UnregisterListener(appUpdateInfoName);
        removeAppUpdateInfo(appUpdateInfoName);
    }

    /**
     * Every value is a string, so numbers arrive quoted, e.g.
     * {"name":"3","availableVersionCode":"120",…}.
     */
    private static String convertAppUpdateInfoJson(String appUpdateInfoName, AppUpdateInfo appUpdateInfo) {
        Map<String, String> appUpdateInfoMap = convertAppUpdateInfoMap(appUpdateInfoName, appUpdateInfo);

        return convertJson(appUpdateInfoMap);
    }

    /**
     * The name key is left out when the name is null or empty, and a null info yields only the
     * name. Each getter in its own try drops just its key when it throws; the outer catch keeps
     * whatever keys were already put.
     */
    private static Map<String, String> convertAppUpdateInfoMap(String appUpdateInfoName, AppUpdateInfo appUpdateInfo) {
        Map<String, String> appUpdateInfoMap = new HashMap<>();

        try {
            if (appUpdateInfoName != null && !appUpdateInfoName.isEmpty()) {
                appUpdateInfoMap.put("name", appUpdateInfoName);
            }

            if (appUpdateInfo == null) {
                return appUpdateInfoMap;
            }

            appUpdateInfoMap.put("packageName", appUpdateInfo.packageName());

            appUpdateInfoMap.put("availableVersionCode", String.valueOf(appUpdateInfo.availableVersionCode()));

            appUpdateInfoMap.put("updateAvailability", String.valueOf(appUpdateInfo.updateAvailability()));

            appUpdateInfoMap.put("installStatus", String.valueOf(appUpdateInfo.installStatus()));

            try {
                // A null staleness is sent as "0", so the receiver cannot tell an unknown value
                // from zero days.
                Integer value = appUpdateInfo.clientVersionStalenessDays();
                if (value == null) {
                    appUpdateInfoMap.put("clientVersionStalenessDays", "0");
                } else {
                    appUpdateInfoMap.put("clientVersionStalenessDays", String.valueOf(value));
                }
            } catch (Throwable t1) {
                Log.e(TAG, "convertAppUpdateInfoMap, Throwable 1: " + t1.toString());
            }

            try {
                appUpdateInfoMap.put("updatePriority", String.valueOf(appUpdateInfo.updatePriority()));
            } catch (Throwable t2) {
                Log.e(TAG, "convertAppUpdateInfoMap, Throwable 2: " + t2.toString());
            }

            try {
                appUpdateInfoMap.put("bytesDownloaded", String.valueOf(appUpdateInfo.bytesDownloaded()));
            } catch (Throwable t3) {
                Log.e(TAG, "convertAppUpdateInfoMap, Throwable 3: " + t3.toString());
            }

            try {
                appUpdateInfoMap.put("totalBytesToDownload", String.valueOf(appUpdateInfo.totalBytesToDownload()));
            } catch (Throwable t4) {
                Log.e(TAG, "convertAppUpdateInfoMap, Throwable 4: " + t4.toString());
            }

            // Both allowed flags are computed here, so the receiver does not need separate
            // IsUpdateTypeAllowed calls for them.
            appUpdateInfoMap.put("isUpdateTypeFlexibleAllowed", String.valueOf(appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)));

            appUpdateInfoMap.put("isUpdateTypeImmediateAllowed", String.valueOf(appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)));
        } catch (Throwable t) {
            if (mDebug) {
                Utile.LogError(TAG, "convertAppUpdateInfoMap, Throwable: " + t.toString());
            }
        }

        return appUpdateInfoMap;
    }

    private static String convertInstallStateJson(String appUpdateInfoName, InstallState installState) {
        Map<String, String> installStateMap = convertInstallStateMap(appUpdateInfoName, installState);

        return convertJson(installStateMap);
    }

    /**
     * Same pattern as convertAppUpdateInfoMap: optional name, only the name for a null state, and
     * per-getter catches for the byte counts.
     */
    private static Map<String, String> convertInstallStateMap(String appUpdateInfoName, InstallState installState) {
        Map<String, String> installStateMap = new HashMap<>();

        try {
            if (appUpdateInfoName != null && !appUpdateInfoName.isEmpty()) {
                installStateMap.put("name", appUpdateInfoName);
            }

            if (installState == null) {
                return installStateMap;
            }

            installStateMap.put("packageName", installState.packageName());

            installStateMap.put("installStatus", String.valueOf(installState.installStatus()));

            installStateMap.put("installErrorCode", String.valueOf(installState.installErrorCode()));

            try {
                installStateMap.put("bytesDownloaded", String.valueOf(installState.bytesDownloaded()));
            } catch (Throwable t1) {
                Log.e(TAG, "convertInstallStateMap, Throwable 1: " + t1.toString());
            }

            try {
                installStateMap.put("totalBytesToDownload", String.valueOf(installState.totalBytesToDownload()));
            } catch (Throwable t2) {
                Log.e(TAG, "convertInstallStateMap, Throwable 2: " + t2.toString());
            }
        } catch (Throwable t) {
            if (mDebug) {
                Utile.LogError(TAG, "convertInstallStateMap, Throwable: " + t.toString());
            }
        }

        return installStateMap;
    }

    /**
     * Returns an empty string when JSON building throws, so callers always get a non-null payload.
     */
    private static String convertJson(Map<String, String> map) {
        String result = "";

        try {
            result = new JSONObject(map).toString();
        } catch (Throwable t) {
            if (mDebug) {
                Utile.LogError(TAG, "convertJson, Throwable: " + t.toString());
            }
        }

        return result;
    }

    /**
     * A null or empty name and a missing map both give null, as does an absent key.
     */
    private static AppUpdateInfo getAppUpdateInfo(String appUpdateInfoName) {
        if (appUpdateInfoName == null || appUpdateInfoName.isEmpty()) {
            return null;
        }

        if (mAppUpdateInfoDic == null) {
            return null;
        }

        AppUpdateInfo result = null;

        try {
            result = mAppUpdateInfoDic.get(appUpdateInfoName);
        } catch (Throwable t) {
            if (mDebug) {
                Utile.LogError(TAG, "getAppUpdateInfo, Throwable: " + t.toString());
            }
        }

        return result;
    }

    /**
     * Null or empty names and null infos are ignored; an existing entry under the same name is
     * overwritten.
     */
    private static void addAppUpdateInfo(String appUpdateInfoName, AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfoName == null || appUpdateInfoName.isEmpty()) {
            return;
        }

        if (appUpdateInfo == null) {
            return;
        }

        if (mAppUpdateInfoDic == null) {
            mAppUpdateInfoDic = new HashMap<>();
        }

        try {
            mAppUpdateInfoDic.put(appUpdateInfoName, appUpdateInfo);
        } catch (Throwable t) {
            if (mDebug) {
                Utile.LogError(TAG, "addAppUpdateInfo, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Setting the map to null once empty lets the getters return early, and the next add creates a
     * fresh map.
     */
    private static AppUpdateInfo removeAppUpdateInfo(String appUpdateInfoName) {
        if (appUpdateInfoName == null || appUpdateInfoName.isEmpty()) {
            return null;
        }

        if (mAppUpdateInfoDic == null) {
            return null;
        }

        AppUpdateInfo result = null;

        try {
            result = mAppUpdateInfoDic.remove(appUpdateInfoName);

            if (mAppUpdateInfoDic.size() <= 0) {
                mAppUpdateInfoDic = null;
            }
        } catch (Throwable t) {
            if (mDebug) {
                Utile.LogError(TAG, "removeAppUpdateInfo, Throwable: " + t.toString());
            }
        }

        return result;
    }

    /**
     * Reverse lookup by linear scan over the entries; the first entry whose value equals the given
     * listener supplies the key, and no match yields null.
     */
    private static String getAppUpdateInstallStateUpdatedListenerName(InAppUpdateProxy.AppUpdateInstallStateUpdatedListener appUpdateInstallStateUpdatedListener) {
        if (appUpdateInstallStateUpdatedListener == null) {
            return null;
        }

        if (mAppUpdateInstallStateUpdatedListenerDic == null) {
            return null;
        }

        String result = null;

        try {
            Iterator<Map.Entry<String, InAppUpdateProxy.AppUpdateInstallStateUpdatedListener>> iterator = mAppUpdateInstallStateUpdatedListenerDic.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, InAppUpdateProxy.AppUpdateInstallStateUpdatedListener> entry = iterator.next();
                InAppUpdateProxy.AppUpdateInstallStateUpdatedListener value = entry.getValue();

                // Stored values are never null because the add method refuses null listeners, so
                // calling equals on them cannot fail.
                if (value.equals(appUpdateInstallStateUpdatedListener)) {
                    result = entry.getKey();
                    break;
                }
            }
        } catch (Throwable t) {
            if (mDebug) {
                Utile.LogError(TAG, "getAppUpdateInstallStateUpdatedListenerName, Throwable: " + t.toString());
            }
        }

        return result;
    }

    /**
     * Mirrors getAppUpdateInfo: a null or empty name or a missing map gives null.
     */
    private static InAppUpdateProxy.AppUpdateInstallStateUpdatedListener getAppUpdateInstallStateUpdatedListener(String appUpdateInfoName) {
        if (appUpdateInfoName == null || appUpdateInfoName.isEmpty()) {
            return null;
        }

        if (mAppUpdateInstallStateUpdatedListenerDic == null) {
            return null;
        }

        InAppUpdateProxy.AppUpdateInstallStateUpdatedListener result = null;

        try {
            result = mAppUpdateInstallStateUpdatedListenerDic.get(appUpdateInfoName);
        } catch (Throwable t) {
            if (mDebug) {
                Utile.LogError(TAG, "getAppUpdateInstallStateUpdatedListener, Throwable: " + t.toString());
            }
        }

        return result;
    }

    /**
     * Null or empty names and null listeners are ignored; RegisterListener checks for an existing
     * entry first, so this normally adds a new key.
     */
    private static void addAppUpdateInstallStateUpdatedListener(String appUpdateInfoName, InAppUpdateProxy.AppUpdateInstallStateUpdatedListener appUpdateInstallStateUpdatedListener) {
        if (appUpdateInfoName == null || appUpdateInfoName.isEmpty()) {
            return;
        }

        if (appUpdateInstallStateUpdatedListener == null) {
            return;
        }

        if (mAppUpdateInstallStateUpdatedListenerDic == null) {
            mAppUpdateInstallStateUpdatedListenerDic = new HashMap<>();
        }

        try {
            mAppUpdateInstallStateUpdatedListenerDic.put(appUpdateInfoName, appUpdateInstallStateUpdatedListener);
        } catch (Throwable t) {
            if (mDebug) {
                Utile.LogError(TAG, "addAppUpdateInstallStateUpdatedListener, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Returns the removed listener or null, and nulls the map when it becomes empty, like
     * removeAppUpdateInfo.
     */
    private static InAppUpdateProxy.AppUpdateInstallStateUpdatedListener removeAppUpdateInstallStateUpdatedListener(String appUpdateInfoName) {
        if (appUpdateInfoName == null || appUpdateInfoName.isEmpty()) {
            return null;
        }

        if (mAppUpdateInstallStateUpdatedListenerDic == null) {
            return null;
        }

        InAppUpdateProxy.AppUpdateInstallStateUpdatedListener result = null;

        try {
            result = mAppUpdateInstallStateUpdatedListenerDic.remove(appUpdateInfoName);

            if (mAppUpdateInstallStateUpdatedListenerDic.size() <= 0) {
                mAppUpdateInstallStateUpdatedListenerDic = null;
            }
        } catch (Throwable t) {
            if (mDebug) {
                Utile.LogError(TAG, "removeAppUpdateInstallStateUpdatedListener, Throwable: " + t.toString());
            }
        }

        return result;
    }
}
