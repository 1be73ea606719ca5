package com.bytedance.ttgame.module.gamevideoplayer.impl.indie;

public final class R {
    private R() {
    }
}
