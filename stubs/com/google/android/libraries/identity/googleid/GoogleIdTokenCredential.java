/*
 * Stand-in for the googleid library's ID token credential (an AAR the build cannot use): the
 * account's email (id), display name and an ID token, a JWT whose claims name the account and the
 * client id it was issued for; it is not signed, as no Google server issues it here.
 */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;
import android.util.Base64;

import androidx.credentials.CustomCredential;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    private final Bundle data;

    private GoogleIdTokenCredential(Bundle data) {
        this.data = data;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        if (!data.containsKey("id_token")) {
            throw new IllegalArgumentException("not a Google ID token credential");
        }
        return new GoogleIdTokenCredential(data);
    }

    /** The credential the account's provider hands out for the client id. */
    public static CustomCredential issue(String email, String displayName, String clientId) {
        Bundle data = new Bundle();
        data.putString("id", email);
        data.putString("display_name", displayName);
        try {
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                    .put("email", email).put("name", displayName).put("iat", System.currentTimeMillis() / 1000);
            data.putString("id_token", part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new CustomCredential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public String getId() {
        return data.getString("id");
    }

    public String getDisplayName() {
        return data.getString("display_name");
    }

    public String getIdToken() {
        return data.getString("id_token");
    }
}
