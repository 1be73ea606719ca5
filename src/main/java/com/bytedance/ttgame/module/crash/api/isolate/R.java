package com.bytedance.ttgame.module.crash.api.isolate;

public final class R {
    private R() {}
}
