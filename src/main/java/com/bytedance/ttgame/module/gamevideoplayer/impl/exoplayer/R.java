package com.bytedance.ttgame.module.gamevideoplayer.impl.exoplayer;

public final class R {
    private R() {
    }
}
