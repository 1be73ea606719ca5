package com.lanrevo.noshelper;

public final class R {
    private R() {
    }
}
