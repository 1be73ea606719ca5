package com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer;

public final class R {
    private R() {
    }
}
