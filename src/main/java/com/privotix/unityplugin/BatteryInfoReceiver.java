/*
 * Reads battery state from the sticky ACTION_BATTERY_CHANGED broadcast and pushes change
 * notifications to listeners. Each static getter calls registerReceiver with a null receiver,
 * which returns the last sticky intent without registering anything, and reads one extra from it.
 * register installs one shared instance. Its onReceive compares each new broadcast to the static
 * last-seen fields and, when something counts as changed, builds a JSON string of all fields and
 * passes it to every ICallback in mCallbackList. Because all state is static, register and
 * addListener may be called in either order.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BatteryInfoReceiver extends BroadcastReceiver {
    private static final String TAG = "MLSDK-BatteryInfoReceiver";
    
    /**
     * A non-null value means register has already run, so later register calls do nothing.
     */
    private static BatteryInfoReceiver mBatteryInfoReceiver;
    /**
     * The filter is shared and created lazily by whichever method needs it first.
     */
    private static IntentFilter mIntentFilter;
    /**
     * Listeners are kept in insertion order; addListener rejects nulls and duplicates.
     */
    private static List<ICallback> mCallbackList = new ArrayList<>();
    
    /**
     * All last-seen values start at 0, so the first broadcast with nonzero values always counts as
     * a change.
     */
    private static int mLastStatus;
    private static int mLastLevel;
    private static int mLastScale;
    private static int mLastHealth;
    private static int mLastPlugged;
    
    public static float getBatteryTemperature(Activity activity) {
        float temperature = -1.0f;
        try {
            if (mIntentFilter == null) {
                mIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            }
            Intent intent = activity.registerReceiver(null, mIntentFilter);
            // The raw integer is divided by 10, so 315 gives 31.5. If there is no sticky intent,
            // intent is null, the NullPointerException is caught, and -1.0 is returned.
            temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) * 1.0f / 10.0f;
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getBatteryTemperature, Throwable: " + throwable.toString());
            }
        }
        return temperature;
    }
    
    public static int getBatteryLevel(Activity activity) {
        int level = 0;
        try {
            if (mIntentFilter == null) {
                mIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            }
            Intent intent = activity.registerReceiver(null, mIntentFilter);
            // This is the raw EXTRA_LEVEL, not scaled by EXTRA_SCALE. It is 0 on failure or when
            // the extra is missing.
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getBatteryLevel, Throwable: " + throwable.toString());
            }
        }
        return level;
    }
    
    public static boolean getBatteryChargingState(Activity activity) {
        boolean isCharging = false;
        try {
            if (mIntentFilter == null) {
                mIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            }
            Intent intent = activity.registerReceiver(null, mIntentFilter);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            // BatteryManager status 2 is charging and 5 is full; both count as charging.
            isCharging = status == 2 || status == 5;
            if (!isCharging) {
                // 2 充电中; 5 充满; 3 放电中; 4 未在充电中
                // 状态不是充电中时, 插着电源也视为正在充电
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                // Any nonzero plugged source counts as charging, e.g. status 4 with plugged 1
                // returns true.
                isCharging = plugged != 0;
            }
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getBatteryChargingState, Throwable: " + throwable.toString());
            }
        }
        return isCharging;
    }
    
    public static String getBatteryState(Activity activity) {
        String state = "";
        try {
            if (mIntentFilter == null) {
                mIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            }
            Intent intent = activity.registerReceiver(null, mIntentFilter);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            // The state stays an empty string on failure or for any status outside 1 to 5, such as
            // the default 0 when the extra is missing.
            if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                // 1
                state = "Unknown";
            } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                // 2
                state = "Charging";
            } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                // 3
                state = "DisCharging";
            } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                // 4
                state = "NotCharging";
            } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                // 5
                state = "Full";
            }
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getBatteryState, Throwable: " + throwable.toString());
            }
        }
        return state;
    }
    
    public static void register(Activity activity) {
        try {
            if (mBatteryInfoReceiver == null) {
                mBatteryInfoReceiver = new BatteryInfoReceiver();
                if (mIntentFilter == null) {
                    mIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                }
                // Registering for this sticky action also delivers the current sticky intent, so
                // onReceive runs soon after with the present state. With no Handler given, it runs
                // on the main thread.
                activity.getApplicationContext().registerReceiver(mBatteryInfoReceiver, mIntentFilter);
            }
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "register, Throwable: " + throwable.toString());
            }
        }
    }
    
    /**
     * contains uses equals, so adding the same listener twice leaves a single entry. A null
     * listener is ignored.
     */
    public static void addListener(ICallback listener) {
        if (listener == null) {
            return;
        }
        if (!mCallbackList.contains(listener)) {
            mCallbackList.add(listener);
        }
    }
    
    public static void removeListener(ICallback listener) {
        if (listener == null) {
            return;
        }
        if (mCallbackList.contains(listener)) {
            mCallbackList.remove(listener);
        }
    }
    
    /**
     * Listeners are called in insertion order on the thread running onReceive; null entries are
     * skipped.
     */
    private static void OnBatteryInfoChanged(String data) {
        for (int i = 0; i < mCallbackList.size(); i++) {
            ICallback listener = mCallbackList.get(i);
            if (listener != null) {
                listener.onNotify(data);
            }
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            int status;
            int level;
            int scale;
            int health;
            int temperature;
            int voltage;
            int plugged;
            boolean changed = false;
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            if (status != mLastStatus) {
                mLastStatus = status;
                changed = true;
            }
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            if (level != mLastLevel) {
                // A level change is stored and reported only on the first reading (stored level
                // 0), on a jump of at least 5, or when the new level is 20 or 21. Small steps are
                // not stored, so drops add up. From 50, readings of 49 to 46 are ignored, and 45
                // is stored and triggers a notification.
                if (mLastLevel == 0 || Math.abs(mLastLevel - level) >= 5 || level == 20 || level == 21) {
                    mLastLevel = level;
                    changed = true;
                }
            }
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            if (scale != mLastScale) {
                mLastScale = scale;
                changed = true;
            }
            health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            if (health != mLastHealth) {
                mLastHealth = health;
                changed = true;
            }
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            if (plugged != mLastPlugged) {
                mLastPlugged = plugged;
                changed = true;
            }
            // Temperature, voltage and technology never trigger a notification by themselves; they
            // are read only when another field changed. The JSON carries the current level even
            // when that level was not stored.
            if (changed) {
                String data = null;
                try {
                    JSONObject json = new JSONObject();
                    json.put("status", String.valueOf(status));
                    json.put("level", String.valueOf(level));
                    json.put("scale", String.valueOf(scale));
                    json.put("health", String.valueOf(health));
                    json.put("plugged", String.valueOf(plugged));
                    temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                    json.put("temperature", String.valueOf(temperature * 1.0f / 10.0f));
                    voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                    // Volts are formatted with two decimals in the default locale, e.g. 4123
                    // becomes "4.12".
                    json.put("voltage", String.format("%.2f", voltage * 1.0f / 1000.0f));
                    // Battery technology
                    json.put("technology", String.valueOf(intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)));
                    data = json.toString();
                } catch (Throwable throwable) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "onReceive, JSONObject, Throwable: " + throwable.toString());
                    }
                }
                // The "{}" fallback ensures listeners always receive a non-null string, even when
                // JSON building throws.
                OnBatteryInfoChanged(data == null ? "{}" : data);
            }
                
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onReceive, Throwable: " + throwable.toString());
            }
        }
    }
    
    /**
     * data is a JSON object whose values are all strings, or "{}".
     */
    public interface ICallback {
        void onNotify(String data);
    }
}
