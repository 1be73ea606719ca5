package com.welteren.tms;

public final class R {
    private R() {}
}
