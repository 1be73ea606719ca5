/*
 * Stand-in for the UniWebView plugin's UniWebViewDialog (a commercial Unity plugin, not served): a
 * dialog over its activity that holds one WebView in a frame. It loads the page, tells its
 * listener the page's start, progress, finish (code 200), errors and URL loads, shows a spinner
 * while loading if asked, can hold back network images until a page has finished, adds a close bar
 * on top (the tool bar), gives the page the JavaScript object "UnityNative" (UniJavascriptInterface)
 * and hands the back key to the page's history first, then to the listener.
 */
package com.dralanix.uniwebview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * The constructor builds the whole layout: a vertical root holding a frame with the WebView and a
 * centred spinner, in a transparent window that fills the screen, and setToolBarView inserts the
 * close bar above that frame. The WebViewClient applies the image-blocking and spinner flags at
 * each page start, lifts both at finish, and passes the page events to the listener, reporting
 * errors of the main frame only. destroy clears the JavaScript bridge before it dismisses the
 * dialog and destroys the WebView.
 */
public class UniWebViewDialog extends Dialog {
    public interface DialogListener {
        void onDialogClose(UniWebViewDialog dialog);

        void onPageFinished(UniWebViewDialog dialog, int code, String url);

        void onPageStarted(UniWebViewDialog dialog, String url);

        boolean shouldOverrideUrlLoading(UniWebViewDialog dialog, String url);

        void onReceivedError(UniWebViewDialog dialog, int code, String message, String failingUrl);

        void onProgressChanged(UniWebViewDialog dialog, int progress);

        void onJavaScriptFinished(UniWebViewDialog dialog, String identifier);

        void onAddJavaScriptFinished(UniWebViewDialog dialog, String identifier);

        void onDialogClosedByBackButton(UniWebViewDialog dialog);

        void onLoadResource(UniWebViewDialog dialog, String url);

        void onToggledFullscreen(UniWebViewDialog dialog, boolean fullscreen);

        void onSendMessageReceived(UniWebViewDialog dialog, String message);

        void onAnimationFinished(UniWebViewDialog dialog, String aniName);

        void onDialogKeyDown(UniWebViewDialog dialog, int keyCode);

        void onShowTransitionFinished(UniWebViewDialog dialog, String showAniName);

        void onHideTransitionFinished(UniWebViewDialog dialog, String hideAniName);
    }

    private final DialogListener listener;
    private final LinearLayout root;
    private final FrameLayout frame;
    private final WebView webView;
    private final ProgressBar spinner;
    private Button toolBar;
    private boolean showSpinner;
    private boolean blockNetworkImage;
    private UniJavascriptInterface javascriptInterface;

    public UniWebViewDialog(Activity activity, DialogListener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.listener = listener;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        frame = new FrameLayout(activity);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(!UniWebView.allowAutoPlay);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webView.getSettings().setBlockNetworkImage(blockNetworkImage);
                spinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
                UniWebViewDialog.this.listener.onPageStarted(UniWebViewDialog.this, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webView.getSettings().setBlockNetworkImage(false);
                spinner.setVisibility(View.GONE);
                UniWebViewDialog.this.listener.onPageFinished(UniWebViewDialog.this, 200, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    spinner.setVisibility(View.GONE);
                    UniWebViewDialog.this.listener.onReceivedError(UniWebViewDialog.this, error.getErrorCode(),
                            String.valueOf(error.getDescription()), request.getUrl().toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return UniWebViewDialog.this.listener.shouldOverrideUrlLoading(UniWebViewDialog.this, request.getUrl().toString());
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                UniWebViewDialog.this.listener.onLoadResource(UniWebViewDialog.this, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                UniWebViewDialog.this.listener.onProgressChanged(UniWebViewDialog.this, newProgress);
            }
        });
        frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        spinner = new ProgressBar(activity);
        spinner.setVisibility(View.GONE);
        frame.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setCancelable(false);
    }

    public void setShowSpinnerWhileLoading(boolean show) {
        showSpinner = show;
        if (!show) {
            spinner.setVisibility(View.GONE);
        }
    }

    /** Shows or hides a bar above the page whose button closes the dialog. */
    public void setToolBarView(boolean show) {
        if (show && toolBar == null) {
            toolBar = new Button(getContext());
            toolBar.setText("Done");
            toolBar.setOnClickListener(v -> {
                dismiss();
                listener.onDialogClose(this);
            });
            root.addView(toolBar, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (!show && toolBar != null) {
            root.removeView(toolBar);
            toolBar = null;
        }
    }

    public void load(String url) {
        webView.loadUrl(url);
    }

    public void setFrame(int x, int y, int width, int height) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = x;
        params.y = y;
        getWindow().setAttributes(params);
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        getWindow().setLayout(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT, height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Brings the dialog in front of the other windows of its activity. */
    public void goForeground() {
        if (isShowing()) {
            hide();
            show();
        }
    }

    public void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Shows or hides the dialog at once (no animation here) and says so under the identifier. */
    public void setShow(boolean show, boolean fade, int edge, float duration, String identifier) {
        if (show) {
            show();
            listener.onShowTransitionFinished(this, identifier);
        } else {
            hide();
            listener.onHideTransitionFinished(this, identifier);
        }
    }

    public void setBlockNetworkImageWhenPageStarted(boolean block) {
        blockNetworkImage = block;
    }

    public void addJavascriptInterface(UniJavascriptInterface.JavascriptListener javascriptListener) {
        javascriptInterface = new UniJavascriptInterface(javascriptListener);
        webView.addJavascriptInterface(javascriptInterface, "UnityNative");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        listener.onDialogKeyDown(this, keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            listener.onDialogClosedByBackButton(this);
        }
    }

    public void destroy() {
        if (javascriptInterface != null) {
            javascriptInterface.clear();
        }
        dismiss();
        webView.destroy();
    }
}
