package com.bytedance.ttgame.module.gamevideoplayer.api.exoplayer;

public final class R {
    private R() {
    }
}
