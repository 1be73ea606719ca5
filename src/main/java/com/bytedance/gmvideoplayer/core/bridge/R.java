package com.bytedance.gmvideoplayer.core.bridge;

public final class R 
{
    private R() {}
}
