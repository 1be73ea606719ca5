/*
 * Stand-in for the TikTok Open SDK's share format (no registry here serves the SDK).
 */
package com.tiktok.open.sdk.share;

public enum Format {
    DEFAULT, GREEN_SCREEN
}
