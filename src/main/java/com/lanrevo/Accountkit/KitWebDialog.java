/*
 * Shows a transparent, full-screen dialog holding a WebView for a Unity game. The dialog loads a
 * URL, and when the first page finishes it calls the page's JavaScript function LoadPage with the
 * stored parameters. The constructor runs in a fixed order: InitWebDialog sets up and shows the
 * window, createWebview builds and loads the WebView, and an optional resize follows. Keyboard
 * closing is reported to the page as KeyboardNotify(false,0). On API 30 an insets-animation
 * callback does this; below 30 a layout listener does it with a delayed, index-checked runnable.
 * Failures inside WebView callbacks are reported through KitUnityJavaScriptNative, which then
 * closes the dialog and destroys the WebView.
 */
package com.lanrevo.Accountkit;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.List;

public class KitWebDialog extends Dialog
{
    /**
     * Empty full-size container added first in InitWebDialog; it carries the keyboard listeners
     * and does not hold the WebView.
     */
    private FrameLayout m_kContent = null;
    private WebView m_kWebView = null;
    /**
     * Parent of the WebView, created lazily in createWebview; the constructor may later resize it
     * to the activity's decor view size.
     */
    private FrameLayout m_kFrameLayout = null;
    
    /**
     * Loaded into the page when the keyboard is judged closed, so the page must define
     * KeyboardNotify.
     */
    private String m_sHideKeyboardCommand = "javascript:KeyboardNotify(false,0)";
    private String m_sGameObjectName;
    private String m_sURL;
    private String m_sParams;
    private String m_sLang;
    private String m_sPlayerID;
    private String m_sPlayerDeviceID;
    /**
     * False until the first onPageFinished; it lets LoadPage be injected only once and keeps
     * GlobalLayoutListener from tracking the keyboard before then.
     */
    private boolean m_bIsLoadURL = false;
    /**
     * Set once in the constructor; it adds a trailing true argument to LoadPage and stops
     * DelayHideKeybarod from sending the hide command.
     */
    private boolean m_bIsEnumlator = false;
    /**
     * Generation counter bumped on every detected keyboard change; a delayed hide runs only if its
     * captured value still matches, so only the latest of several rapid changes acts.
     */
    private int m_iCurrentKeybaordIndex = 0;

    /**
     * Last keyboard height seen by GlobalLayoutListener, compared on each layout pass to detect a
     * change.
     */
    private int m_iCurrentKeyboardHeight = 0;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private KitUnityJavaScriptNative m_kKitUnityJavaScriptNative;

    /**
     * Pixel margins subtracted from the real display size in updateContentSize; nothing in this
     * class assigns them after initialisation, so the window covers the whole display.
     */
    private int m_iTop = 0;
    private int m_iLeft = 0;
    private int m_iBottom = 0;
    private int m_iRight = 0;
    /**
     * True when the last layout pass judged the keyboard hidden; DelayHideKeybarod reads it when
     * it fires.
     */
    private boolean m_bIsKeybarodHide = true;

    public KitWebDialog(Context _context, String _gameObject, String _url, String _param, String _lang, String _playerID, String _playerDeviceID)
    {
        super(_context, android.R.style.Theme_Holo_NoActionBar);

        m_sGameObjectName = _gameObject;
        m_sURL = _url;
        m_sParams = _param;
        m_sLang = _lang;
        m_sPlayerID = _playerID;
        m_sPlayerDeviceID = _playerDeviceID;

        // Must be set before createWebview, because the LoadPage string built in onPageFinished
        // reads it.
        m_bIsEnumlator = CheckQEmuDriverFile();

        InitWebDialog();
        createWebview();

        // The resize flag is read by reflection; any failure, including a missing class or a null
        // result making equals throw, leaves fit false and skips the resize.
        boolean fit = false;
        try {
            Context context = getContext().getApplicationContext();
            Method method = Class.forName("com.privotix.unityplugin.Utile")
                    .getDeclaredMethod("GetSharedPreferences", Context.class, String.class);
            String temp = (String) method.invoke(null, context, "_Fix_WEBVIEW_SIZE_");
            fit = temp.equals("1");
        } catch (Throwable ignore) {
        }

        // Decor sizes are 0 when the activity is not laid out yet; the positive-size check below
        // then leaves the frame at MATCH_PARENT.
        int screenWidth = 0, screenHeight = 0;
        if (fit && UnityPlayer.currentActivity != null) {
            Window window = UnityPlayer.currentActivity.getWindow();
            screenWidth = window.getDecorView().getWidth();
            screenHeight = window.getDecorView().getHeight();
        }
        // m_kFrameLayout can still be null if createWebview threw before creating it.
        if (m_kFrameLayout != null && screenWidth > 0 && screenHeight > 0) {
            ViewGroup.LayoutParams params = m_kFrameLayout.getLayoutParams();
            params.width = screenWidth;
            params.height = screenHeight;
            m_kFrameLayout.setLayoutParams(params);
        }
    }

