package com.weltara.sdk.danmaku;

public final class R {
    private R() {
    }
}
