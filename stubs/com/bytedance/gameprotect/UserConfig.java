/*
 * Stand-in for the anti-cheat SDK (com.bytedance.gameprotect, a vendor SDK that no registry
 * serves): its settings for GameProtect.init.
 */
package com.bytedance.gameprotect;

import android.content.Context;

/**
 * A chained Builder collects the settings, and build copies them into final fields; a region,
 * sandbox flag or native type that is never set stays 0, false or the empty string.
 */
public class UserConfig {
    final Context context;
    final String appId;
    final int region;
    final boolean sandbox;
    final String nativeType;

    private UserConfig(Builder builder) {
        context = builder.context;
        appId = builder.appId;
        region = builder.region;
        sandbox = builder.sandbox;
        nativeType = builder.nativeType;
    }

    public static class Builder {
        private final Context context;
        private final String appId;
        private int region;
        private boolean sandbox;
        private String nativeType = "";

        public Builder(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        public Builder setRegion(int region) {
            this.region = region;
            return this;
        }

        public Builder setSandbox(boolean sandbox) {
            this.sandbox = sandbox;
            return this;
        }

        public Builder setgpNativeType(String type) {
            nativeType = type;
            return this;
        }

        public UserConfig build() {
            return new UserConfig(this);
        }
    }
}
