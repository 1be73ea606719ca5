package com.privotix.sdk.lbs;

public final class R {
    private R() {}
}
