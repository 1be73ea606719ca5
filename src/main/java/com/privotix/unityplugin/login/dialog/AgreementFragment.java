/*
 * A popup fragment that shows an agreement page by loading its content text, inherited from
 * BasePopupFragment, into a WebView when that text is a valid URL. The base class gets the layout
 * from onGetFragmentLayoutRes. The real-rect container and the web view are looked up when the
 * view is created, and load failures are only logged. When the text is not a URL nothing is
 * loaded, and a message is logged in debug builds.
 */
package com.privotix.unityplugin.login.dialog;

import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.privotix.unityplugin.R;
import com.privotix.unityplugin.Utile;

public class AgreementFragment extends BasePopupFragment {
    private static final String TAG = "AgreementFragment";

    @Override
    public int onGetFragmentLayoutRes(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return R.layout.moba_popup_agreement;
    }

    /**
     * Nothing is prepared before the view exists; all setup happens in onFragmentCreateView.
     */
    @Override
    public void onFragmentCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // llRealRect is inherited. Both it and the web view are found through the container
        // argument.
        llRealRect = (LinearLayout) container.findViewById(R.id.llRealRect);
        // txtContent, also inherited, is used as the page address. Only a string that URLUtil
        // accepts as a URL is loaded; plain agreement text goes to the else branch.
        if (URLUtil.isValidUrl(txtContent)) {
            WebView webView = (WebView) container.findViewById(R.id.webviewPopup);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    Log.d(TAG, "WebView, onProgressChanged " + newProgress);
                }
            });

            WebSettings webSettings = webView.getSettings();
            // JavaScript and DOM storage are turned on so the loaded page's scripts and web
            // storage can run.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            // Each error callback first runs the default WebViewClient handling and then logs. For
            // SSL errors the default handling cancels the load, and no callback retries or
            // replaces the page.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    Log.d(TAG, "WebView, onReceivedError " + error.toString());
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    Log.d(TAG, "WebView, onReceivedError " + errorResponse.toString());
                }

                // The older overload that takes an integer error code is overridden as well, so
                // errors are logged on platform versions that call it instead of the request-based
                // one.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.d(TAG, "WebView, onReceivedError " + description);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    Log.d(TAG, "WebView, onReceivedError " + error.toString());
                }
            });
            webView.loadUrl(txtContent);

        } else {
            if (Utile.isDebug()) {
                Log.d(TAG, "content must be url");
            }
        }


    }

    @Override
    public int onGetRectSizeType() {
        return 2;
    }


}
