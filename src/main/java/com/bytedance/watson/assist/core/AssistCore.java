/*
 * Creates the single AssistCore lazily on the first getInstance call, using double-checked locking
 * on the class.
 */
package com.bytedance.watson.assist.core;

import android.content.Context;

import com.bytedance.watson.assist.api.AssistApi;

/**
 * The process's one assist service, kept with the application context.
 */
public class AssistCore implements AssistApi {
    /**
     * Volatile, so that a thread that skips the lock sees a fully built instance.
     */
    private static volatile AssistCore sInstance;

    private final Context mContext;

    private AssistCore(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static AssistCore getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AssistCore.class) {
                if (sInstance == null) {
                    sInstance = new AssistCore(context);
                }
            }
        }
        return sInstance;
    }
}
