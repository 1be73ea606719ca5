/*
 * Stand-in for androidx.core.content.PermissionChecker (androidx.core, an AAR that the build
 * cannot use): a permission counts as granted when the platform grants it to this process and its
 * app op, if it has one, is allowed.
 */
package androidx.core.content;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

public class PermissionChecker {

    public static int checkSelfPermission(Context context, String permission) {
        if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return PackageManager.PERMISSION_DENIED;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            String op = AppOpsManager.permissionToOp(permission);
            if (op != null) {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOps != null && appOps.noteProxyOpNoThrow(op, context.getPackageName()) != AppOpsManager.MODE_ALLOWED) {
                    return -2;
                }
            }
        }
        return PackageManager.PERMISSION_GRANTED;
    }
}
