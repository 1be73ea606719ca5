/*
 * Stand-in for the TikTok Open SDK's media types (no registry here serves the SDK).
 */
package com.tiktok.open.sdk.share;

public enum MediaType {
    IMAGE, VIDEO
}
