/*
 * Holds the executors, downgrade switch, application context, SDK config and optional task monitor
 * that the boot manager reads when it dispatches tasks. The nested Builder collects these values.
 * Its build() checks that the five required ones are set before creating the object, and the
 * monitor can only be attached through the Builder because the public constructor has no parameter
 * for it.
 */
package com.bytedance.ttgame.library.boot_manager;

import android.content.Context;

import com.bytedance.ttgame.core.SdkConfig;

import java.util.concurrent.Executor;

public class BootConfig {

    private Executor mainExecutor;
    private Executor serialExecutor;
    private Executor idleExecutor;
    private boolean downgrade;
    private Context context;
    private SdkConfig sdkConfig;
    /**
     * Stays null unless the Builder was given a monitor, so callers of getTaskMonitor must handle
     * null.
     */
    private IBootTaskMonitor taskMonitor = null;

    /**
     * Does no null checks; only build() validates, and an object made directly here never gets a
     * task monitor.
     */
    public BootConfig(Executor mainExecutor, Executor serialExecutor,
                      Executor idleExecutor, boolean downgrade, Context context,
                      SdkConfig sdkConfig) {
        this.mainExecutor = mainExecutor;
        this.serialExecutor = serialExecutor;
        this.idleExecutor = idleExecutor;
        this.downgrade = downgrade;
        this.context = context;
        this.sdkConfig = sdkConfig;
    }

    public Executor getMainExecutor() {
        return mainExecutor;
    }

    public Executor getSerialExecutor() {
        return serialExecutor;
    }

    public Executor getIdleExecutor() {
        return idleExecutor;
    }

    public boolean isDowngrade() {
        return downgrade;
    }

    public IBootTaskMonitor getTaskMonitor() {
        return taskMonitor;
    }

    public Context getContext() {
        return context;
    }

    public SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    public static class Builder {

        private Executor mainExecutor = null;
        private Executor serialExecutor = null;
        private Executor idleExecutor = null;
        /**
         * Downgrade is optional and defaults to false; the required values start null so build()
         * can detect them.
         */
        private boolean downgrade = false;
        private Context context = null;
        private SdkConfig sdkConfig = null;
        private IBootTaskMonitor taskMonitor = null;

        public Builder mainExecutor(Executor executor) {
            mainExecutor = executor;
            return this;
        }

        public Builder serialExecutor(Executor executor) {
            serialExecutor = executor;
            return this;
        }

        public Builder idleExecutor(Executor executor) {
            idleExecutor = executor;
            return this;
        }

        public Builder downgrade(boolean downgrade) {
            this.downgrade = downgrade;
            return this;
        }

        public Builder context(Context context) {
            // Stores the application context rather than the one passed in; a null argument fails
            // here with a NullPointerException, before build() can report the missing context.
            this.context = context.getApplicationContext();
            return this;
        }

        public Builder sdkConfig(SdkConfig sdkConfig) {
            this.sdkConfig = sdkConfig;
            return this;
        }

        public Builder setTaskMonitorImpl(IBootTaskMonitor taskMonitor) {
            this.taskMonitor = taskMonitor;
            return this;
        }

        public BootConfig build() {
            // Checks run in field order and stop at the first failure; e.g. with neither executors
            // nor context set, only the mainExecutor message is thrown.
            if (mainExecutor == null) {
                throw new IllegalArgumentException("mainExecutor不能为空");
            }
            if (serialExecutor == null) {
                throw new IllegalArgumentException("serialExecutor不能为空");
            }
            if (idleExecutor == null) {
                throw new IllegalArgumentException("idleExecutor不能为空");
            }
            if (context == null) {
                throw new IllegalArgumentException("context不能为空");
            }
            if (sdkConfig == null) {
                throw new IllegalArgumentException("sdkConfig不能为空");
            }

            BootConfig config = new BootConfig(mainExecutor, serialExecutor, idleExecutor, downgrade, context, sdkConfig);
            // When no monitor was set the field keeps its default null.
            if (taskMonitor != null) {
                config.taskMonitor = taskMonitor;
            }
            return config;
        }
    }
}
