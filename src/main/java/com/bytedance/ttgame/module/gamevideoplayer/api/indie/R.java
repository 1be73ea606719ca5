package com.bytedance.ttgame.module.gamevideoplayer.api.indie;

public final class R {
    private R() {
    }
}
