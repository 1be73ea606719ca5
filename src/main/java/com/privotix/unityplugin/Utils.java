/*
 * Answers two device questions: whether a Bluetooth A2DP, headset or health device is connecting
 * or connected, and whether an su binary that its owner can execute exists in one of two system
 * paths. GetBluetoothState checks, in order, that an adapter exists, that it is enabled, that the
 * runtime permission is granted on API 34 and up, and then the state of each profile, returning
 * the first code that applies. isRoot relies on isExecutable, which runs ls -l and reads its
 * permission column. Both catch every Throwable and map it to a fixed code or to false.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class Utils {

    private static final String TAG = "MLSDK-Utils";

    /**
     * 检查蓝牙连接状态
     * @return 返回结果：
     *          -3 - 无法获取蓝牙开启状态
     *          -2 - 设备无蓝牙
     *          -1 - 没开启蓝牙
     *           0 - 没连接
     *           1 - 正在连接
     *           2 - 已连接
     *         -10 - 无法确定蓝牙连接状态
     *         -11 - 缺少运行时权限 BLUETOOTH_CONNECT（Android 14+）
     */
    public static int GetBluetoothState ()
    {
        // Returned when no profile is connecting or connected, including when a profile is
        // disconnecting. It equals BluetoothProfile.STATE_DISCONNECTED.
        int ret = 0;

        // 获取蓝牙适配器
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // 检查设备是否支持蓝牙
        if (adapter == null)
        {
            return -2;
        }

        // 检查是否打开蓝牙
        try
        {
            if (!adapter.isEnabled())
            {
                return -1;
            }
        }
        catch (Throwable t)
        {
            // Any exception from isEnabled becomes -3 instead of reaching the caller.
            return -3;
        }

        // Android 14+ 检查当前 Unity 应用是否已获得蓝牙运行时权限（BLUETOOTH_CONNECT）
        Activity activity = UnityBridge.getCurrentActivity();
        // The permission check is skipped when UnityBridge gives no Activity. In that case the
        // profile queries still run, and any exception they throw maps to -10.
        if (activity != null && android.os.Build.VERSION.SDK_INT >= 34)
        {
            boolean hasConnectPermission = PermissionManager.IsPermissionGranted(activity, "android.permission.BLUETOOTH_CONNECT");
            if (!hasConnectPermission)
            {
                return -11;
            }
        }

        try
        {
            // 依次检查 A2DP、HEADSET、HEALTH，返回第一个正在连接或已连接的状态
            int a2dp_profile_connected = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
            // STATE_CONNECTING is 1 and STATE_CONNECTED is 2, so the profile state returned here
            // doubles as the 1 and 2 codes in the doc comment. A2DP wins when several profiles are
            // active.
            if (a2dp_profile_connected == BluetoothProfile.STATE_CONNECTING || a2dp_profile_connected == BluetoothProfile.STATE_CONNECTED)
            {
                return a2dp_profile_connected;
            }

            int headset_profile_connected = adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            if (headset_profile_connected == BluetoothProfile.STATE_CONNECTING || headset_profile_connected == BluetoothProfile.STATE_CONNECTED)
            {
                return headset_profile_connected;
            }

            int health_profile_connected = adapter.getProfileConnectionState(BluetoothProfile.HEALTH);
            if (health_profile_connected == BluetoothProfile.STATE_CONNECTING || health_profile_connected == BluetoothProfile.STATE_CONNECTED)
            {
                return health_profile_connected;
            }
        }
        catch (Throwable t)
        {
            if (Utile.isDebug())
            {
                Log.e(TAG, "GetBluetoothState, Throwable: " + t.toString());
            }

            return -10;
        }

        return ret;
    }


    /**
     * 判断手机是否拥有Root权限。
     * @return 设备root状态
     */
    public static boolean isRoot()
    {
        try
        {
            // /system/bin/su is tried first. /system/xbin/su is checked only when the first path
            // is missing or its owner cannot execute it, and either one passing returns true.
            if ((! new File("/system/bin/su").exists()) || (! isExecutable("/system/bin/su")))
            {
                if ((! new File("/system/xbin/su").exists()) || (! isExecutable("/system/xbin/su")))
                {
                    return false;
                }
                else
                {
                    if (Utile.isDebug())
                    {
                        Log.d(TAG, "isRoot: /system/xbin/su");
                    }

                    return true;
                }
            }
            else
            {
                if (Utile.isDebug())
                {
                    Log.d(TAG, "isRoot: /system/bin/su");
                }

                return true;
            }
        }
        catch (Throwable t)
        {
            if (Utile.isDebug())
            {
                Log.e(TAG, "isRoot, Throwable: " + t.toString());
            }
        }

        // Reached only after the catch above has run.
        return false;
    }

    private static boolean isExecutable(String filePath)
    {
        Process p = null;
        BufferedReader reader = null;
        try {
            p = Runtime.getRuntime().exec("ls -l " + filePath);

            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Only the first output line is read. For "-rwsr-xr-x root ..." index 3 is 's', so the
            // result is true; for "-rw-r--r--" it is 'r', so the result is false.
            String str = reader.readLine();
            if (str != null && str.length() >= 4)
            {
                // 第 4 个字符为所有者的执行权限位
                char flag = str.charAt(3);
                if (flag == 's' || flag == 'x')
                    return true;
            }
        }
        catch (Throwable t)
        {
            if (Utile.isDebug())
            {
                Log.e(TAG, "isExecutable, Throwable: " + t.toString());
            }
        }
        finally
        {
            // Runs on every path, so the reader and child process are released even after an
            // exception; errors from close are ignored.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Throwable t2)
                {
                }
            }

            if (p != null)
            {
                p.destroy();
            }
        }

        // Also reached when the output is empty or shorter than four characters, when the owner
        // bit is not executable, or after any exception.
        return false;
    }
}
