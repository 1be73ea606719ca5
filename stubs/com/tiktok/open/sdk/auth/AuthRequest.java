/*
 * Stand-in for the TikTok Open SDK's authorisation request (no registry here serves the SDK).
 */
package com.tiktok.open.sdk.auth;

public final class AuthRequest {
    final String clientKey;
    final String scope;
    final String redirectUri;
    final String codeVerifier;
    final String state;
    final String language;

    public AuthRequest(String clientKey, String scope, String redirectUri, String codeVerifier, String state, String language) {
        this.clientKey = clientKey;
        this.scope = scope;
        this.redirectUri = redirectUri;
        this.codeVerifier = codeVerifier;
        this.state = state;
        this.language = language;
    }
}
