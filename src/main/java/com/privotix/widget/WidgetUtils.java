/*
 * Static helpers for a home-screen widget feature. They turn a widget receiver on or off and check
 * its state through PackageManager, keep string settings in a private preferences file, resolve
 * the debug flag and the config URL, report which widget sizes are placed, hold a one-shot click
 * record, and map the device locale to a language code. When no Context is given, the preference
 * helpers fall back to the Application found by reflection, and isDebug reads those preferences,
 * so both the debug state and the config URL depend on that lookup. Debug state is cached in two
 * static flags after it is first resolved, and setDebug overrides and persists it.
 */
package com.privotix.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.privotix.widget.widget.PromoteAppWidget;
import com.privotix.widget.widget.PromoteAppWidgetLarge;
import com.privotix.widget.widget.PromoteAppWidgetSmall;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class WidgetUtils {
    private static final String TAG                = "WidgetUtils";
    /**
     * Records whether bIsDebug has been resolved; once true, isDebug returns the cached value
     * without reading assets or preferences again.
     */
    private static       boolean bGetIsDebug       = false;
    private static       boolean bIsDebug          = false;
    public static final int      SMALL             = 1;
    public static final int      NORMAL            = 2;
    public static final int      LARGE             = 3;
    /**
     * Holds at most one pending click description, which getClickWidgetInfo hands out once and
     * then clears.
     */
    private static       String  clickWidgetInfo   = "";

    /**
     * Disables the receiver without killing the app process and cancels scheduled widget work; if
     * setComponentEnabledSetting throws, cancelWork is skipped and the exception is only logged in
     * debug mode.
     */
    public static void disableWidget(Context context, String packageName, String mReceiverName) {
        try {
            ComponentName cn = new ComponentName(packageName, mReceiverName);
            context.getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            WidgetWorker.cancelWork(context);
        } catch (Exception e) {
            if (isDebug()) {
                Log.d(TAG, "disableWidget Exception: " + e);
            }
        }
    }

    /**
     * Counterpart of disableWidget, but it schedules no work, so restarting any worker is left to
     * the caller.
     */
    public static void enableWidget(Context context, String packageName, String mReceiverName) {
        try {
            ComponentName cn = new ComponentName(packageName, mReceiverName);
            context.getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            if (isDebug()) {
                Log.d(TAG, "enableWidget Exception: " + e);
            }
        }
    }

    /**
     * Only an explicit ENABLED state counts; COMPONENT_ENABLED_STATE_DEFAULT, meaning the manifest
     * value applies, yields false even if the manifest enables the component.
     */
    public static boolean isComponentEnabled(Context context, String packageName, String mReceiverName) {
        if (context == null) {
            return false;
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            ComponentName cn = new ComponentName(packageName, mReceiverName);
            int state = packageManager.getComponentEnabledSetting(cn);
            return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (Exception e) {
            if (isDebug()) {
                Log.d(TAG, "isComponentEnabled Exception: " + e);
            }
        }

        return false;
    }

    /**
     * With bApply true the write first tries a synchronous commit and falls back to an
     * asynchronous apply if commit reports failure; otherwise it only applies. If neither the
     * given context nor the reflected application is available, the resulting exception is caught
     * and logged.
     */
    public static void SetSharedPreferences(Context context, String key, String value, boolean bApply) {
        try {
            Context appContext = context == null?getApplicationContext():context.getApplicationContext();
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("__SharedPreference__", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, value);
            if (bApply) {
                if (!editor.commit()) {
                    editor.apply();
                }
            } else {
                editor.apply();
            }
        } catch (Throwable e) {
            Log.d(TAG, "SetSharedPreferences Exception: " + e);
        }

    }

    public static String GetSharedPreferences(Context context, String key, String value) {
        // A null default becomes "", so the catch path never hands null to callers such as
        // isDebug, which call equals on the result.
        String defValue = value != null?value:"";

        try {
            Context appContext = context == null?getApplicationContext():context.getApplicationContext();
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("__SharedPreference__", 0);
            Log.d(TAG, "GetSharedPreferences 111: " + key);
            String newValue = sharedPreferences.getString(key, defValue);
            Log.d(TAG, "GetSharedPreferences 222: " + newValue);
            return newValue;
        } catch (Throwable e) {
            Log.d(TAG, "GetSharedPreferences Exception: " + e);
            return defValue;
        }
    }

    /**
     * Returns null when reflection fails, which makes the preference helpers fail into their catch
     * blocks when called without a Context.
     */
    public static Context getApplicationContext() {
        try {
            return getApplication().getApplicationContext();
        } catch (Throwable e) {
            Log.e(TAG, "getApplicationContext, Throwable: " + e.toString());
            return null;
        }
    }

    public static Application getApplication() {
        try {
            // Reflection on the hidden ActivityThread to obtain the current Application
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            // currentActivityThread is static, so it is invoked with a null receiver; its result
            // is the instance on which getApplication is then called.
            Object at = activityThread.getMethod("currentActivityThread").invoke((Object)null);
            Object app = activityThread.getMethod("getApplication").invoke(at);
            return (Application)app;
        } catch (Throwable e) {
            Log.e(TAG, "getApplication, Throwable: " + e.toString());
            return null;
        }
    }

    public static void setDebug(boolean isDebug) {
        bGetIsDebug = true;
        bIsDebug = isDebug;
        Log.e(TAG, "setDebug: " + isDebug);
        // Persisted with the commit-first write, so a later process reads the same value in
        // isDebug unless the sandbox marker forces debug.
        SetSharedPreferences((Context)null, "__widget_isdebug__", bIsDebug?"1":"0", true);
    }

    /**
     * Resolution order: the cached flag, then a version.xml asset containing adjust="sand", then
     * the persisted preference equal to "1". Example: no cache, asset without the marker,
     * preference "0" gives false, and that false is cached for the rest of the process.
     */
    public static boolean isDebug() {
        if(bGetIsDebug) {
            return bIsDebug;
        } else {
            boolean debug = false;
            Context context = getApplicationContext();
            // With no application context the asset check is skipped, and the preference lookup
            // below also falls back to "0", so the result is false.
            if(context != null) {
                // A sandbox build is always treated as debug
                String versionXML = readVersionFromAssets(context);
                if(versionXML.contains("adjust=\"sand\"")) {
                    debug = true;
                    bGetIsDebug = true;
                    bIsDebug = true;
                }
            }

            // Reached only when the sandbox marker did not already settle the flag.
            if(!bGetIsDebug) {
                debug = GetSharedPreferences((Context)null, "__widget_isdebug__", "0").equals("1");
                bGetIsDebug = true;
                bIsDebug = debug;
            }

            if(bIsDebug) {
                Log.d(TAG, "isDebug: " + bIsDebug + ", debugState: " + bGetIsDebug);
            }

            return bIsDebug;
        }
    }

    /**
     * Lines are joined without separators, so the marker is found only when the whole attribute
     * sits on one line; a missing asset returns "", which never contains it.
     */
    private static String readVersionFromAssets(Context context) {
        try {
            InputStream inputStream = context.getAssets().open("version/android/version.xml");
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();

            String str;
            while((str = in.readLine()) != null) {
                builder.append(str);
            }

            in.close();
            return builder.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The preference "__widget_config_url__", when set, points the fetch at another server (such
     * as one on this machine for a run).
     */
    public static String getConfigURL() {
        // A non-empty preference override wins over both built-in endpoints; otherwise the debug
        // flag chooses between the test and production hosts.
        String url = GetSharedPreferences((Context)null, "__widget_config_url__", "");
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        return isDebug()?"https://test-api.gms.widgethost.example/api/gms/external/source/2713520/2713521":"https://api.gms.widgethost.example/api/gms/external/source/2713520/2713521";
    }

    /**
     * Appends "1,<size>,<count>;" for each widget class with at least one placed instance, in the
     * order small, normal, large. Example: two normal and one large give "1,24,2;1,44,1;". It
     * returns "" when none are placed, and whatever was built so far if a lookup throws.
     */
    public static String getWidgetExist(Context context) {
        StringBuilder widgetExistBuilder = new StringBuilder();

        try {
            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            int[] smallWidgetIds = awm.getAppWidgetIds(new ComponentName(context, PromoteAppWidgetSmall.class));
            if(smallWidgetIds.length > 0) {
                widgetExistBuilder.append("1,22,");
                widgetExistBuilder.append(smallWidgetIds.length);
                widgetExistBuilder.append(";");
            }

            int[] normalWidgetIds = awm.getAppWidgetIds(new ComponentName(context, PromoteAppWidget.class));
            if(normalWidgetIds.length > 0) {
                widgetExistBuilder.append("1,24,");
                widgetExistBuilder.append(normalWidgetIds.length);
                widgetExistBuilder.append(";");
            }

            int[] largeWidgetIds = awm.getAppWidgetIds(new ComponentName(context, PromoteAppWidgetLarge.class));
            if(largeWidgetIds.length > 0) {
                widgetExistBuilder.append("1,44,");
                widgetExistBuilder.append(largeWidgetIds.length);
                widgetExistBuilder.append(";");
            }
        } catch (Throwable e) {
            ;
        }

        return widgetExistBuilder.toString();
    }

    public static void setClickWidgetInfo(String clickWidgetInfo) {
        WidgetUtils.clickWidgetInfo = clickWidgetInfo;
    }

    /**
     * Read-and-clear: the first call returns the stored value and resets it to "", so later calls
     * return "" until setClickWidgetInfo runs again; a stored null is returned as "".
     */
    public static String getClickWidgetInfo() {
        String clickWidget = WidgetUtils.clickWidgetInfo;
        if(!TextUtils.isEmpty(clickWidget)) {
            clickWidget = WidgetUtils.clickWidgetInfo;
            WidgetUtils.clickWidgetInfo = "";
        } else {
            clickWidget = "";
        }

        return clickWidget;
    }

    /**
     * Maps the default locale's language to the code set used by the widget content, and several
     * differ from the input: "ja" becomes "jp", "ms" becomes "my", "my" becomes "mm", and "pt"
     * becomes "pt_BR" whatever the country.
     */
    public static String getLanguageId(Context context) {
        try {
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            switch(language) {
                case "ar":
                    return "ar";
                case "de":
                    return "de";
                case "es":
                    return "es";
                case "fr":
                    return "fr";
                case "id":
                    return "id";
                case "it":
                    return "it";
                case "ja":
                    return "jp";
                case "km":
                    return "kh";
                case "ko":
                    return "kr";
                case "lo":
                    return "lo";
                case "mn":
                    return "mn";
                case "ms":
                    return "my";
                case "my":
                    return "mm";
                case "pt":
                    return "pt_BR";
                case "ru":
                    return "ru";
                case "th":
                    return "th";
                case "tl":
                case "fil":
                    return "ph";
                case "tr":
                    return "tr";
                case "vi":
                    return "vn";
                // Chinese splits by country: TW, HK or MO give "zh_TW", and any other country,
                // including none, gives "zh".
                case "zh":
                    if(!"TW".equals(country) && !"HK".equals(country) && !"MO".equals(country)) {
                        return "zh";
                    }

                    return "zh_TW";
                // Any language not listed falls back to "en"; only an exception yields the empty
                // string.
                default:
                    return "en";
            }
        } catch (Throwable e) {
            return "";
        }
    }
}
