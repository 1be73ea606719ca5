package com.bytedance.gmvideoplayer.core.impl;

public final class R 
{
    private R() {}
}
