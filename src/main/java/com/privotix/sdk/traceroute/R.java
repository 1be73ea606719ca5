package com.privotix.sdk.traceroute;

public final class R {
    private R() {
    }
}
