package com.bytedance.ttgame.valneria.temperature;

public final class R {
    private R() {
    }
}