    public String GetNativeLanguage()
    {
        return m_sLang;
    }

    /**
     * Destroys the WebView and nulls the field; the delayed runnable and the insets callback check
     * for null, so they do nothing after this. A second call does nothing because of the null
     * check.
     */
    public void ReleaseResources()
    {
        if(m_kWebView != null)
        {
            m_kWebView.removeAllViews();
            m_kWebView.destroy();
            m_kWebView = null;
        }
    }

    public String GetGameObjectName()
    {
        return m_sGameObjectName;
    }

    /**
     * Init dialog for webview.
     */
    protected void InitWebDialog()
    {
        Window window = getWindow();
        // Fully transparent background, so the only visible content is the web page, whose
        // background is also set to transparent.
        Drawable dialogBackground = new ColorDrawable(Color.argb(0, 0, 0, 0));
        window.setBackgroundDrawable(dialogBackground);

        // FLAG_NOT_TOUCH_MODAL passes touches outside the window's bounds to the window behind it,
        // the game activity.
        int flagbyChange = android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        window.addFlags(flagbyChange);

        // ADJUST_RESIZE shrinks the window when the soft keyboard opens; that shrink is the
        // visible-frame change GlobalLayoutListener measures.
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        this.HideSystemUI();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        m_kContent = new FrameLayout(getContext());
        m_kContent.setVisibility(View.VISIBLE);
        addContentView(m_kContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only API 30 gets the insets-animation callback and only APIs below 30 get the layout
        // listener; from 31 up neither is installed, so Java never sends the hide command.
        if (Build.VERSION.SDK_INT < 31) {
            if (Build.VERSION.SDK_INT >= 30) {
                m_kContent.setWindowInsetsAnimationCallback(new WindowInsetsAnimationCallback());
            } else {
                globalLayoutListener = new GlobalLayoutListener();
                m_kContent.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            }
        }

        // The window size and position are set before showDialog, so the dialog appears already
        // placed.
        updateContentSize();
        this.showDialog();
        this.HideSystemUI();
    }

    @Override
    protected void onStop() {
        // globalLayoutListener is non-null only on the below-30 path, so only that path
        // unregisters here.
        if (m_kContent != null && globalLayoutListener != null) {
            m_kContent.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
        super.onStop();
    }
    
    /**
     * getRealSize includes system bars and cutouts, so keyboard height is measured against the
     * full physical display.
     */
    Point displaySize()
    {
        Window window = getWindow();
        Display d = window.getWindowManager().getDefaultDisplay();
        Point p = new Point();
        // Get the true size of the screen, even if it has notch.
        d.getRealSize(p);
        return p;
    }

    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            Rect bounds = new Rect();
            m_kContent.getWindowVisibleDisplayFrame(bounds);

            boolean isNavigationBarShown = Math.abs(bounds.height() - m_kContent.getHeight()) > 0;

            Point size = displaySize();

            int screenHeight = size.y;
            int keyboardHeight = screenHeight - bounds.height();

            // The values above are computed before this check, but no state changes until the
            // first page has finished.
            if (!m_bIsLoadURL)
                return;

            // Runs on a height change and on every pass where the height is 0. Both branches bump
            // the index, which cancels any pending delayed hide; the hidden branch then schedules
            // a new one carrying the new index.
            if (m_iCurrentKeyboardHeight != keyboardHeight || keyboardHeight == 0) {
                if (isNavigationBarShown) {
                    m_bIsKeybarodHide = false;
                    m_iCurrentKeybaordIndex++;
                } else {
                    m_bIsKeybarodHide = true;
                    m_iCurrentKeybaordIndex++;

                    // A Handler built here uses the looper of the thread running layout callbacks,
                    // the UI thread, so the runnable runs there after 200 ms.
                    new Handler().postDelayed(new DelayHideKeybarod(m_iCurrentKeybaordIndex), 200);
                }
                m_iCurrentKeyboardHeight = keyboardHeight;
            }

            if (isNavigationBarShown) {
                HideSystemUI();
            }
        }

    }

