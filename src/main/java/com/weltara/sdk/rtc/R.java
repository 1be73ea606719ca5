package com.weltara.sdk.rtc;

public final class R {
    private R() { }
}
