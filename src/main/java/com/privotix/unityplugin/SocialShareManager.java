/*
 * Static entry point the game calls to share content and to learn the outcome. Init stores the
 * context and, when it is an Activity, hooks MobaGameUnityActivity by reflection so that activity
 * results reach onActivityResult. Setup then builds the shared SocialShare that the Share methods
 * forward to, so callers must run Init, then Setup, then a Share method. Activity results are
 * reported as a JSON string to the GameObject set by SetCallback. StartChooserActivityWithCallback
 * is a separate path: it launches a chooser for an intent the caller builds and reports the
 * outcome through UnityBridge, tracking at most one pending receiver in static fields.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class SocialShareManager {

    private static final String TAG = "SocialShareManager";

    private static boolean mDebug = false;
    /**
     * Also switches SocialShare's logging, so one call controls both classes.
     */
    public static void SetDebug(boolean debug) {
        mDebug = debug;
        SocialShare.SetDebug(debug);
    }

    private static String mGameObjectName = null;
    /**
     * Name of the GameObject that receives OnShareResult; null or empty turns those messages off.
     */
    public static void SetCallback(String gameObjectName) {
        mGameObjectName = gameObjectName;
    }

    private static Context mContext = null;

    /**
     * Set only after the reflective registration succeeds. A failed attempt is retried on the next
     * Init, while a success makes later Init calls skip registration so no duplicate listener is
     * added.
     */
    private static boolean mActivityListenerRegistered = false;

    public static void Init(Context context) {
        mContext = context;
        RegisterActivityResultListener(context);
    }

    private static void RegisterActivityResultListener(Context context) {
        if (mActivityListenerRegistered) {
            return;
        }

        // Non-Activity contexts are skipped without setting the flag.
        if (!(context instanceof Activity)) {
            return;
        }

        try {
            // Looked up by name so this class still loads when MobaGameUnityActivity is absent.
            // The method is invoked with a null receiver, so it must be static, and a missing
            // class or method only produces a warning in debug mode.
            Class<?> mobaGameUnityActivity = Class.forName("com.privotix.unityplugin.MobaGameUnityActivity");
            mobaGameUnityActivity.getDeclaredMethod("AddGameActivityEventListener", GameActivityEventListener.class)
                .invoke(null, new GameActivityEventListener() {
                    @Override
                    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                        SocialShareManager.onActivityResult(requestCode, resultCode, data);
                    }
                });

            mActivityListenerRegistered = true;
        }
        catch(Throwable t) {
            if (mDebug) {
                Log.w(TAG, "RegisterActivityResultListener, unavailable: " + t.toString());
            }
        }
    }

    private static SocialShare mSocialShare = null;

    /**
     * Needs Init first, since before that the context is null and nothing is created; repeated
     * calls keep the first instance.
     */
    public static void Setup() {

        Context context = mContext;
        if (context == null) {
            if (mDebug) {
                Log.e(TAG, "Setup, context is null");
            }
            return;
        }

        if (mSocialShare == null) {
            mSocialShare = SocialShare.getInstance(context);
        }
    }

    public static void ShareText(
        String title,
        String subject,
        String content
    ) {
        // Reads the field once into a local so the null check and the call use the same instance.
        SocialShare socialShare = mSocialShare;
        if (socialShare == null) {
            if (mDebug) {
                Log.e(TAG, "shareText, mSocialShare is null");
            }
            return;
        }

        socialShare.shareText(title, subject, content);
    }

    public static void ShareSingleImage(
        String title,
        String subject,
        String content,
        String imagePath
    ) {
        SocialShare socialShare = mSocialShare;
        if (socialShare == null) {
            if (mDebug) {
                Log.e(TAG, "ShareSingleImage, mSocialShare is null");
            }
            return;
        }

        socialShare.shareSingleImage(title, subject, content, imagePath);
    }

    /**
     * Image paths come from options under "ImagePaths" as one semicolon-separated string, so
     * "a.png;;b.png" becomes [a.png, b.png]. When options is null, the key is missing or empty, or
     * the value is not a String (the cast throws and is caught), imagePaths stays null and
     * SocialShare falls back to a text share.
     */
    public static void ShareMultipleImage(
        String title,
        String subject,
        String content,
        Map<String, Object> options
    ) {
        SocialShare socialShare = mSocialShare;
        if (socialShare == null) {
            if (mDebug) {
                Log.e(TAG, "shareMultipleImage, mSocialShare is null");
            }
            return;
        }

        List<String> imagePaths = null;
        try {
            if (options != null) {
                String imagePathsStr = (String)options.get("ImagePaths");
                if ((imagePathsStr != null) && (!imagePathsStr.isEmpty())) {
                    // split drops trailing empty strings but keeps inner ones, which the check
                    // below removes.
                    String[] imagePathArr = imagePathsStr.split(";");
                    if (imagePathArr != null) {
                        imagePaths = new ArrayList<String>();
                        for (int i = 0; i < imagePathArr.length; i++) {
                            String imagePath = imagePathArr[i];
                            if ((imagePath == null) || (imagePath.isEmpty())) {
                                continue;
                            }
                            imagePaths.add(imagePath);
                        }
                    }
                }
            }
        }
        catch(Throwable t) {
            if (mDebug) {
                Log.e(TAG, "shareMultipleImage, error: " + t.toString());
            }
        }

        socialShare.shareMultipleImage(title, subject, content, imagePaths);
    }

    public static void ShareVideo(
        String title,
        String subject,
        String content,
        String videoPath
    ) {
        SocialShare socialShare = mSocialShare;
        if (socialShare == null) {
            if (mDebug) {
                Log.e(TAG, "ShareVideo, mSocialShare is null");
            }
            return;
        }

        socialShare.shareVideo(title, subject, content, videoPath);
    }

    /**
     * The receiver waiting on the current chooser and the context it was registered on, kept
     * together so UnregisterChooserReceiver can undo the registration; both are null when nothing
     * is pending.
     */
    private static BroadcastReceiver mChooserReceiver = null;
    private static Context mChooserReceiverContext = null;

    /**
     * Opens a chooser for intent and reports one of three results. It sends "failed" when the
     * chooser cannot open, "opened" when it opens with no way to learn the choice, or the chosen
     * app's package name ("" if none is given) once the user picks a target. A dismissed chooser
     * sends nothing, and its receiver stays registered until the next call replaces it.
     */
    public static void StartChooserActivityWithCallback(
        Activity currentActivity,
        Intent intent,
        String title,
        String callbackGameObjectName,
        String callbackMethodName
    ) {
        if ((currentActivity == null) || (intent == null)) {
            SendChooserActivityCallback(callbackGameObjectName, callbackMethodName, "failed");
            return;
        }

        try {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // createChooser with an IntentSender exists only from API 22
                        // (LOLLIPOP_MR1), so older devices open a plain chooser and report
                        // "opened" at once.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                            currentActivity.startActivity(Intent.createChooser(intent, title != null ? title : ""));
                            SendChooserActivityCallback(callbackGameObjectName, callbackMethodName, "opened");
                            return;
                        }

                        // Only one chooser is tracked at a time, so any earlier receiver is
                        // dropped before the new one is made.
                        UnregisterChooserReceiver();

                        // A random UUID makes each action unique, so a broadcast meant for an
                        // earlier chooser cannot trigger this receiver.
                        final String action = currentActivity.getPackageName() + ".ShareChooserCallback." + UUID.randomUUID().toString();
                        final BroadcastReceiver receiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent receivedIntent) {
                                try {
                                    SendChooserActivityCallback(callbackGameObjectName, callbackMethodName, GetChooserActivityCallbackMessage(receivedIntent));
                                }
                                catch(Throwable t) {
                                    SendChooserActivityCallback(callbackGameObjectName, callbackMethodName, "failed");
                                }
                                finally {
                                    // Makes each receiver handle at most one broadcast. If it is
                                    // still the tracked receiver, the statics are cleared too;
                                    // otherwise it unregisters only itself and ignores the error
                                    // if it was already removed.
                                    if (mChooserReceiver == this) {
                                        UnregisterChooserReceiver();
                                    }
                                    else {
                                        try {
                                            context.unregisterReceiver(this);
                                        }
                                        catch(Throwable ignored) { }
                                    }
                                }
                            }
                        };

                        // The application context is stored with the receiver because
                        // unregistering must go through the same context that registered it.
                        Context appContext = currentActivity.getApplicationContext();
                        IntentFilter filter = new IntentFilter(action);
                        // From API 33 (TIRAMISU) the receiver is registered as not exported, so
                        // only broadcasts from this app reach it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                        }
                        else {
                            appContext.registerReceiver(receiver, filter);
                        }

                        mChooserReceiver = receiver;
                        mChooserReceiverContext = appContext;

                        Intent callbackIntent = new Intent(action);
                        // setPackage keeps the callback broadcast inside this app's package.
                        callbackIntent.setPackage(currentActivity.getPackageName());

                        // The chooser fills in the chosen component, so the pending intent must be mutable on S+
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            flags |= PendingIntent.FLAG_MUTABLE;
                        }

                        // The request code is derived from the unique action, so it changes with
                        // every call along with the action.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            currentActivity,
                            action.hashCode(),
                            callbackIntent,
                            flags
                        );

                        Intent chooserIntent = Intent.createChooser(intent, title != null ? title : "", pendingIntent.getIntentSender());
                        currentActivity.startActivity(chooserIntent);
                    }
                    catch(Throwable t) {
                        UnregisterChooserReceiver();
                        try {
                            currentActivity.startActivity(Intent.createChooser(intent, title != null ? title : ""));
                            SendChooserActivityCallback(callbackGameObjectName, callbackMethodName, "opened");
                        }
                        catch(Throwable fallbackError) {
                            SendChooserActivityCallback(callbackGameObjectName, callbackMethodName, "failed");
                        }
                    }
                }
            });
        }
        catch(Throwable t) {
            SendChooserActivityCallback(callbackGameObjectName, callbackMethodName, "failed");
        }
    }

    /**
     * The fields are cleared even if unregisterReceiver throws, for example when the receiver was
     * already removed.
     */
    private static void UnregisterChooserReceiver() {
        try {
            if ((mChooserReceiver != null) && (mChooserReceiverContext != null)) {
                mChooserReceiverContext.unregisterReceiver(mChooserReceiver);
            }
        }
        catch(Throwable ignored) { }

        mChooserReceiver = null;
        mChooserReceiverContext = null;
    }

    /**
     * Returns the package of EXTRA_CHOSEN_COMPONENT, which the chooser adds to the callback
     * broadcast, or "" for a null intent, a missing extra or any read error.
     */
    private static String GetChooserActivityCallbackMessage(Intent receivedIntent) {
        if (receivedIntent == null) {
            return "";
        }

        try {
            ComponentName componentName = receivedIntent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            return componentName != null ? componentName.getPackageName() : "";
        }
        catch(Throwable t) {
            return "";
        }
    }

    /**
     * Sends nothing when either name is null or empty, turns a null message into "", and swallows
     * every error so no caller path throws from here.
     */
    private static void SendChooserActivityCallback(
        String callbackGameObjectName,
        String callbackMethodName,
        String message
    ) {
        try {
            if (TextUtils.isEmpty(callbackGameObjectName) || TextUtils.isEmpty(callbackMethodName)) {
                return;
            }

            UnityBridge.sendMessage(callbackGameObjectName, callbackMethodName, message != null ? message : "");
        }
        catch(Throwable t) {
        }
    }

    /**
     * Every result the registered listener receives is forwarded here without filtering on request
     * code. SocialShare gets it first, then the game gets a JSON string with the keys requestCode,
     * resultCode and data. For example, code 36 with RESULT_CANCELED and no data gives requestCode
     * 36, resultCode 0 and data "".
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mDebug) {
            Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        }

        if (mSocialShare != null) {
            mSocialShare.onActivityResult(requestCode, resultCode, data);
        }

        if ((mGameObjectName != null) && (!mGameObjectName.isEmpty())) {
            Map map = new HashMap();
            map.put("requestCode", requestCode);
            map.put("resultCode", resultCode);

            if (data != null) {
                // data is sent as Intent.toString(), a text summary of the intent rather than a
                // parsed object.
                map.put("data", data.toString());
            }
            else {
                map.put("data", "");
            }

            String jb = "";
            try {
                jb = new JSONObject(map).toString();
            }
            catch(Throwable t) {
                if (mDebug) {
                    Log.e(TAG, "onActivityResult, error: " + t.toString());
                }
            }

            if (mDebug) {
                Log.w(TAG, "onActivityResult, msg: " + jb);
            }

            UnityBridge.sendMessage(mGameObjectName, "OnShareResult", jb);
        }
    }
}
