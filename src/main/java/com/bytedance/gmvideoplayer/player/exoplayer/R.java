package com.bytedance.gmvideoplayer.player.exoplayer;

public final class R 
{
    private R() {}
}
