package com.dralanix.uniwebview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Util class for UniWebView
 * <para>Internal use.</para>
 */
public class UniWebViewUtil {
    // region Private Static Fields

    /**
     * The log cat tag.
     */
    private static final String TAG = "UniWebView";

    // endregion

    // region Public Static Method

    public static String GetSharedPreferences(Context context,String key,String defValue)
    {
        if(defValue==null)
            defValue="";
        String result="";
        String prefName="__SharedPreference__";
        try {
            if(context!=null) {
                context = context.getApplicationContext();
                SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                if (sp != null) {
                    result = sp.getString(key, defValue);
                }
            }
        }
        catch(Throwable t)
        {
            result=defValue;
        }
        return result;
    }
	/**
     * Using reflection to send message to Unity native
	 * @param objectName Name of Unity Object which should receive message
	 * @param methodName Name of the method, which be invoked on Unity object with objectName.
	 * @param message Message which will be sent. Must be a string.
	 */
	public static void sendMessage(String objectName, String methodName, String message) {
        if (objectName == null || objectName.isEmpty()) return;
        if (methodName == null || methodName.isEmpty()) return;

        Class<?> unityPlayerClass = null;
        try {
            unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            if (unityPlayerClass != null) {
                Method unitySendMessage = unityPlayerClass.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
                unitySendMessage.setAccessible(true);
                unitySendMessage.invoke(null, objectName, methodName, message);
            }
        }
        catch (Throwable throwable) {
            Log.e(TAG, "sendMessage, Throwable: " + throwable.toString());
        }
    }

    public static Activity getCurrentActivity()
    {
        Activity activity = null;
        try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            if (unityPlayerClass != null) {
                Field field  = unityPlayerClass.getDeclaredField("currentActivity");
                field.setAccessible(true);
                activity = (Activity)field.get(null);
            }
        }
        catch (Throwable throwable) {
            Log.e(TAG, "getCurrentActivity, Throwable: " + throwable.toString());
        }
        return activity;
    }

    public static Uri GetFileUri(Activity activity, File file)
    {
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    // endregion
}
