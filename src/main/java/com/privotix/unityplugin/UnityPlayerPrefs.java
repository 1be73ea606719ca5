/*
 * Stores and reads int, long and String values for a Unity game in a private SharedPreferences
 * file named after the app's package plus a fixed suffix, so every method here opens the same file
 * and sees the same keys. Each call reopens the file through the Activity or Context it is given,
 * and the class holds no state of its own. Strings are URL-encoded on write and decoded on read,
 * so setString and getString must be used as a pair. Every failure is caught, logged only when
 * Utile.isDebug() is true, and turned into a default return or a skipped write.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class UnityPlayerPrefs {

    private static final String TAG = "MLSDK-UnityPlayerPrefs";

    /**
     * Uses 0 as the default, so a missing key and a stored 0 read the same; call contains to tell
     * them apart.
     */
    public static int getInt (Activity activity, String key) {
        return getInt(activity, key, 0);
    }

    public static int getInt (Activity activity, String key, int defaultValue) {

        // The -1 start value is never returned: either sp.getInt overwrites it or the catch
        // returns defaultValue.
        int ret = -1;
        try {

            SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Activity.MODE_PRIVATE);
            // SharedPreferences.getInt throws ClassCastException when the key holds a non-int
            // value, such as one written by setLong or setString, so that case also ends in the
            // catch and yields defaultValue.
            ret = sp.getInt(key, defaultValue);
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Log.e(TAG, "getInt, activity: " + activity.toString() + ", key: " + key  + ", Throwable: " + t);
            }

            return defaultValue;
        }

        return ret;
    }

    /**
     * Performs the same lookup as the Activity overload for callers that only hold a Context; both
     * build the file name from getPackageName, so they read the same file.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        int ret = -1;
        try {

            SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Activity.MODE_PRIVATE);
            ret = sp.getInt(key, defaultValue);

        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Log.e(TAG, "getInt, Context: " + context + ", key: " + key  + ", Throwable: " + t);
            }
            return defaultValue;
        }

        return ret;
    }

    public static void setInt (Activity activity, String key, int value) {
        // 默认为 true，立即写入存储
        setInt(activity, key, value, true);
    }

    /**
     * With immediately true, commit writes synchronously and reports success; on false the same
     * editor is passed to apply, which queues an asynchronous write as a second attempt. With
     * immediately false only apply runs, and the call returns before the disk write.
     */
    public static void setInt (Activity activity, String key, int value, boolean immediately) {

        try {

            SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Activity.MODE_PRIVATE);
            SharedPreferences.Editor spEdit = sp.edit();
            spEdit.putInt(key, value);

            if (immediately) {
                if (!spEdit.commit()) {
                    spEdit.apply();

                    if (Utile.isDebug()) {
                        Log.w(TAG, "setInt, activity: " + activity.toString() + ", key: " + key + ", value: " + value + ", commit failed, try apply");
                    }
                }
            } else {
                spEdit.apply();
            }

        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Log.e(TAG, "setInt, activity: " + activity.toString() + ", key: " + key + ", value: " + value + ", Throwable: " + t.toString());
            }
        }
    }

    /**
     * Uses the empty string as the default, so a missing key and a stored empty string look the
     * same to the caller.
     */
    public static String getString (Activity activity, String key) {
        return getString(activity, key, "");
    }

    public static String getString (Activity activity, String key, String defaultValue) {
        String ret = "";

        try {

            SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Activity.MODE_PRIVATE);
            // The default value also goes through URLDecoder below, so a default of "a+b" comes
            // back as "a b".
            ret = sp.getString(key, defaultValue);

            try {
                // Reverses the encoding done in setString: the stored text "a+b%26c" becomes "a
                // b&c". A lone '%' is invalid encoding, so it throws and the raw stored text is
                // kept.
                ret = URLDecoder.decode(ret);   // 解码失败时返回原始值
            } catch (Throwable t) {
                if (Utile.isDebug()) {
                    Log.e(TAG, "getString, activity: " + activity.toString() + ", key: " + key  + ", value: " + ret + ", URLDecoder, Throwable: " + t.toString());
                }
            }

        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Log.e(TAG, "getString, activity: " + activity.toString() + ", key: " + key  + ", Throwable: " + t.toString());
            }

            return defaultValue;
        }

        return ret;
    }

    public static void setString (Activity activity, String key, String value) {
        // 默认为 true，立即写入存储
        setString(activity, key, value, true);
    }

    public static void setString (Activity activity, String key, String value, boolean immediately) {

        try {

            SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Activity.MODE_PRIVATE);
            SharedPreferences.Editor spEdit = sp.edit();

            String encodedValue;
            try {   // 编码失败时保存原始值
                // The stored form is the encoded text, for example "a b&c" is saved as "a+b%26c",
                // which getString decodes back to the original.
                encodedValue = URLEncoder.encode(value);
            } catch (Throwable t) {
                if (Utile.isDebug()) {
                    Log.e(TAG, "setString, activity: " + activity.toString() + ", key: " + key + ", value: " + value + ", URLEncoder, Throwable: " + t.toString());
                }
                encodedValue = value;
            }

            spEdit.putString(key, encodedValue);

            if (immediately) {
                // Uses the same commit-then-apply fallback as setInt, so a failed synchronous
                // write is retried asynchronously.
                if (!spEdit.commit()) {
                    spEdit.apply();

                    if (Utile.isDebug()) {
                        Log.w(TAG, "setString, activity: " + activity.toString() + ", key: " + key + ", value: " + value + ", commit failed, try apply");
                    }
                }
            } else {
                spEdit.apply();
            }

        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Log.e(TAG, "setString, activity: " + activity.toString() + ", key: " + key + ", value: " + value + ", Throwable: " + t.toString());
            }
        }
    }

    public static long getLong (Activity activity, String key) {
        return getLong(activity, key, 0);
    }

    /**
     * Values written by setInt are stored as ints, so reading them here throws ClassCastException
     * inside the try and returns defaultValue instead of the stored number.
     */
    public static long getLong (Activity activity, String key, long defaultValue) {

        long ret = -1L;
        try {

            SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Activity.MODE_PRIVATE);
            ret = sp.getLong(key, defaultValue);
        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Log.e(TAG, "getLong, activity: " + activity.toString() + ", key: " + key  + ", Throwable: " + t.toString());
            }
            return defaultValue;
        }

        return ret;
    }

    public static void setLong (Activity activity, String key, long value) {
        // 默认为 true，立即写入存储
        setLong(activity, key, value, true);
    }

    public static void setLong (Activity activity, String key, long value, boolean immediately) {

        try {

            SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Activity.MODE_PRIVATE);
            SharedPreferences.Editor spEdit = sp.edit();
            spEdit.putLong(key, value);

            if (immediately) {
                if (!spEdit.commit()) {
                    spEdit.apply();

                    if (Utile.isDebug()) {
                        Log.w(TAG, "setLong, activity: " + activity.toString() + ", key: " + key + ", value: " + value + ", commit failed, try apply");
                    }
                }
            } else {
                spEdit.apply();
            }

        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Log.e(TAG, "setLong, activity: " + activity.toString() + ", key: " + key + ", value: " + value + ", Throwable: " + t.toString());
            }
        }
    }

    /**
     * Unlike the setters, this overload defaults to apply. The in-memory view drops the key at
     * once, so contains returns false right away, but the disk write happens later.
     */
    public static void remove (Activity activity, String key) {
        // 默认为 false，延迟写入存储
        remove(activity, key, false);
    }

    public static void remove(Activity activity, String key, boolean immediately) {

        try {

            SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Activity.MODE_PRIVATE);

            SharedPreferences.Editor spEdit = sp.edit();
            spEdit.remove(key);

            if (immediately) {
                if (!spEdit.commit()) {
                    spEdit.apply();

                    if (Utile.isDebug()) {
                        Log.w(TAG, "remove, activity: " + activity.toString() + ", key: " + key + ", commit failed, try apply");
                    }
                }
            } else {
                spEdit.apply();
            }

        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Log.e(TAG, "remove, activity: " + activity.toString() + ", key: " + key + ", Throwable: " + t.toString());
            }
        }
    }

    public static boolean contains (Activity activity, String key) {
        // The value stays false when opening the file throws, so an error reads the same as an
        // absent key.
        boolean ret = false;

        try {

            SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Activity.MODE_PRIVATE);

            ret = sp.contains(key);

        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Log.e(TAG, "contains, activity: " + activity.toString() + ", key: " + key  + ", Throwable: " + t.toString());
            }
        }

        return ret;
    }

    /**
     * Commits an editor with no edits, so no key changes. Writes from earlier setter calls were
     * already committed or queued by those calls.
     */
    public static void save (Activity activity) {

        try {

            SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Activity.MODE_PRIVATE);
            SharedPreferences.Editor spEdit = sp.edit();

            if (!spEdit.commit()) {
                spEdit.apply();

                if (Utile.isDebug()) {
                    Log.w(TAG, "save, activity: " + activity.toString() + ", commit failed, try apply");
                }
            }

        } catch (Throwable t) {
            if (Utile.isDebug()) {
                Log.e(TAG, "save, activity: " + activity.toString() + ", Throwable: " + t.toString());
            }
        }
    }
}
