package com.bytedance.gmvideoplayer.core.impl_native;

public final class R 
{
    private R() {}
}
