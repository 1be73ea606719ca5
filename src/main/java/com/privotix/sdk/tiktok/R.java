package com.privotix.sdk.tiktok;

public final class R {
    private R() {}
}
