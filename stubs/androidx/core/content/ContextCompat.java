/*
 * Stand-in for androidx.core.content.ContextCompat (androidx.core, an AAR that the build cannot
 * use): permission check and drawable lookup through the platform Context.
 */
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
