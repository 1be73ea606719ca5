package com.bytedance.ttgame.library.boot_manager;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The moments BootManager.onTrigger is called with, one bit each; a task's triggerOn() may combine
 * them and runs once all have come: 1 SDK init, 2 device id got, 4 after the main activity,
 * 8 attachBaseContext, 16 device and install ids got, 32 after the modules' init.
 */
@IntDef(flag = true, value = {1, 2, 4, 8, 16, 32})
@Retention(RetentionPolicy.SOURCE)
public @interface TriggerType {
}
