/*
 * Returns AssistCore.getInstance for the given context as an AssistApi, or null when the context
 * is null.
 */
package com.bytedance.watson.assist.api;

import android.content.Context;

import com.bytedance.watson.assist.core.AssistCore;

public class AssistFactory {
    public static AssistApi create(Context context) {
        if (context == null) {
            return null;
        }

        return AssistCore.getInstance(context);
    }
}
