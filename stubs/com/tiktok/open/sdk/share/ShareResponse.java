/*
 * Stand-in for the TikTok Open SDK's share response (no registry here serves the SDK).
 */
package com.tiktok.open.sdk.share;

public final class ShareResponse {
    private final String state;
    private final int errorCode;
    private final int subErrorCode;
    private final String errorMsg;

    ShareResponse(String state, int errorCode, int subErrorCode, String errorMsg) {
        this.state = state;
        this.errorCode = errorCode;
        this.subErrorCode = subErrorCode;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }

    public String getState() {
        return state;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSubErrorCode() {
        return subErrorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
