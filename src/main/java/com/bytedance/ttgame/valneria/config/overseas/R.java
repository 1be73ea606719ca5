package com.bytedance.ttgame.valneria.config.overseas;

public final class R {
    private R() {
    }
}
