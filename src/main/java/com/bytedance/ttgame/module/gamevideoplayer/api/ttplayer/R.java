package com.bytedance.ttgame.module.gamevideoplayer.api.ttplayer;

public final class R {
    private R() {
    }
}
