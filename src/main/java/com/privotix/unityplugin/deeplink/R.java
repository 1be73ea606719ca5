package com.privotix.unityplugin.deeplink;

public final class R {
    private R() { }
}
