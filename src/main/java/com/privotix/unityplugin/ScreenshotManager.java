/*
 * Exposes static entry points that Unity calls to configure screenshot detection and to start and
 * stop it. Detection uses Activity.ScreenCaptureCallback on API 34+ when the
 * "android14DetectScreenshot" option is set, and falls back to ScreenshotListener's MediaStore
 * watching otherwise. Events reach the named GameObject through UnityBridge.sendMessage as
 * OnScreenshot or OnMediaContentChanged, and only while the app is in the foreground. SetCallback
 * should run before StartListen, because it stores the GameObject name, the flag and the API 34
 * callback that StartListen and StopListen read.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.os.Build;

import java.util.Map;

import org.json.JSONObject;

public final class ScreenshotManager {
    private static final String TAG = "ScreenshotManager";

    private static boolean mDebug = false;
    private static String mGameObjectName = "";
    /**
     * Set by SetCallback and read by StartListen and StopListen to choose the detection path, so
     * it should not change between a start and its stop.
     */
    private static boolean bUseDetectScreenPermission = false;

    public static void SetDebug(boolean debug) {
        mDebug = debug;
        ScreenshotListener.getInstance().setDebug(debug);
    }

    public static void SetCallback(String gameObjectName, String parametersJson) {
        if (gameObjectName != null) {
            mGameObjectName = gameObjectName;
        }

        try {
            // A malformed JSON string is caught below and leaves both the copy path and the flag
            // as they were.
            JSONObject parametersObj = new JSONObject(parametersJson);
            Map<String, Object> parametersMap = AndroidUtile.jsonToMap(parametersObj);
            if (parametersMap.containsKey("savePath")) {
                String copyFilePath = (String)parametersMap.get("savePath");
                ScreenshotListener.getInstance().setCopyFilePath(copyFilePath);
            }

            // android 14 新增的接口, 添加参数开关开启
            bUseDetectScreenPermission = parametersObj.optBoolean("android14DetectScreenshot", false);
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "SetCallback, exception: " + t.toString());
            }
        }

        // The capture callback is built once and reused across later SetCallback calls, so the
        // same instance can be unregistered in StopListen.
        if (bUseDetectScreenPermission && Build.VERSION.SDK_INT >= 34 && screenCaptureCallback == null) {
            screenCaptureCallback = new Activity.ScreenCaptureCallback() {
                @Override
                public void onScreenCaptured() {
                    if (mDebug) {
                        Utile.LogDebug(TAG, "onScreenCaptured");
                    }

                    if (mGameObjectName == null || mGameObjectName.isEmpty()) {
                        return;
                    }

                    final Activity currentActivity = UnityBridge.getCurrentActivity();
                    // Captures reported while the app is in the background are dropped.
                    if (!AndroidUtile.isAppInForeground(currentActivity, currentActivity.getPackageName())) {
                        return;
                    }

                    if (mGameObjectName == null || mGameObjectName.isEmpty()) {
                        return;
                    }

                    UnityBridge.sendMessage(mGameObjectName, "OnScreenshot", "please_use_unity_screenshot");
                }
            };
        }

        if (mDebug) {
            Utile.LogDebug(TAG, "SetCallback, gameObjectName: " + mGameObjectName + ", parametersJson: " + parametersJson);
        }
    }

    public static void AddKeyword(String keyword) {
        ScreenshotListener.getInstance().addKeyword(keyword);
    }

    public static void RemoveKeyword(String keyword) {
        ScreenshotListener.getInstance().removeKeyword(keyword);
    }

    public static void StartListen(String parametersJson) {
        if (mDebug) {
            Utile.LogDebug(TAG, "StartListen, parametersJson: " + parametersJson);
        }

        final Activity currentActivity = UnityBridge.getCurrentActivity();

        // On success the MediaStore listener is not started. If registration throws, control falls
        // through to ScreenshotListener instead.
        if (bUseDetectScreenPermission && Build.VERSION.SDK_INT >= 34) {
            try {
                currentActivity.registerScreenCaptureCallback(
                        currentActivity.getMainExecutor(),
                        screenCaptureCallback);
                return;
            } catch (Throwable t) {
                if (Utile.isDebug()) {
                    Utile.LogWarn(TAG, "StartListen, exception: " + t.toString());
                }
            }
        }

        ScreenshotListener.getInstance().startListen(
                currentActivity,
                new ScreenshotListener.MediaContentChangedCallback() {
                    @Override
                    public void onNotify(String filePath) {
                        if (mDebug) {
                            Utile.LogDebug(TAG, "startListen, MediaContentChangedCallback: " + filePath);
                        }

                        // Both callbacks drop events while the app is not in the foreground or no
                        // GameObject name is set.
                        if (!AndroidUtile.isAppInForeground(currentActivity, currentActivity.getPackageName())) {
                            return;
                        }

                        if (mGameObjectName == null || mGameObjectName.isEmpty()) {
                            return;
                        }

                        UnityBridge.sendMessage(mGameObjectName, "OnMediaContentChanged", filePath);
                    }
                },
                new ScreenshotListener.ScreenshotCallback() {
                    @Override
                    public void onNotify(String filePath) {
                        if (mDebug) {
                            Utile.LogDebug(TAG, "startListen, ScreenshotCallback: " + filePath);
                        }

                        if (!AndroidUtile.isAppInForeground(currentActivity, currentActivity.getPackageName())) {
                            return;
                        }

                        if (mGameObjectName == null || mGameObjectName.isEmpty()) {
                            return;
                        }

                        UnityBridge.sendMessage(mGameObjectName, "OnScreenshot", filePath);
                    }
                }
        );
    }

    public static void StopListen() {
        if (mDebug) {
            Utile.LogDebug(TAG, "StopListen");
        }

        final Activity currentActivity = UnityBridge.getCurrentActivity();

        // Mirrors StartListen: on the API 34 path, a successful unregister skips stopping
        // ScreenshotListener.
        if (bUseDetectScreenPermission && Build.VERSION.SDK_INT >= 34) {
            try {
                currentActivity.unregisterScreenCaptureCallback(screenCaptureCallback);
                return;
            } catch (Throwable t) {
                if (Utile.isDebug()) {
                    Utile.LogWarn(TAG, "StopListen, exception: " + t.toString());
                }
            }
        }

        ScreenshotListener.getInstance().stopListen();
    }

    /**
     * Returns the last value given to the screenshot callback, which is currently the fixed text
     * rather than a path.
     */
    public static String GetFilePath() {
        return ScreenshotListener.getInstance().getFilePath();
    }

    public static void Redo() {
        ScreenshotListener.getInstance().redo();
    }

    /**
     * Stays null until SetCallback runs with the flag set on API 34+.
     */
    private static Activity.ScreenCaptureCallback screenCaptureCallback;
}
