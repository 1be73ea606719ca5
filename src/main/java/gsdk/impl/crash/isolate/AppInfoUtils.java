/*
 * Resolves the app name, version name and version codes for crash and log reporting. Values set on
 * CrashService come first, and the package's own PackageInfo is the fallback. getUpdateVersionCode
 * and getAppVersion read CrashService params and fall back to getVersionCode and getVersionName.
 * Where a lookup fails or comes back empty, the getters substitute fixed placeholder values.
 */
package gsdk.impl.crash.isolate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.ttgame.module.crash.CrashService;

class AppInfoUtils {
    /**
     * A non-empty app name from the CrashService config is returned as is. Otherwise the
     * application label resource is read, and an empty label or any exception during lookup gives
     * "EmptyAppName".
     */
    static String getAppName2(Context context) {
        String appName = "";

        String custom = CrashService.getInstance().getConfig().getAppName();
        if (!TextUtils.isEmpty(custom)) {
            appName = custom;
            return appName;
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // labelRes is 0 when the manifest label is a literal string rather than a resource;
            // getString then throws, and the catch returns the placeholder name.
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName = context.getResources().getString(labelRes);
            if (TextUtils.isEmpty(appName)) {
                appName = "EmptyAppName";
            }
        } catch (Exception e) {
            appName = "EmptyAppName";
            e.printStackTrace();
        }
        return appName;
    }

    static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            // A null or empty versionName and a failed lookup both end in the same placeholder
            // string, so an empty version name is never returned.
            if (TextUtils.isEmpty(versionName)) {
                versionName = "123456";
            }
        } catch (Exception e) {
            versionName = "123456";
            e.printStackTrace();
        }
        return versionName;
    }

    static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 123456;
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Prefers the "update_version_code" entry from CrashService params, parsed as an int; for
     * example "1402" gives 1402. A missing or empty entry falls through silently. A non-String
     * value (ClassCastException) or text such as "1.4" (NumberFormatException) is logged first and
     * then falls through to the package versionCode.
     */
    static int getUpdateVersionCode(Context context) {
        String updateVersionCode = "";

        try {
            updateVersionCode = (String) CrashService.getInstance().getParams().get("update_version_code");
            if (!TextUtils.isEmpty(updateVersionCode)) {
                return Integer.parseInt(updateVersionCode);
            }
        } catch (Throwable thr) {
            Log.e("CrashService", "getUpdateVersionCode failed, " + thr + ", " + updateVersionCode);
        }

        return getVersionCode(context);
    }

    /**
     * Follows the same pattern as getUpdateVersionCode: a non-empty "app_version" param wins, and
     * otherwise the package versionName, or its placeholder, is returned.
     */
    static String getAppVersion(Context context) {
        String appVersion = "";

        try {
            appVersion = (String) CrashService.getInstance().getParams().get("app_version");
            if (!TextUtils.isEmpty(appVersion)) {
                return appVersion;
            }
        } catch (Throwable thr) {
            Log.e("CrashService", "getAppVersion failed, " + thr + ", " + appVersion);
        }

        return getVersionName(context);
    }
}
