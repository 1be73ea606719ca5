package com.weltara.sdk.tiktok;

public final class R {

    private R() {
    }
}
