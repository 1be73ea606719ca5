package com.bytedance.ttgame.module.gamevideoplayer.api.glue;

public final class R {
    private R() {
    }
}
