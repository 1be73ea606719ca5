/*
 * Forwards calls made by a WebView page's JavaScript to a listener supplied at construction. Each
 * bridged method acts only while a listener is set and discards anything the listener throws.
 * clear() or a close request detaches the listener, after which every page call does nothing.
 */
package com.dralanix.uniwebview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

public class UniJavascriptInterface {

    interface JavascriptListener {
        void OnPageResult(String result, String id);

        void OpenWeb(String url);

        void OnClose();

        String GetDeviceInfo();

        void SetWebViewOrientation(int orientation);
    }

    private JavascriptListener mJavascriptListener;

    public UniJavascriptInterface(JavascriptListener listener) {
        mJavascriptListener = listener;
    }

    public void clear() {
        mJavascriptListener = null;
    }

    @JavascriptInterface
    public void OnPageResult(final String data, String method) {
        try {
            if (mJavascriptListener != null) {
                // The page's second argument reaches the listener as its id.
                mJavascriptListener.OnPageResult(data, method);
            }
        } catch (Throwable e) {
        }
    }

    @JavascriptInterface
    public void OpenWeb(String url) {
        try {
            if (mJavascriptListener != null) {
                mJavascriptListener.OpenWeb(url);
            }
        } catch (Throwable e) {
        }
    }

    @JavascriptInterface
    public void OnClose() {
        // Bridge calls arrive off the main thread, so closing is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    if (mJavascriptListener != null) {
                        mJavascriptListener.OnClose();
                        // Dropping the listener here makes any later close or other page call a
                        // no-op.
                        mJavascriptListener = null;
                    }
                } catch (Throwable e) {
                }
            }
        });
    }

    @JavascriptInterface
    public String GetDeviceInfo() {
        String info = null;
        try {
            if (mJavascriptListener != null) {
                info = mJavascriptListener.GetDeviceInfo();
            }
        } catch (Throwable e) {
        }
        // The page receives null when no listener is set or the listener throws.
        return info;
    }

    @JavascriptInterface
    public void SetWebViewOrientation(final int orientation) {
        try {
            if (mJavascriptListener != null) {
                mJavascriptListener.SetWebViewOrientation(orientation);
            }
        } catch (Throwable e) {
        }
    }
}
