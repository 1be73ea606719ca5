/*
 * Shows a web page full screen inside its own activity, using a UniWebViewDialog as the container.
 * onCreate reads the "url" extra and picks the screen orientation from markers in it. It then
 * builds the dialog with a listener, sizes the dialog to the physical screen, shows it and
 * registers a JavaScript bridge. Both the dialog's back button and the page's close call lead to
 * onBackPressed, which finishes the activity. When the orientation changes, the dialog is resized
 * to the new screen metrics, and onDestroy releases the dialog. Any throwable during setup is
 * logged and closes the activity.
 */
package com.dralanix.uniwebview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;

import java.util.UUID;

/**
 * <para>多进程WebView容器</para>
 */
public class MultiProcessWebViewActivity extends Activity {
    static final String TAG = "MultiWebView";
    /**
     * Created in onCreate and null if setup fails before that point, which is why setSize and
     * onDestroy check it.
     */
    private UniWebViewDialog dialog;
    /**
     * Last orientation seen; starts as landscape, so the first change to portrait triggers a
     * resize. Configuration changes that keep the same orientation do not.
     */
    private int originOrientation = Configuration.ORIENTATION_LANDSCAPE;
    /**
     * Physical screen size in pixels, written only by getCurrentWindowMetrics; stays 0, or keeps
     * the previous values, if reading the display fails.
     */
    private int screenWidth;
    private int screenHeight;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Must run before any content is added to the window, so it comes before
            // super.onCreate.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            // A failure to set the immersive flags is ignored so the page still opens.
            try {
                setSystemUI();
            }
            catch (Throwable ignored) {
            }
            // A missing extra gives null here, and the next call then throws; the outer catch logs
            // it and finishes the activity.
            String strUrl=getIntent().getStringExtra("url");
            strUrl=strUrl.replace("", "");
            // Portrait is tested first, so a URL carrying both the portrait and the auto-rotation
            // markers opens in portrait.
            if(strUrl.indexOf("UVPortraitH5=true") != -1 || strUrl.indexOf("orientation=portrait") != -1)
            {
                strUrl=strUrl.replace("UVPortraitH5=true|","");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            else if(strUrl.indexOf("UVAutoRotationH5=true") != -1 || strUrl.indexOf("orientation=autorotation") != -1)
            {
                strUrl=strUrl.replace("UVAutoRotationH5=true|","");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            else
            {
                // Without a marker the page is locked to landscape, following the sensor between
                // the two landscape sides.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            UUID uuid = UUID.randomUUID();
            dialog = new UniWebViewDialog(this, new UniWebViewDialog.DialogListener() {
                @Override
                public void onDialogClose(UniWebViewDialog dialog) {

                }

                @Override
                public void onPageFinished(UniWebViewDialog dialog, int code, String url) {
                    // Turns off the spinner that is switched on before the first load, once any
                    // page has finished.
                    if (dialog != null) dialog.setShowSpinnerWhileLoading(false);
                }

                @Override
                public void onPageStarted(UniWebViewDialog dialog, String url) {

                }

                @Override
                public boolean shouldOverrideUrlLoading(UniWebViewDialog dialog, String url) {
                    // Returning false leaves every navigation to the web view itself.
                    return false;
                }

                @Override
                public void onReceivedError(UniWebViewDialog dialog, int code, String message, String failingUrl) {

                }

                @Override
                public void onProgressChanged(UniWebViewDialog dialog, int progress) {

                }

                @Override
                public void onJavaScriptFinished(UniWebViewDialog dialog, String identifier) {

                }

                @Override
                public void onAddJavaScriptFinished(UniWebViewDialog dialog, String identifier) {

                }

                @Override
                public void onDialogClosedByBackButton(UniWebViewDialog dialog) {
                    // Closing from the dialog's back button ends the whole activity rather than
                    // just hiding the dialog.
                    MultiProcessWebViewActivity.this.onBackPressed();
                }

                @Override
                public void onLoadResource(UniWebViewDialog dialog, String url) {

                }

                @Override
                public void onToggledFullscreen(UniWebViewDialog dialog, boolean fullscreen) {

                }

                @Override
                public void onSendMessageReceived(UniWebViewDialog dialog, String message) {

                }

                @Override
                public void onAnimationFinished(UniWebViewDialog dialog, String aniName) {

                }

                @Override
                public void onDialogKeyDown(UniWebViewDialog dialog, int keyCode) {

                }

                @Override
                public void onShowTransitionFinished(UniWebViewDialog dialog, String showAniName) {

                }

                @Override
                public void onHideTransitionFinished(UniWebViewDialog dialog, String hideAniName) {

                }
            });
            dialog.setShowSpinnerWhileLoading(true);
            dialog.setToolBarView(true);
            dialog.load(strUrl);
            // Fills screenWidth and screenHeight before setFrame reads them; otherwise the frame
            // would be 0 by 0.
            getCurrentWindowMetrics();
            dialog.setFrame(0, 0, screenWidth,screenHeight);
            dialog.goForeground();
            dialog.hideSystemUI();
            // The random UUID string is passed as the identifier for this show call.
            dialog.setShow(true, false, 0, .1f, uuid.toString());
            dialog.setBlockNetworkImageWhenPageStarted(true);
            dialog.addJavascriptInterface(new UniJavascriptInterface.JavascriptListener() {
                @Override
                public String GetDeviceInfo() {
                    return "";
                }
                @Override
                public void OpenWeb(String url) {
                    try
                    {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Opens the link in another app; an unparsable link or a scheme that no
                        // activity handles throws here and is silently dropped.
                        dialog.getContext().startActivity(intent);
                    }
                    catch (Throwable ignored)
                    {
                    }
                }

                @Override
                public void OnClose() {
                    // A close request from the page takes the same path as the back button.
                    MultiProcessWebViewActivity.this.onBackPressed();
                }

                @Override
                public void SetWebViewOrientation(int i) {

                }

                @Override
                public void OnPageResult(String id, String message) {

                }
            });
            UniWebView.setAllowAutoPlay(true);
        }catch (Throwable e){
            // Logs the failure and closes the activity, so a setup error never leaves a blank
            // screen.
            Logger.getInstance().critical("onCreate : "+e.getMessage());
            finish();
        }
    }

    /**
     * Re-reads the real screen size and applies it; after rotation the values swap, e.g. 1080x2400
     * becomes 2400x1080.
     */
    private void setSize(){
        getCurrentWindowMetrics();
        if(dialog != null){//横竖屏切换刷新webview尺寸
            dialog.setSize(screenWidth,screenHeight);
        }
    }
    /**
     * Uses the real metrics, which include the area under the status and navigation bars, matching
     * the immersive layout. On failure the fields keep their old values.
     */
    private void getCurrentWindowMetrics(){
        DisplayMetrics outMetrics = new DisplayMetrics();
        try {
            Display display = getWindowManager().getDefaultDisplay();
            display.getRealMetrics(outMetrics);//取出物理屏幕尺寸用于刷新

            screenWidth = outMetrics.widthPixels;// 屏幕宽度
            screenHeight = outMetrics.heightPixels;// 屏幕高度

        }
        catch(Throwable t){

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back presses from the hardware key, the dialog and the page script all end here.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Resizes only when the orientation actually differs from the last one seen.
        if (configuration.orientation != originOrientation) {
            originOrientation = configuration.orientation;
            setSize();
        }
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            // Releases the dialog's web view together with the activity.
            dialog.destroy();
        }
    }

    /**
     * Lays content out under the status and navigation bars and hides both. With the sticky
     * immersive flag, a swipe shows the bars briefly and they hide again by themselves.
     */
    private int getSystemUiVisibility() {
        int visibility = 0;
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        return visibility;
    }
    private void setSystemUI(){
        getWindow().getDecorView().setSystemUiVisibility(getSystemUiVisibility());
    }
}
