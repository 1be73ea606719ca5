/*
 * Stand-in for the crash SDK's monitor of the host app, made by Npth.init; see monitor.a.
 */
package com.bytedance.crash.monitor;

import android.content.Context;

import com.bytedance.crash.ICommonParams;

public class f extends a {
    public f(Context context, ICommonParams params) {
        super(context, params);
    }
}
