package com.bytedance.ttgame.module.gamevideoplayer.api.osplayer;

public final class R {
    private R() {
    }
}