    /**
     * Example: display 1080x2400 with top 100 and other margins 0 gives a 1080x2300 window at
     * (0,100). If a margin pair uses up a whole dimension, the method logs and returns, leaving
     * the earlier layout unchanged.
     */
    public void updateContentSize() {
        Window window = getWindow();
        Point size = this.displaySize();

        int w = Math.max(0, size.x - m_iLeft - m_iRight);
        int h = Math.max(0, size.y - m_iTop - m_iBottom);

        if (w == 0 || h == 0) {
            Log.w(EntryPoint.TAG, "The inset is lager then screen size. Webview will not show. Please check your insets setting.");
            return;
        }
        window.setLayout(w, h);

        WindowManager.LayoutParams lp = window.getAttributes();
        // TOP|LEFT gravity makes lp.x and lp.y offsets from the display's top-left corner.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = m_iLeft;
        lp.y = m_iTop;
        window.setAttributes(lp);
    }

    /**
     * On API 28 and up the window may draw into the cutout area; immersive flags are applied, the
     * dialog is shown, and the method returns. Each step has its own try, so one failing step does
     * not block the rest. If anything else throws, control falls to the general path below.
     */
    private void showDialog() {
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                Window window = getWindow();
                try {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                    window.setAttributes(lp);
                } catch (Throwable e) {
                    Log.e(EntryPoint.TAG, "showDialog, Throwable: " + e.toString());
                }

                try {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                } catch (Throwable e) {
                    Log.e(EntryPoint.TAG, "showDialog, Throwable: " + e.toString());
                }

                try {
                    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } catch (Throwable e) {
                    Log.e(EntryPoint.TAG, "showDialog, Throwable: " + e.toString());
                }

                try {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                } catch (Throwable e) {
                    Log.e(EntryPoint.TAG, "showDialog, Throwable: " + e.toString());
                }

                this.show();

                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                return;
            } catch (Throwable e) {
                Log.e(EntryPoint.TAG, "showDialog, Throwable: " + e.toString());
            }
        }

        Window window = getWindow();
        // The window is non-focusable while show() runs and is made focusable again right after,
        // so the WebView can still take keyboard input.
        try {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } catch (Throwable e) {
            Log.e(EntryPoint.TAG, "showDialog, Throwable: " + e.toString());
        }

        try {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } catch (Throwable e) {
            Log.e(EntryPoint.TAG, "showDialog, Throwable: " + e.toString());
        }

        try {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Throwable e) {
            Log.e(EntryPoint.TAG, "showDialog, Throwable: " + e.toString());
        }

        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } catch (Throwable e) {
            Log.e(EntryPoint.TAG, "showDialog, Throwable: " + e.toString());
        }

        this.show();

        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public void HideSystemUI() {
    }

    /**
     * Returns true when the board name contains one fixed tag, ignoring case, or when any of six
     * Build fields exactly equals a value typical of emulator images; for example, hardware
     * "goldfish" gives true. compareTo(...) == 0 is case-sensitive equality.
     */
    public static Boolean CheckQEmuDriverFile() {

        if (Build.BOARD.toLowerCase().contains("droid4x")){
            return true;
        }
        boolean ldf = false;
        String board = Build.BOARD;
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String hardware = Build.HARDWARE;
        String model = Build.MODEL;
        String product = Build.PRODUCT;

        if (board.compareTo("unknown") == 0
                || brand.compareTo("generic") == 0
                || device.compareTo("generic") == 0
                || model.compareTo("sdk") == 0
                || product.compareTo("sdk") == 0
                || hardware.compareTo("goldfish") == 0) {
            ldf = true;
        }
        return ldf;
    }

    /**
     * To create the webview and load the url.
     */
    void createWebview()
    {
        m_kWebView = new WebView(getContext());
        m_kWebView.setVisibility(View.VISIBLE);
        m_kWebView.setFocusable(true);
        m_kWebView.setFocusableInTouchMode(true);

        // Third-party cookies are accepted for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(m_kWebView, true);

        // Remote debugging of web contents is switched on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(
                (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        m_kWebView.setWebChromeClient(new WebChromeClient());

        // Set the callback. (after touch a link inside the page..)
        m_kWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Replaces the failed page with a blank one. The error goes to Unity and the
                // dialog closes only if the bridge exists, and the bridge is created at the end of
                // createWebview.
                m_kWebView.loadUrl("about:blank");
                m_kWebView.canGoBack();
                m_kWebView.canGoForward();

                if(null != m_kKitUnityJavaScriptNative)
                {
                    m_kKitUnityJavaScriptNative.SendErrorMessageToUnity(description);
                    m_kKitUnityJavaScriptNative.OnClose();
                    ReleaseResources();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
            {
			    try
				{
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    String message = "do u want to view the web?";
                    builder.setMessage(message);
                    builder.setPositiveButton("continue", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            handler.proceed();
                        }
                    });
                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            handler.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (Throwable exception) {
                    if(null != m_kKitUnityJavaScriptNative)
                    {
                        m_kKitUnityJavaScriptNative.SendErrorMessageToUnity(exception.toString());
                        m_kKitUnityJavaScriptNative.OnClose();
                        ReleaseResources();
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                m_kWebView.canGoBack();
                m_kWebView.canGoForward();
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                try
                {
                    m_kWebView.canGoBack();
                    m_kWebView.canGoForward();

                    if (!m_bIsLoadURL)
                    {
                        String loadParameterToWeb;
                        if(m_bIsEnumlator)
                        {
                            loadParameterToWeb = "javascript:LoadPage(\"" + m_sParams + "\",\"" + m_sLang + "\",\"" + m_sPlayerID + "\",\"" + m_sPlayerDeviceID + "\",true);";
                        }else
                        {
                            loadParameterToWeb = "javascript:LoadPage(\"" + m_sParams + "\",\"" + m_sLang + "\",\"" + m_sPlayerID + "\",\"" + m_sPlayerDeviceID + "\");";
                        }

                        view.loadUrl(loadParameterToWeb);
                    }
                    // Setting this also starts keyboard tracking in GlobalLayoutListener.
                    m_bIsLoadURL = true;
                }
                catch (Throwable e)
                {
                    if(null != m_kKitUnityJavaScriptNative)
                    {
                        m_kKitUnityJavaScriptNative.SendErrorMessageToUnity(e.toString());
                        m_kKitUnityJavaScriptNative.OnClose();
                        ReleaseResources();
                    }
                }

            }

            @Override
            public void onLoadResource(WebView view, String url)
            {
                m_kWebView.canGoBack();
                m_kWebView.canGoForward();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                try
                {
                    m_kWebView.canGoBack();
                    m_kWebView.canGoForward();

                    if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")
                            && !url.startsWith("javascript:"))
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try
                        {
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException ignore)
                        {
                        }
                        return true;
                    }

                } catch (Throwable e)
                {
                    // A failure is reported and the dialog closed, but the method still returns
                    // false.
                    if(null != m_kKitUnityJavaScriptNative)
                    {
                        m_kKitUnityJavaScriptNative.SendErrorMessageToUnity(e.toString());
                        m_kKitUnityJavaScriptNative.OnClose();
                        ReleaseResources();
                    }
                }
                return false;
            }
        });

        try
        {
            WebSettings settings = m_kWebView.getSettings();
            // Wide viewport with overview mode shows the page zoomed out to fit its width; pinch
            // zoom works while the on-screen zoom buttons stay hidden.
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setJavaScriptEnabled(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
            settings.setDatabaseEnabled(true);
            settings.setDomStorageEnabled(true);
            String userAgent = WebSettings.getDefaultUserAgent(getContext());
            // Keeps the platform's default user agent and appends fixed tokens to it.
            settings.setUserAgentString(userAgent + ";UniWebView;mtakit");

            m_kWebView.setBackgroundColor(0);

            // Creates the container only once; it is added after m_kContent and so draws above it.
            if ( null == m_kFrameLayout )
            {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                m_kFrameLayout = new FrameLayout(getContext());
                addContentView(m_kFrameLayout, params);
                m_kFrameLayout.setFocusable(true);
                m_kFrameLayout.setFocusableInTouchMode(true);
            }
            m_kFrameLayout.addView(m_kWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
            m_kWebView.setClickable(true);
            m_kWebView.setFocusable(true);
            // The software layer type makes this WebView render on the CPU.
            m_kWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            Log.d(EntryPoint.TAG, "Webview, loadUrl: " + m_sURL);

            // Passing true clears disk-cached files as well, so the first load fetches fresh
            // content.
            m_kWebView.clearCache(true);
            m_kWebView.loadUrl(m_sURL);

            m_kKitUnityJavaScriptNative = new KitUnityJavaScriptNative(KitWebDialog.this);
            // The page reaches the bridge's methods as window.UnityNative; the bridge is created
            // only after loadUrl has been called.
            m_kWebView.addJavascriptInterface(m_kKitUnityJavaScriptNative, "UnityNative");
        }
        catch (Throwable e)
        {
            // If the failure happens before the bridge exists, nothing is reported and the dialog
            // stays open.
            if(null != m_kKitUnityJavaScriptNative)
            {
                m_kKitUnityJavaScriptNative.SendErrorMessageToUnity(e.toString());
                m_kKitUnityJavaScriptNative.OnClose();
                ReleaseResources();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.R)
    class WindowInsetsAnimationCallback extends WindowInsetsAnimation.Callback {
        public WindowInsetsAnimationCallback() {
            // CONTINUE_ON_SUBTREE still dispatches the animation to child views after this
            // callback.
            super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        }

        @Override
        public void onEnd(WindowInsetsAnimation animation) {
            super.onEnd(animation);
            if(m_kWebView  == null)
                return;
            WindowInsets windowInsets = m_kWebView.getRootWindowInsets();
            // onEnd also fires when the keyboard finishes opening; this check sends nothing in
            // that case.
            if(windowInsets.isVisible(WindowInsets.Type.ime()))
                return;
            m_kWebView.loadUrl(m_sHideKeyboardCommand);
            Log.d(EntryPoint.TAG, "Hide keyboard");
        }

        @Override
        public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> runningAnimations) {
            // Insets are returned unchanged, so this callback consumes none of them.
            return insets;
        }
    }

    /**
     * Example: a hide at index 4 posts runnable(4). If the keyboard reopens 150 ms later, the
     * index becomes 5 and the hidden flag false, so at 200 ms the runnable sees 4 != 5 and does
     * nothing.
     */
    class DelayHideKeybarod implements Runnable
    {
        private int m_iKeybaordIndex;
        public DelayHideKeybarod(int iIndex)
        {
            m_iKeybaordIndex = iIndex;
        }

        public void run()
        {
            if(m_kWebView  == null)
                return;

            if(m_iKeybaordIndex == m_iCurrentKeybaordIndex && m_bIsKeybarodHide && !m_bIsEnumlator)
            {
                m_kWebView.loadUrl(m_sHideKeyboardCommand);
                Log.d(EntryPoint.TAG, "Hide keyboard");
            }
        }}

}
