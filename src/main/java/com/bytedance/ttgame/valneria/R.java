package com.bytedance.ttgame.valneria;

public final class R {
    private R() {
    }
}
