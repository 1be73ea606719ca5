package com.bytedance.ttgame.module.gamevideoplayer.impl.glue;

public final class R {
    private R() {
    }
}
