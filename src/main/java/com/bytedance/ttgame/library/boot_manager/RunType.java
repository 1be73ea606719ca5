package com.bytedance.ttgame.library.boot_manager;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Where a boot task runs: 0 the main thread, 1 the serial executor, 3 the idle executor. */
@IntDef({0, 1, 3})
@Retention(RetentionPolicy.SOURCE)
public @interface RunType {
}
