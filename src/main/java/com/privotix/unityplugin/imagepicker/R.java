package com.privotix.unityplugin.imagepicker;

public final class R {
    private R() {}
}
