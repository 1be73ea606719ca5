package com.welteren.vivoVapt;

public final class R {
    private R() {}
}
