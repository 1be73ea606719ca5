package com.bytedance.gmvideoplayer.core.common;

public final class R 
{
    private R() {}
}
