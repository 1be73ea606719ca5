/*
 * Keeps feature switches as bits of one integer persisted in Unity player prefs under
 * MLSDK_Advanced_Switch_test. init builds a main-thread handler, then loads the stored integer and
 * fills two lookup tables with each bit's value, one keyed by mask and one by name. remove posts a
 * bit to that handler, which clears it and stores the result; exit drops pending removals.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public class AdvancedSwitch {
    // bit0
    public static final String KEY_STR_UNITY_CHECKINPUTMGR = "unity_checkInputMgr";
    public static final String KEY_STR_CHECKINPUTMGR = "checkInputMgr";
    // bit1
    public static final String KEY_STR_K2 = "checkInputMgr_k2";

    /**
     * These are masks into the stored integer and also the keys of the integer lookup table.
     */
    public static final int KEY_UNITY_CHECKINPUTMGR = 0x1;
    public static final int KEY_K2 = 0x2;

    private static Map<Integer, Integer> sKeyIntDataMap;
    private static Map<String, Integer[]> sKeyStrDataMap;
    private static Handler sHandler;
    /**
     * Current mask; after init only the handler changes it, on the main thread.
     */
    private static int sConf;

    public static void init(final Activity activity) {
        initHandler(activity);
        initData(activity);
    }

    /**
     * Returns 0 for any key other than the two masks; a present value is 0 or 1, not the mask
     * itself.
     */
    public static int get(final Integer key) {
        if (!sKeyIntDataMap.containsKey(key)) {
            return 0;
        }
        Integer value = sKeyIntDataMap.get(key);
        if (value == null) {
            return 0;
        }
        return value;
    }

    /**
     * Yields a two-element array of mask and bit value, or null for an unknown name; both
     * checkInputMgr names share one array instance.
     */
    public static Integer[] get(final String key) {
        return sKeyStrDataMap.get(key);
    }

    /**
     * The bit travels as the message's what and is used as a mask, so several bits can be cleared
     * at once; arg1 of 1 carries the apply flag. Does nothing before init.
     */
    public static void remove(final int bit, final boolean apply) {
        if (sHandler == null) {
            return;
        }
        Message message = Message.obtain();
        message.what = bit;
        if (apply) {
            message.arg1 = 1;
        }
        sHandler.sendMessage(message);
    }

    public static void exit() {
        if (sHandler == null) {
            return;
        }
        // 移除所有消息
        sHandler.removeCallbacksAndMessages(null);
    }

    private static void initHandler(final Activity activity) {
        sHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Each remove clears its bit in sConf and stores the result, so removes add up:
                // with sConf 0x3, removing 0x1 stores 0x2, and removing 0x2 afterwards stores 0.
                int what = msg.what;
                boolean apply = (msg.arg1 == 1);
                // 清除对应位后写入，get 读到的值不变
                sConf &= ~what;
                int conf = sConf;
                final String confKey = "MLSDK_Advanced_Switch_test";
                UnityPlayerPrefs.setInt(activity, confKey, conf, apply);

                super.handleMessage(msg);
            }
        };
    }

    private static void initData(final Activity activity) {
        final String confKey = "MLSDK_Advanced_Switch_test";
        sConf = UnityPlayerPrefs.getInt(activity, confKey, 0);

        sKeyStrDataMap = new HashMap<>();
        sKeyIntDataMap = new HashMap<>();
        // Each bit is shifted down to 0 or 1: a stored 0x2 gives a = 0 and b = 1.
        int a = sConf & 0x1;
        int b = (sConf & 0x2) >> 1;

        sKeyIntDataMap.put(KEY_UNITY_CHECKINPUTMGR, a);
        sKeyIntDataMap.put(KEY_K2, b);

        Integer[] aKV = {KEY_UNITY_CHECKINPUTMGR, a};
        // unity_checkInputMgr = a
        sKeyStrDataMap.put(KEY_STR_UNITY_CHECKINPUTMGR, aKV);
        // checkInputMgr = a
        sKeyStrDataMap.put(KEY_STR_CHECKINPUTMGR, aKV);

        Integer[] bKV = {KEY_K2, b};
        // checkInputMgr_k2 = b
        sKeyStrDataMap.put(KEY_STR_K2, bKV);
    }
}
