package com.privotix.sdk.elva;

public final class R {
    private R() {}

}
