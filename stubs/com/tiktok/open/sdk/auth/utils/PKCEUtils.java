/*
 * Stand-in for the TikTok Open SDK's PKCE helper (no registry here serves the SDK): a code
 * verifier of 32 random bytes, base64url without padding (43 characters).
 */
package com.tiktok.open.sdk.auth.utils;

import android.util.Base64;

import java.security.SecureRandom;

public final class PKCEUtils {
    public static final PKCEUtils INSTANCE = new PKCEUtils();

    private PKCEUtils() {
    }

    public String generateCodeVerifier() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
