/*
 * Stand-in for the TikTok Open SDK's authorisation response (no registry here serves the SDK).
 */
package com.tiktok.open.sdk.auth;

public final class AuthResponse {
    private final String authCode;
    private final String state;
    private final int errorCode;
    private final String errorMsg;

    AuthResponse(String authCode, String state, int errorCode, String errorMsg) {
        this.authCode = authCode;
        this.state = state;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getState() {
        return state;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
