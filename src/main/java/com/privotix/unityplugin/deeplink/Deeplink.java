/*
 * Keeps the latest deep link in static state for a Unity caller. onRefresh reads the activity's
 * current intent. The intent's data URI is saved as the URL. A string extra keyed by DEEP_LINK_TAG
 * is saved as both the URL and a one-shot URI. getDeepLinkURI percent-decodes that URI, returns it
 * and clears it, so each extra is handed out once, while getDeepLinkUrl keeps returning the last
 * URL. Call init before onRefresh so the extra key is known; if no key is set, onRefresh tries to
 * read one by reflection.
 */
package com.privotix.unityplugin.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.net.URLDecoder;

public class Deeplink {
    private static final String TAG = "MLSDK-Deeplink";
    /**
     * Gates only the verbose logging; the error logs in onRefresh are written either way.
     */
    private static boolean DEBUG = false;

    /**
     * Key of the intent string extra that carries the link; empty until init or the reflection
     * fallback in onRefresh sets it.
     */
    private static String DEEP_LINK_TAG = "";
    /**
     * One-shot value: onRefresh sets it from the extra, and getDeepLinkURI clears it.
     */
    private static String mDeepLinkUri = "";
    /**
     * Last link seen; it is never cleared and is only overwritten by a non-empty value.
     */
    private static String mDeepLinkUrl = "";

    public static void init(String tag, boolean debug) {
        // A null or empty tag keeps the previous one, so init(null, true) changes only DEBUG.
        if (!TextUtils.isEmpty(tag)) {
            DEEP_LINK_TAG = tag;
        }
        DEBUG = debug;
    }

    public static void setDeepLinkUrl(String url) {
        // Null or empty input is ignored, so an earlier URL is never replaced with nothing.
        if (TextUtils.isEmpty(url))
            return;
        if (DEBUG)
            Log.d(TAG, "setDeepLinkUrl, url:" + url);
        mDeepLinkUrl = url;
    }

    public static String getDeepLinkUrl() {
        if (TextUtils.isEmpty(mDeepLinkUrl)) {
            return "";
        } else {
            return mDeepLinkUrl;
        }
    }

    public static String getDeepLinkURI() {
        if (TextUtils.isEmpty(mDeepLinkUri)) {
            return "";
        } else {
            // Decoding runs only when a '%' is present, e.g. "a%3Db" becomes "a=b". A string with
            // '+' but no '%' is returned with the '+' kept, because URLDecoder never runs on it.
            if (mDeepLinkUri.contains("%")) {
                try {
                    // The decoded text is stored back before the copy below; if decoding throws,
                    // the raw value is returned unchanged.
                    mDeepLinkUri = URLDecoder.decode(mDeepLinkUri, "UTF8");

                    if (DEBUG)
                        Log.d(TAG, "getDeepLinkURI, URLDecoder: " + mDeepLinkUri);
                } catch (Throwable e) {
                    if (DEBUG)
                        Log.e(TAG, "getDeepLinkURI, URLDecoder Throwable: " + e.toString());
                }
            } else {
                if (DEBUG)
                    Log.d(TAG, "getDeepLinkURI: " + mDeepLinkUri);
            }
            String uri = mDeepLinkUri;
            // Clearing makes the URI one-shot: a second call returns "" until onRefresh finds a
            // new extra.
            mDeepLinkUri = "";
            return uri;
        }
    }

    public static void onRefresh(Activity activity) {
        // The outer catch also covers a null activity, which makes getIntent throw.
        try {
            Intent intent = activity.getIntent();
            if (intent == null)
                return;

            Uri data = intent.getData();
            // The data URI updates only the URL, not the one-shot URI.
            if (data != null) {
                if (DEBUG)
                    Log.d(TAG, "onRefresh, getData: " + data.toString());
                setDeepLinkUrl(data.toString());
            }

            if (TextUtils.isEmpty(DEEP_LINK_TAG)) {
                // Fall back to the tag declared on com.privotix.unityplugin.Utile
                try {
                    // The field is read with get(null), so it must be a static String; a missing
                    // class or field, or a failed cast, lands in the catch below.
                    Class<?> cls = Class.forName("com.privotix.unityplugin.Utile");
                    Field field = cls.getDeclaredField("DEEP_LINK_TAG");
                    DEEP_LINK_TAG = (String) field.get(null);
                    Log.e(TAG, "onRefresh, \u93b5\u53e5\u7b09\u9352\u7649EEP_LINK_TAG, \u95c7\ufffd\u7455\u4f80\ufffd\u6c33\u7e43DeeplinkPlugin.Init\u6769\u6d9c\ue511\u9352\u6fc6\ue750\u9356\ufffd");
                } catch (Throwable e) {
                    Log.e(TAG, "onRefresh, com.privotix.unityplugin.Utile.DEEP_LINK_TAG, Throwable: " + e.toString());
                }
            }

            // With no key, the extra can't be looked up, so only the data URI, if any, was
            // recorded.
            if (TextUtils.isEmpty(DEEP_LINK_TAG)) {
                Log.e(TAG, "onRefresh, \u93b5\u53e5\u7b09\u9352\u7649EEP_LINK_TAG, \u95c7\ufffd\u7455\u4f80\ufffd\u6c33\u7e43DeeplinkPlugin.Init\u6769\u6d9c\ue511\u9352\u6fc6\ue750\u9356\ufffd");
                return;
            }

            String stringExtra = intent.getStringExtra(DEEP_LINK_TAG);
            if (!TextUtils.isEmpty(stringExtra)) {
                // The extra is stored raw here; decoding waits until getDeepLinkURI.
                mDeepLinkUri = stringExtra;
                if (DEBUG)
                    Log.d(TAG, "ParseDeeplink, getStringExtra: " + stringExtra);

                // Runs after the data URI was stored, so when both are present the extra wins as
                // the URL.
                setDeepLinkUrl(stringExtra);
            }
        } catch (Throwable e) {
            Log.e(TAG, "onRefresh, Throwable: " + e.toString());
        }
    }
}
