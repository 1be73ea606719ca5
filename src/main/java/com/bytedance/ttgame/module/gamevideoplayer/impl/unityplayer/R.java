package com.bytedance.ttgame.module.gamevideoplayer.impl.unityplayer;

public final class R {
    private R() {
    }
}
