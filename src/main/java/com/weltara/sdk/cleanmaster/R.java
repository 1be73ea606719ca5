package com.weltara.sdk.cleanmaster;

public final class R {
    private R() {
    }
}
