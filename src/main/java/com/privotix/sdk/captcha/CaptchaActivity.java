/*
 * Shows a captcha in its own screen, using display options read from the launching Intent and
 * handed to the CaptchaHelper singleton. The helper's captcha is torn down when this screen is
 * destroyed. On every resume the window is switched to immersive fullscreen.
 */
package com.privotix.sdk.captcha;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

public class CaptchaActivity extends Activity {
    public static String TAG = CaptchaActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_captcha);
        Intent intent = getIntent();
        // A missing captchaId extra yields null. Each boolean option that is absent falls back to
        // false, which is the case when openCaptcha skips a map value that is not a Boolean.
        String captchaId = intent.getStringExtra("captchaId");
        boolean hideCloseButton = intent.getBooleanExtra("hideCloseButton", false);
        boolean touchOutsideDisappear = intent.getBooleanExtra("touchOutsideDisappear", false);
        boolean keyCodeBackEnable = intent.getBooleanExtra("keyCodeBackEnable", false);
        boolean ipv6 = intent.getBooleanExtra("ipv6", false);
        CaptchaHelper.getInstance().showCaptcha(this, captchaId, hideCloseButton, touchOutsideDisappear, keyCodeBackEnable, ipv6);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper's captcha, so closing this screen also ends the captcha it created
        // in onCreate.
        CaptchaHelper.getInstance().destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        dismissSystemBar(true);
    }

    /**
     * Does nothing below API 19. With anim true it first resets visibility to visible and then
     * applies the immersive flags. With anim false it returns early if those flags are already in
     * place.
     */
    private void dismissSystemBar(boolean anim) {
        if (getSDKVersionNumber() < 19) {
            return;
        }
        if (anim) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int i = getSystemUiVisibility();
        if (i == uiOptions && !anim) {
            return;
        }
        getWindow().getDecorView().setSystemUiVisibility(getSystemUiVisibility());
    }

    private int getSDKVersionNumber() {
        int sdkVersion;
        try {
            sdkVersion = Build.VERSION.SDK_INT;
        } catch (NumberFormatException e) {
            sdkVersion = 0;
        }
        return sdkVersion;
    }

    /**
     * Lays content out under both system bars and hides them. Sticky immersive mode means a swipe
     * shows the bars only briefly.
     */
    private int getSystemUiVisibility() {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }
}
