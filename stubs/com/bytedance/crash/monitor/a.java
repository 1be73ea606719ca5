/*
 * Stand-in for the crash SDK's monitor of an app: its context and common parameters; see
 * com.bytedance.crash.Npth.
 */
package com.bytedance.crash.monitor;

import android.content.Context;

import com.bytedance.crash.ICommonParams;

public class a {
    private final Context context;
    private final ICommonParams params;

    a(Context context, ICommonParams params) {
        this.context = context;
        this.params = params;
    }

    public Context getContext() {
        return context;
    }

    public ICommonParams getParams() {
        return params;
    }
}
