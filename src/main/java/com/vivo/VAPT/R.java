package com.vivo.VAPT;

public final class R {
    private R() {
    }
}
