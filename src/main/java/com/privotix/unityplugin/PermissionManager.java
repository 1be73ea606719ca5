/*
 * Static runtime-permission helpers whose results go back to Unity through UnityBridge.sendMessage
 * on the "PermissionManagerPlugin" object, as RequestSuccess, RequestFailed or ShowRationale. Each
 * payload is "permission|code" entries joined by ";", where 0 means granted and -1 means not.
 * RequestUserPermissions checks the listed permissions in order and asks the system only for the
 * first one that is missing. The system's answer must be passed into onRequestPermissionsResult,
 * which matches it by request code 10001. WRITE_SETTINGS goes through the system settings screen
 * instead, and its return must be passed into onActivityResult with code 99001. The two static
 * flags should be set before a request, because they change how it branches.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

public class PermissionManager
{
    private static final String TAG = "PermissionManager";

    /**
     * Tags the requests made here, so that onRequestPermissionsResult can ignore answers to other
     * requests.
     */
    private static final int kPERMISSION_REQUEST_CODE = 10001;

    private static final String PERMISSION_GAMEOBJECT_NAME = "PermissionManagerPlugin";

    private static final String PERMISSION_REQUEST_SUCCESS = "RequestSuccess";

    private static final String PERMISSION_REQUEST_FAILED = "RequestFailed";

    private static final String PERMISSION_REQUEST_SHOW_RATIONALE = "ShowRationale";

    /**
     * When false, the default, a device below API 23 reports every listed permission as granted
     * without checking it.
     */
    private static boolean mIsSDKINTBelow23Required = false;

    /**
     * When true, a permission that needs a rationale gets a ShowRationale message and no request
     * is made here; when false, it is requested straight away.
     */
    private static boolean mShouldShowRationale = false;

    public static void SetSDKINTBelow23Required(boolean isRequired)
    {
        mIsSDKINTBelow23Required = isRequired;
    }

    public static void SetShowRationale(boolean shouldShowRationale)
    {
        mShouldShowRationale = shouldShowRationale;
    }

    /**
     * permissions is a ";"-separated list, and null counts as empty. On the pre-23 path each entry
     * gets "|0": "A;B" is sent as "A|0;B|0", and empty input fails.
     */
    public static void RequestUserPermissions(Activity activity, String permissions)
    {
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "RequestUserPermissions, permission: " + permissions);

        permissions = permissions == null ? "" : permissions;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            if (Utile.isDebug())
                Utile.LogDebug(TAG, "RequestUserPermissions, SDK_INT: " + Build.VERSION.SDK_INT + ", isRequired: " + mIsSDKINTBelow23Required);

            // With the flag set, the input falls through to the real check, where
            // IsPermissionGranted returns true below API 23, so the same all-granted success
            // results.
            if (!mIsSDKINTBelow23Required && !permissions.isEmpty())
            {
                onSuccess(permissions.replace(";", "|0;") + "|0");
                return;
            }
        }
        // Reached on API 23+, when the pre-23 check is required, or with empty input; empty input fails as "|-1".
        if (permissions.isEmpty())
        {
            onFailed(permissions + "|-1");
            return;
        }

        // String.split keeps empty entries in the middle and drops trailing ones: "A;;B" gives A,
        // "", B, and "A;" gives only A.
        requestPermissions(activity, permissions.split(";"));
    }

    /**
     * Requests every listed permission in one system call, without checking whether it is granted
     * or needs a rationale; the answer arrives in onRequestPermissionsResult.
     */
    public static void RequestPermissionsAfterShowRationale(Activity activity, String permissions)
    {
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "RequestPermissionAfterShowRationale, permission: " + permissions);

        permissions = permissions == null ? "" : permissions;

        if (permissions.isEmpty())
        {
            onFailed(permissions + "|-1");
            return;
        }

        ActivityCompat.requestPermissions(activity, permissions.split(";"), kPERMISSION_REQUEST_CODE);
    }

    public static boolean IsPermissionGranted(Activity activity, String permission)
    {
        // Starts as true, so the result is granted below API 23 and also when a check throws.
        boolean isGranted = true;

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                int targetSdkVersion = GetTargetSdkVersion(activity);
                // Apps that target API 23 or higher use the plain runtime check. Older targets use
                // PermissionChecker, which also takes the app-op state into account.
                if (targetSdkVersion >= Build.VERSION_CODES.M)
                {
                    isGranted = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, permission)) ? true : false;
                }
                else
                {
                    isGranted = (PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(activity, permission)) ? true : false;
                }

                if (Utile.isDebug())
                    Utile.LogDebug(TAG, "IsPermissionGranted, permission: " + permission + ", isGranted: " + isGranted + ", SDK_INT: " + Build.VERSION.SDK_INT + ", targetSdkVersion: " + targetSdkVersion);
            }
        }
        catch (Throwable e)
        {
            if (Utile.isDebug())
                Utile.LogError(TAG, "IsPermissionGranted, Throwable: " + e.toString());
        }

        return isGranted;
    }

    public static boolean ShouldShowRequestPermissionRationale(Activity activity, String permission)
    {
        boolean shouldShow = false;
        try
        {
            shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        catch (Throwable e)
        {
            if (Utile.isDebug())
                Utile.LogError(TAG, "ShouldShowRequestPermissionRationale, Throwable: " + e.toString());
            // Any exception counts as no rationale, which leads the caller to request the
            // permission directly.
            shouldShow = false;
        }
        return shouldShow;
    }

    public static int GetTargetSdkVersion(Context context)
    {
        // Stays 0 when the package lookup fails. Because 0 is below 23, IsPermissionGranted then
        // takes the PermissionChecker branch.
        int targetSdkVersion = 0;
        try
        {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            if (Utile.isDebug())
                Utile.LogError(TAG, "GetTargetSdkVersion, Throwable: " + e.toString());
        }
        return targetSdkVersion;
    }

    /**
     * Walks the permissions in order and skips the granted ones. The first missing permission gets
     * either a request or a ShowRationale message, and the loop stops there. Nothing is sent to
     * RequestSuccess unless every entry is granted. When a request goes out, the later result
     * message names only that one permission: for "A;B" with only B missing, the reply covers B.
     */
    private static void requestPermissions(Activity activity, String[] permissions)
    {
        boolean allGranted = true;
        try
        {
            String permission = null;
            for (int i = 0; i < permissions.length; ++i)
            {
                permission = permissions[i];
                boolean isGranted = IsPermissionGranted(activity, permission);
                if (isGranted)
                {
                    continue;
                }

                allGranted = false;

                // Only the first missing permission is requested.
                try
                {
                    if (ShouldShowRequestPermissionRationale(activity, permission))
                    {
                        if (Utile.isDebug())
                            Utile.LogDebug(TAG, "requestPermissions, permission: " + permission + ", isGranted: " + isGranted + ", should show request permission rationale");
                        if (mShouldShowRationale)
                        {
                            // The payload is the single permission with -1, for example
                            // "android.permission.CAMERA|-1".
                            onShowRequestPermissionRationale(permission + "|-1");
                        }
                        else
                        {
                            RequestPermissionsAfterShowRationale(activity, permission);
                        }
                    }
                    else
                    {
                        if (Utile.isDebug())
                            Utile.LogDebug(TAG, "requestPermissions, permission: " + permission + ", isGranted: " + isGranted);
                        RequestPermissionsAfterShowRationale(activity, permission);
                    }
                }
                catch (Throwable e)
                {
                    if (Utile.isDebug())
                        Utile.LogError(TAG, "requestPermissions, Throwable: " + e.toString());
                }

                // Reached only after the first missing permission has been handled, so the rest of
                // the list is not examined.
                break;
            }

            if (allGranted)
            {
                // Only the all-granted case gets here, so every code is 0: A, B gives "A|0;B|0".
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < permissions.length; ++i)
                {
                    permission = permissions[i];
                    if (i > 0)
                        sb.append(";");
                    sb.append(permission);
                    sb.append("|0");
                }
                String permissionResults = sb.toString();
                if (Utile.isDebug())
                    Utile.LogDebug(TAG, "requestPermissions, all granted, permissionResults: " + permissionResults);
                onSuccess(permissionResults);
            }
        }
        catch (Throwable e)
        {
            if (Utile.isDebug())
                Utile.LogError(TAG, "requestPermissions, Throwable: " + e.toString());
        }
    }

    /**
     * onSuccess, onFailed and onShowRequestPermissionRationale map null to an empty string and
     * send to the same object. They differ only in the Unity method name and the log level.
     */
    private static void onSuccess(String permissionResults)
    {
        permissionResults = permissionResults == null ? "" : permissionResults;

        if (Utile.isDebug())
            Utile.LogDebug(TAG, "onSuccess, permissionResults:" + permissionResults);

        UnityBridge.sendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SUCCESS, permissionResults);
    }

    private static void onFailed(String permissionResults)
    {
        permissionResults = permissionResults == null ? "" : permissionResults;

        if (Utile.isDebug())
            Utile.LogWarn(TAG, "onFailed, permissionResults:" + permissionResults);

        UnityBridge.sendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_FAILED, permissionResults);
    }

    private static void onShowRequestPermissionRationale(String permissionResults)
    {
        permissionResults = permissionResults == null ? "" : permissionResults;

        if (Utile.isDebug())
            Utile.LogWarn(TAG, "onShowRequestPermissionRationale, permissionResults:" + permissionResults);

        UnityBridge.sendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SHOW_RATIONALE, permissionResults);
    }

    /**
     * Must be forwarded from the activity's own callback. Null or empty arrays fail with an empty
     * payload.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An activity can forward every permission result here, because answers to other request
        // codes return without a message.
        if (requestCode != kPERMISSION_REQUEST_CODE)
        {
            return;
        }

        StringBuilder sb = new StringBuilder();
        if (permissions == null || grantResults == null || grantResults.length == 0)
        {
            if (Utile.isDebug())
                Utile.LogError(TAG, "onRequestPermissionsResult, requestCode:" + requestCode + ", permissions or grantResults is null or empty");

            onFailed("");
            return;
        }
        // Records the raw system grant codes, which are 0 for granted and -1 for denied, for
        // example "A|0;B|-1".
        for (int i = 0; i < permissions.length; ++i)
        {
            if (i > 0)
                sb.append(";");
            sb.append(permissions[i]);
            sb.append("|");
            sb.append(grantResults[i]);
        }
        if (Utile.isDebug())
            Utile.LogDebug(TAG, "onRequestPermissionsResult, requestCode:" + requestCode + ", permissionResults: " + sb.toString());

        boolean allGranted = true;

        try
        {
            int result = 0;
            // The first denial is sent alone and ends the method. If A is granted and B is denied,
            // RequestFailed gets "B|-1", and the combined string built above is not sent.
            for (int i = 0; i < grantResults.length; ++i)
            {
                result = grantResults[i];
                if (result == PackageManager.PERMISSION_GRANTED)
                {
                    continue;
                }

                allGranted = false;

                String permission = permissions[i];
                if (Utile.isDebug())
                    Utile.LogWarn(TAG, "onRequestPermissionsResult, permission: " + permission + ", result: " + result + ", was not be granted");

                onFailed(permission + "|" + result);
                return;
            }
            if (allGranted)
            {
                String permissionResults = sb.toString();
                if (Utile.isDebug())
                    Utile.LogDebug(TAG, "onRequestPermissionsResult, all granted, permissionResults: " + permissionResults);
                onSuccess(permissionResults);
            }
        }
        catch (Throwable e)
        {
            if (Utile.isDebug())
                Utile.LogError(TAG, "onRequestPermissionsResult, Throwable: " + e.toString());
        }
    }

    /**
     * Lets onActivityResult recognise the return from the write-settings screen.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 99001;// Android M 的权限管理

    /**
     * On API 23 and higher, when the app cannot yet write system settings, this opens the settings
     * screen for the package on the UI thread, and the outcome is reported only after
     * onActivityResult is called. Otherwise the outcome is reported at once.
     */
    public static void RequestWriteSettingPermission(final Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity))
        {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + UnityBridge.getCurrentActivity().getPackageName()));
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // If no activity can handle the intent, the exception below reports
                        // RequestFailed with "android.permission.WRITE_SETTINGS|-1".
                        activity.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    }
                    catch (Exception e)
                    {
                        if (Utile.isDebug())
                            Utile.LogDebug(TAG, "RequestWriteSettingPermission, Exception: " + e.toString());
                        onFailed(android.Manifest.permission.WRITE_SETTINGS + "|-1");
                    }
                }
            });
        }
        else
        {
            checkWriteSettingPermissionResult(activity);
        }
    }

    // 备注： 需要在对应的 activity 中定义 OnActivityResult
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Neither resultCode nor data is read. The grant is checked again through
        // Settings.System.canWrite.
        if (requestCode != REQUEST_CODE_WRITE_SETTINGS)
        {
            return;
        }

        checkWriteSettingPermissionResult(UnityBridge.getCurrentActivity());
    }

    private static void checkWriteSettingPermissionResult(final Activity activity)
    {
        // Below API 23 this is always granted. The message is
        // "android.permission.WRITE_SETTINGS|0" on success and "|-1" on failure.
        boolean isGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(activity);
        if (isGranted)// 如果有系统设置权限
        {
            UnityBridge.sendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SUCCESS, android.Manifest.permission.WRITE_SETTINGS + "|0");// 0表示Success
        }
        else
        {
            UnityBridge.sendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_FAILED, android.Manifest.permission.WRITE_SETTINGS + "|-1");// -1表示Failed
        }
    }
}
