/*
 * setUp binds CaptchaService by hand so that the manager's bind call gets a real binder. Each test
 * then opens a captcha, uses showScreen to start CaptchaActivity from the intent the manager sent,
 * and reads the events the listener records in heard. The system property captcha.answer sets the
 * scripted outcome each test expects: pass, fail, or a coded error. Each test checks for an empty
 * list of bound connections to confirm that the session ended.
 */
package com.privotix.sdk.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaListener;
import com.privotix.unityplugin.UnityMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The captcha: the screen it opens, the bound service that carries its events back, and when the session ends. */
@RunWith(RobolectricTestRunner.class)
public class CaptchaManagerTest {
    private Application app;
    private Activity activity;
    /**
     * Events in arrival order as short text. validate is reduced to its length so the exact token
     * need not be known.
     */
    private final List<String> heard = new ArrayList<>();

    private final CaptchaListener listener = new CaptchaListener() {
        @Override
        public void onCaptchaShow() {
            heard.add("show");
        }

        @Override
        public void onValidate(String result, String validate, String message) {
            heard.add("validate " + result + " " + validate.length() + " " + message);
        }

        @Override
        public void onError(int code, String message) {
            heard.add("error " + code + " " + message);
        }

        @Override
        public void onClose(Captcha.CloseType closeType) {
            heard.add("close " + closeType);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The service is bound as Android binds it: created, and its binder handed to the connection.
        Intent bind = new Intent(activity, CaptchaService.class);
        // Robolectric hands this binder to a bindService call whose intent matches bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, CaptchaService.class),
                Robolectric.buildService(CaptchaService.class, bind).create().get().onBind(bind));
    }

    @After
    public void tearDown() {
        // Cleared so that one test's scripted answer does not leak into the next.
        System.clearProperty("captcha.answer");
    }

    /** Opens the screen that the manager started, as Android would, and lets its events run. */
    private Intent showScreen() {
        // The first idle lets the manager start the screen, and the second lets the screen's
        // events reach the listener.
        ShadowLooper.idleMainLooper();
        Intent screen = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(CaptchaActivity.class, screen).setup();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void aPassedCaptchaIsValidatedAndEndsTheSession() {
        System.setProperty("captcha.answer", "pass");
        HashMap<String, Object> data = new HashMap<>();
        data.put("captchaId", "cap-1");
        data.put("ipv6", true);
        // A string rather than a boolean, and the screen's intent ends up with no hideCloseButton
        // extra.
        data.put("isHideCloseButton", "yes");
        CaptchaManager.getInstance().openCaptcha(activity, data, listener);
        Intent screen = showScreen();
        assertEquals("cap-1 true false", screen.getStringExtra("captchaId") + " " + screen.getBooleanExtra("ipv6", false) + " " + screen.hasExtra("hideCloseButton"));
        // 32 is the length of the validate string, and the message is empty.
        assertEquals("[show, validate true 32 , close VERIFY_SUCCESS_CLOSE]", heard.toString());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aTipAfterAnErrorEndsTheSessionAndTheNativeSideHearsEachEvent() {
        System.setProperty("captcha.answer", "error:10003:network timeout");
        // Captures the native callbacks printed while the screen runs.
        String printed = UnityMessages.printed(() -> {
            CaptchaManager.getInstance().openCaptchaNative(activity, "cap-2", true, false);
            showScreen();
        });
        // The listener of an earlier openCaptcha still hears events in native mode.
        assertTrue(printed, printed.contains("captcha onCaptchaCaptchaShow\ncaptcha onCaptchaError 10003 network timeout\ncaptcha onCaptchaClose 2\n"));
        // An error followed by its close also leaves no service bound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // A captcha without an id is an error too; the player's own close after a failed try also ends it.
        System.setProperty("captcha.answer", "fail");
        // An empty map has no captchaId, so the listener hears error 501 and TIP_CLOSE, and no
        // show.
        CaptchaManager.getInstance().openCaptcha(activity, new HashMap<>(), listener);
        showScreen();
        // With null data the listener still hears show, a failed validate with an empty token, and
        // USER_CLOSE, as the list below records.
        CaptchaManager.getInstance().openCaptcha(activity, null, listener);
        showScreen();
        assertEquals("[error 501 captchaId is empty, close TIP_CLOSE, show, validate false 0 , close USER_CLOSE]", heard.toString());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
