package com.weltara.sdk.gsdk.gnasdk;

public final class R {
    private R() {
    }
}
