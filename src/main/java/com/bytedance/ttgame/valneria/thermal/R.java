package com.bytedance.ttgame.valneria.thermal;

public final class R {
    private R() {
    }
}
