package com.bytedance.ttgame.library.boot_manager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the boot tasks that must have finished before the annotated service method runs;
 * BootManager.waitTasks runs any that have not.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface BootTaskType {
    Class[] value();
}
