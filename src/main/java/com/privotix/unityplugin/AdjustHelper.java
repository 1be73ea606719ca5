/*
 * Forwards a pending deep link URL to the Adjust SDK, which is loaded through reflection so that
 * this class has no compile-time dependency on it. AppWillOpenUrl first tries the AdjustDeeplink
 * and processDeeplink API, falls back to the static appWillOpenUrl(Uri) if that fails, and always
 * clears the stored URL afterwards.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.privotix.unityplugin.deeplink.DeeplinkPlugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class AdjustHelper
{
    private static String TAG = "AdjustHelper";

    private static boolean mDebug = false;

    public static void SetDebug(boolean debug)
    {
        mDebug = debug;
        Log.w(TAG, "SetDebug, mDebug: " + mDebug);
    }

    /**
     * Reads the URL stored by DeeplinkPlugin, passes it to Adjust if it is non-empty, and then
     * clears it so that one link is never reported twice.
     */
    public static void AppWillOpenUrl()
    {
        String deepLinkUrl = DeeplinkPlugin.GetDeepLinkUrl();
        if(deepLinkUrl != null && deepLinkUrl.isEmpty() == false)
        {
            Uri url = Uri.parse(deepLinkUrl);
            if(mDebug)
                Log.w(TAG, "AppWillOpenUrl, url: " + url.toString());

            try
            {
                // First attempt: wrap the Uri in an AdjustDeeplink and call the static
                // processDeeplink with the current activity as context; any missing class, method
                // or call failure drops into the fallback.
                Class AdjustDeeplinkClass = Class.forName("com.adjust.sdk.AdjustDeeplink");
                Constructor AdjustDeeplinkConstructor = AdjustDeeplinkClass.getDeclaredConstructor(android.net.Uri.class);
                Object adjustDeeplink = AdjustDeeplinkConstructor.newInstance(url);

                Class AdjustClass = Class.forName("com.adjust.sdk.Adjust");
                Method processDeeplinkMethod = AdjustClass.getDeclaredMethod("processDeeplink", AdjustDeeplinkClass, android.content.Context.class);
                processDeeplinkMethod.invoke(null, adjustDeeplink, ActivityInstanceManager.GetCurrentActivity());
            }
            catch(Throwable exception)
            {
                if(mDebug)
                    Log.d(TAG, "AppWillOpenUrl, Exception:" + exception);

                // Fallback to the static appWillOpenUrl(Uri); if that is also missing, the link is
                // silently not reported.
                try
                {
                    Class AdjustClass = Class.forName("com.adjust.sdk.Adjust");
                    Method appWillOpenUrlMethod = AdjustClass.getDeclaredMethod("appWillOpenUrl", android.net.Uri.class);
                    appWillOpenUrlMethod.invoke(null, url);
                }
                catch(Throwable ignored)
                {
                }
            }
        }
        else
        {
            if(mDebug)
                Log.w(TAG, "AppWillOpenUrl, url is null or empty");
        }

        // Runs on every path, including the empty-URL and failure paths.
        DeeplinkPlugin.SetDeepLinkUrl("");
    }
}
