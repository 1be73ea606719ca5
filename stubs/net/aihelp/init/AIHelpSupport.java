/*
 * Stand-in for the AIHelp customer-support SDK (an AAR the build cannot use; its support server
 * and chat are not rebuilt). initialize takes the app's domain and id and tells the INITIALIZATION
 * listener ({"isSuccess":true}); a login tells USER_LOGIN ({"code":1,...}, or -1 before
 * initialize); user information is kept and written to the log ("I/AIHelp: user ..."). show opens
 * the support window over the activity, a dialog with the entrance and the welcome message (or,
 * by showUrl, the page's address); a link in it that the player taps goes to the URL_CLICK
 * listener ({"url":...}) when one is registered, else to the browser. Events reach the listeners
 * on the main thread.
 */
package net.aihelp.init;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import net.aihelp.config.ApiConfig;
import net.aihelp.config.LoginConfig;
import net.aihelp.config.UserConfig;
import net.aihelp.config.enums.PublishCountryOrRegion;
import net.aihelp.event.AsyncEventListener;
import net.aihelp.event.EventType;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

public final class AIHelpSupport {
    private static final String TAG = "AIHelp";
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Map<EventType, AsyncEventListener> listeners = new EnumMap<>(EventType.class);
    private static Activity sActivity;
    private static String sLanguage = "en";
    private static AlertDialog sWindow;

    private AIHelpSupport() {
    }

    public static String getSDKVersion() {
        return "5.0.0";
    }

    public static void additionalSupportFor(PublishCountryOrRegion region) {
        Log.i(TAG, "additional support for " + region);
    }

    public static void initialize(Activity activity, String domain, String appId) {
        initialize(activity, domain, appId, "en");
    }

    public static void initialize(Activity activity, String domain, String appId, String language) {
        sActivity = activity;
        sLanguage = language;
        Log.i(TAG, "initialize " + domain + " " + appId + " " + language);
        tell(EventType.INITIALIZATION, "{\"isSuccess\":true}");
    }

    public static void registerAsyncEventListener(EventType type, AsyncEventListener listener) {
        listeners.put(type, listener);
    }

    public static void unregisterAsyncEventListener(EventType type) {
        listeners.remove(type);
    }

    public static void login(String userId) {
        login(new LoginConfig.Builder().setUserId(userId).build());
    }

    public static void login(LoginConfig config) {
        tell(EventType.USER_LOGIN, sActivity == null ? "{\"code\":-1,\"message\":\"AIHelp is not initialized\"}"
                : "{\"code\":1,\"message\":\"login " + config.getUserId() + "\"}");
    }

    public static void updateUserInfo(UserConfig config) {
        Log.i(TAG, "user " + config);
    }

    public static void updateSDKLanguage(String language) {
        sLanguage = language;
    }

    public static void show(ApiConfig config) {
        open("AIHelp " + config.getEntranceId() + " (" + sLanguage + ")", config.getWelcomeMessage());
    }

    public static void showUrl(String url) {
        open("AIHelp", url);
    }

    public static boolean isAIHelpShowing() {
        return sWindow != null && sWindow.isShowing();
    }

    public static void close() {
        if (isAIHelpShowing()) {
            sWindow.dismiss();
        }
    }

    public static void uninstall() {
        close();
        sActivity = null;
    }

    private static void open(String title, String text) {
        Activity activity = sActivity;
        if (activity == null) {
            return;
        }
        main.post(() -> {
            close();
            TextView body = new TextView(activity);
            SpannableString content = new SpannableString(text);
            Linkify.addLinks(content, Linkify.WEB_URLS);
            for (URLSpan link : content.getSpans(0, content.length(), URLSpan.class)) {
                String url = link.getURL();
                content.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (listeners.containsKey(EventType.URL_CLICK)) {
                            tell(EventType.URL_CLICK, "{\"url\":" + JSONObject.quote(url) + "}");
                        } else {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    }
                }, content.getSpanStart(link), content.getSpanEnd(link), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.removeSpan(link);
            }
            body.setText(content);
            body.setMovementMethod(LinkMovementMethod.getInstance());
            sWindow = new AlertDialog.Builder(activity).setTitle(title).setView(body).show();
        });
    }

    private static void tell(EventType type, String data) {
        main.post(() -> {
            AsyncEventListener listener = listeners.get(type);
            if (listener != null) {
                listener.onAsyncEventReceived(data, null);
            }
        });
    }
}
