package com.bytedance.ttgame.module.gamevideoplayer.api.unityplayer;

public final class R {
    private R() {
    }
}
