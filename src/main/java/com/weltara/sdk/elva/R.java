package com.weltara.sdk.elva;

public final class R {
    private R() {
    }
}
