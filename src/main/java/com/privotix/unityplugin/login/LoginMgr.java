/*
 * Lazily creates a LoginLogic by loading its implementation class by name through reflection, then
 * caches it in a static field.
 */
package com.privotix.unityplugin.login;

import android.util.Log;

import com.privotix.unityplugin.Utile;

public class LoginMgr {
    private static String TAG = "LoginMgr";
    private static LoginLogic logic;

    public static LoginLogic getLogic() {
        if (logic != null) return logic;
        try {
            Class<?> logicClass = Class.forName("com.privotix.unityplugin.login.LoginLogicImpl");
            logic = (LoginLogic) logicClass.newInstance();
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Log.e(TAG, "cannot find LoginLogicIml");
            }
        }
        // Returns null if loading, instantiation or the cast fails, and the next call tries again.
        return logic;
    }
}
