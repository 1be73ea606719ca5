/*
 * Stand-in for the TikTok Open SDK's authorisation (no registry here serves the SDK; TikTok's login
 * is not rebuilt and no server is reached). authorize hands the request to the TikTok app of the
 * run (see TikTokAppCheckUtil) and is refused (false) without it; the app answers as Android
 * delivers it, with a VIEW intent on the request's redirect URI carrying code, state and scopes,
 * or error_code and error_msg; a new authorisation code each time. getAuthResponseFromIntent
 * reads such an intent, null for any other.
 */
package com.tiktok.open.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

import java.util.UUID;

public class AuthApi {
    public enum AuthMethod {
        TikTokApp, ChromeTab
    }

    private final Activity activity;

    public AuthApi(Activity activity) {
        this.activity = activity;
    }

    public boolean authorize(AuthRequest request, AuthMethod authMethod) {
        String answer = TikTokAppCheckUtil.appAnswer();
        if (authMethod != AuthMethod.TikTokApp || answer.isEmpty()) {
            return false;
        }
        Uri.Builder redirect = Uri.parse(request.redirectUri).buildUpon().appendQueryParameter("state", request.state);
        if (answer.equals("cancel")) {
            redirect.appendQueryParameter("error_code", "-2").appendQueryParameter("error_msg", "User cancelled the authorization");
        } else if (answer.startsWith("error:")) {
            String[] error = answer.split(":", 3);
            redirect.appendQueryParameter("error_code", error[1]).appendQueryParameter("error_msg", error.length > 2 ? error[2] : "");
        } else {
            redirect.appendQueryParameter("code", UUID.randomUUID().toString().replace("-", ""))
                    .appendQueryParameter("scopes", request.scope);
        }
        Intent back = new Intent(Intent.ACTION_VIEW, redirect.build()).setPackage(activity.getPackageName());
        new Handler(Looper.getMainLooper()).post(() -> activity.startActivity(back));
        return true;
    }

    public AuthResponse getAuthResponseFromIntent(Intent intent, String redirectUrl) {
        Uri data = intent.getData();
        if (data == null || !data.toString().startsWith(redirectUrl)) {
            return null;
        }
        String errorCode = data.getQueryParameter("error_code");
        return new AuthResponse(data.getQueryParameter("code"), data.getQueryParameter("state"),
                errorCode != null ? Integer.parseInt(errorCode) : 0, data.getQueryParameter("error_msg"));
    }
}
