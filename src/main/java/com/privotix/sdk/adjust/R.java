package com.privotix.sdk.adjust;

public final class R {
    private R() {}

}
