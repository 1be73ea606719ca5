/*
 * Exposes static entry points that forward notification work to the PushNotification singleton,
 * MyInstanceIdInterface and MyPushNotificationInterface, logging returned strings when debug
 * logging is on. GetImage adds picture loading: it tries to decode a local file on the caller's
 * thread and falls back to downloading pic_addr on a new background thread. When GetImage returns
 * normally, the callback is called once, from whichever thread produced the result.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class PushNotifacationManager {

    static final String TAG = "PushNotifacationManager";

    //初始化
    public static void InitPushManager(Activity activity) {
        PushNotification.getInstance().init(activity);
    }

    public static void InitRemote(String accessId, String accessKey) {
        // The access key is no Unity object: the token and messages reach Unity once, through
        // RemotePushManager.Init's game object; this fetches and keeps the token.
        MyPushNotificationInterface.InitRemote(accessId, "");
    }

    //添加推送
    public static void AddPush(HashMap<String, String> args) {
        PushNotification.getInstance().createPushNotifacation(args);
    }

    //删除推送
    public static void RemovePush(String name) {
        PushNotification.getInstance().removePushNotifacation(name);
    }

    //移除所有推送
    public static void RemoveAllPush() {
        PushNotification.getInstance().removeAllNotifacation();
    }

    //删除临期的推送
    public static void RemoveVeryclosedNotifacation(int hours) {
        PushNotification.getInstance().removeTimecloseNotifacation(hours);
    }

    //获取启动APP的本地推送信息
    public static String GetLaunchNotification() {
        String str = PushNotification.getInstance().getLaunchNotification();
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "GetLaunchNotification: " + str);
        }
        return str;
    }

    //获取点击notification的附加数据
    public static String GetLaunchExtras() {
        String str = PushNotification.getInstance().getLaunchExtras();
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "GetLaunchExtras: " + str);
        }
        return str;
    }

    //获取InstanceId token
    public static String GetInstanceIdToken() {
        String str = MyInstanceIdInterface.getToken();
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "GetInstanceIdToken: " + str);
        }
        return str;
    }

    // Uses the local picture if it can be decoded, otherwise downloads pic_addr
    public static void GetImage(final String local_pic_url, final String pic_addr, final ImageResult callback) {
        Bitmap bitmap = null;
        try {
            // A null or empty local path skips the file and goes straight to the download.
            if (local_pic_url != null && !local_pic_url.isEmpty()) {
                try (FileInputStream inputStream = new FileInputStream(new File(local_pic_url))) {
                    // decodeStream returns null for data it cannot decode, which also leads to the
                    // download.
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
            }
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "ERROR GetImage:local_pic_url=" + local_pic_url + "|url=" + pic_addr);
                e.printStackTrace();
            }
        } catch (Error e) {
            getImageFromURL(pic_addr, callback);
            throw e;
        }
        // A decoded local picture is delivered synchronously on the calling thread.
        if (bitmap != null) {
            if (callback != null) {
                callback.OnImageResult(bitmap);
            }
            return;
        }
        getImageFromURL(pic_addr, callback);
    }

    /**
     * Downloads on a fresh thread per call, so the callback runs on that worker thread and
     * GetImage returns before the image arrives.
     */
    private static void getImageFromURL(final String pic_addr, final ImageResult callback) {
        new Thread(new Runnable() {
            // Held as a field so the finally block can read it; it stays null unless a 200
            // response decodes.
            Bitmap shareBitmap;

            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(pic_addr).openConnection();
                    conn.setRequestMethod("GET");
                    // Connect and read each time out after 5 seconds, which surfaces as an
                    // IOException below.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    if (conn.getResponseCode() == 200) {
                        shareBitmap = BitmapFactory.decodeStream(conn.getInputStream());
                    } else {
                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "ERROR GetImageFromUrl:url=" + pic_addr + "|responseCode=" + conn.getResponseCode());
                        }
                    }
                } catch (IOException e) {
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "ERROR GetImageFromUrl:url=" + pic_addr);
                        e.printStackTrace();
                    }
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // In finally so the callback fires on every path, with null after a non-200
                    // code, an I/O failure or undecodable data.
                    if (callback != null) {
                        callback.OnImageResult(shareBitmap);
                    }
                }
            }
        }).start();

    }

    /**
     * Receives the picture, or null when neither source produced one.
     */
    public interface ImageResult {
        void OnImageResult(Bitmap bitmap);
    }

}
