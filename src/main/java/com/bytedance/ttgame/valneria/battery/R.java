package com.bytedance.ttgame.valneria.battery;

public final class R {
    private R() {
    }
}
