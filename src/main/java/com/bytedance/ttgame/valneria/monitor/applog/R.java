package com.bytedance.ttgame.valneria.monitor.applog;

public final class R {
    private R() {
    }
}
