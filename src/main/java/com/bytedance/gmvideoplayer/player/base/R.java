package com.bytedance.gmvideoplayer.player.base;

public final class R 
{
    private R() {}
}
