/*
 * Tests EntryPoint's account kit. ShowAccountKit opens a KitWebDialog, or a KitSurfaceDialog when
 * multi-process is on. Once the page finishes loading, it is given the player's parameters through
 * a LoadPage call. The page's UnityNative object turns results and errors into Unity messages and
 * closes the dialog. Many steps are posted to the main looper, so the tests idle it before
 * checking dialog state. Remote tests route bindService to a chosen binder and then step past the
 * client's watchdog.
 */
package com.lanrevo.Accountkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotix.unityplugin.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The account kit page in this process: a full-screen KitWebDialog loads the page, hands it the
 * player's parameters once it has loaded, and the page's JavaScript object UnityNative sends its
 * results to Unity and closes it. With multi-process on, KitRemoteWebViewService hosts the page and
 * a KitSurfaceDialog shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryPointTest {
    /**
     * Loopback address; the page is never fetched, since WebView is shadowed.
     */
    private static final String URL = "http://127.0.0.1:9/kit/index.html";

    @Before
    public void setUp() {
        // Each test starts with a fresh activity as UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Closes any open kit and turns multi-process off, then idles so the posted close runs
        // before the activity reference is cleared.
        EntryPoint.CloseAccountKit();
        EntryPoint.SetWebViewMultiProcessEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void thePageGetsThePlayerAndItsResultGoesToUnityThenItCloses() {
        KitWebDialog dialog = show();
        WebView web = webView(dialog);
        ShadowWebView page = shadowOf(web);
        assertEquals(URL, page.getLastLoadedUrl());

        // Calling onPageFinished by hand makes the dialog load its javascript: LoadPage call.
        page.getWebViewClient().onPageFinished(web, URL);
        // The arguments are the parameters, language, and the player and device values passed to
        // ShowAccountKit. A trailing ",true" appears only when CheckQEmuDriverFile returns true,
        // so the expectation follows that check.
        assertEquals("javascript:LoadPage(\"p=1\",\"en\",\"42\",\"dev-7\"" + (KitWebDialog.CheckQEmuDriverFile() ? ",true" : "") + ");",
                page.getLastLoadedUrl());
        KitUnityJavaScriptNative js = (KitUnityJavaScriptNative) page.getJavascriptInterface("UnityNative");
        assertEquals("en", js.GetNativeLanguage());

        // The JSON's fields become query parameters in the order given, followed by a separate
        // OnClose message.
        String sent = UnityMessages.printed(() -> js.OnPageResult("login",
                "{\"pagename\":\"login\",\"resultcode\":\"0\",\"userid\":\"7\",\"usersession\":\"s1\",\"username\":\"Ann\",\"otherparameters\":\"x\"}"));
        assertEquals("UnitySendMessage Kit OnReceivedMessage UnityNative://OnPageResult?pagename=login&resultcode=0&userid=7&usersession=s1&username=Ann&otherparameters=x\n"
                + "UnitySendMessage Kit OnReceivedMessage UnityNative://OnClose\n", sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aResultThatIsNotAnObjectGoesToUnityAsAnError() {
        KitUnityJavaScriptNative js = (KitUnityJavaScriptNative) shadowOf(webView(show())).getJavascriptInterface("UnityNative");

        // A JSON string instead of an object sends the ClassCastException's name to Unity as
        // OnReceivedError.
        assertTrue(UnityMessages.printed(() -> js.OnPageResult("login", "\"done\"")).startsWith("UnitySendMessage Kit OnReceivedError java.lang.ClassCastException"));
    }

    @Test
    public void aPageThatFailsToLoadTellsUnityAndCloses() {
        KitWebDialog dialog = show();
        WebView web = webView(dialog);

        // A load error sends its description as OnReceivedError, then OnClose.
        String sent = UnityMessages.printed(() -> shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_CONNECTION_REFUSED", URL));

        assertEquals("UnitySendMessage Kit OnReceivedError net::ERR_CONNECTION_REFUSED\nUnitySendMessage Kit OnReceivedMessage UnityNative://OnClose\n", sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aSecondShowReplacesThePageAndCloseDismissesIt() {
        KitWebDialog first = show();
        // The second show builds a new dialog and dismisses the first.
        KitWebDialog second = show();
        assertNotSame(first, second);
        assertFalse(first.isShowing());

        EntryPoint.CloseAccountKit();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
    }

    @Test
    public void aRemotePageAttachesToTheDialogAndItsResultGoesToUnityThenItCloses() throws Exception {
        // Creates the real service and serves its binder to bindService, so the remote page can
        // attach.
        KitRemoteWebViewService service = Robolectric.buildService(KitRemoteWebViewService.class).create().get();
        bindable(service.onBind(null));
        Dialog dialog = showRemote();
        // Attached: past the client's 5 s watchdog, no fallback to the page in this process.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(dialog.isShowing());

        // Reads the service's private "session" and the session's "bridge" to reach the page's
        // UnityNative object.
        KitUnityJavaScriptNative page = (KitUnityJavaScriptNative) field(field(service, "session"), "bridge");
        String sent = UnityMessages.printed(() -> {
            page.OnPageResult("login", "{\"pagename\":\"login\",\"resultcode\":\"0\",\"userid\":\"7\",\"usersession\":\"s1\",\"username\":\"Ann\"}");
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertEquals("UnitySendMessage Kit OnReceivedMessage UnityNative://OnPageResult?pagename=login&resultcode=0&userid=7&usersession=s1&username=Ann\n"
                + "UnitySendMessage Kit OnReceivedMessage UnityNative://OnClose\n", sent);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRemotePageThatNeverAttachesFallsBackToThePageInThisProcess() {
        // A service that never answers OPEN.
        bindable(new Binder());
        showRemote();

        // Steps past the 5 s watchdog; with no answer from the binder, the client falls back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof KitWebDialog);
        assertTrue(dialog.isShowing());
    }

    /**
     * Makes bindService for KitRemoteWebViewService's component return the given binder.
     */
    private static void bindable(IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KitRemoteWebViewService.class), binder);
    }

    /**
     * Turns multi-process on before showing, and checks that a KitSurfaceDialog came up.
     */
    private static Dialog showRemote() {
        EntryPoint.SetWebViewMultiProcessEnabled(true);
        EntryPoint.ShowAccountKit("Kit", URL, "p=1", "en", "42", "dev-7");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof KitSurfaceDialog);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so the field must be declared there
     * and not inherited.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Shows the kit in this process and returns its dialog once it is showing.
     */
    private static KitWebDialog show() {
        EntryPoint.ShowAccountKit("Kit", URL, "p=1", "en", "42", "dev-7");
        shadowOf(Looper.getMainLooper()).idle();
        KitWebDialog dialog = (KitWebDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static WebView webView(Dialog dialog) {
        return find(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search of the view tree for the first WebView; null if there is none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
