/*
 * Stand-in for the ByteBench device-benchmark SDK (com.evnoza, a vendor SDK that no registry
 * serves): the app and device that the benchmark runs for, and the server's base url.
 */
package com.evnoza;

import android.content.Context;

/**
 * Keeps the SDK's start-up settings in a Builder: strings default to empty, aid and log level to
 * zero, and context to null. The built configuration reads straight through to that builder, so
 * setters called after build still change its getters.
 */
public class ByteBenchConfiguration {
    private final Builder b;

    private ByteBenchConfiguration(Builder builder) {
        b = builder;
    }

    public int getAid() {
        return b.aid;
    }

    public String getAppName() {
        return b.appName;
    }

    public String getAppVersion() {
        return b.appVersion;
    }

    public String getDeviceModel() {
        return b.deviceModel;
    }

    public Context getContext() {
        return b.context;
    }

    public String getWorkspace() {
        return b.workspace;
    }

    public String getBaseUrl() {
        return b.baseUrl;
    }

    public String getDid() {
        return b.did;
    }

    public String getUid() {
        return b.uid;
    }

    public byte getLogLevel() {
        return b.logLevel;
    }

    public static class Builder {
        private int aid;
        private String appName = "";
        private String appVersion = "";
        private String deviceModel = "";
        private Context context;
        private String workspace = "";
        private String baseUrl = "";
        private String did = "";
        private String uid = "";
        private byte logLevel;

        public Builder setAid(int value) {
            aid = value;
            return this;
        }

        public Builder setAppName(String value) {
            appName = value;
            return this;
        }

        public Builder setAppVersion(String value) {
            appVersion = value;
            return this;
        }

        public Builder setDeviceModel(String value) {
            deviceModel = value;
            return this;
        }

        public Builder setContext(Context value) {
            context = value;
            return this;
        }

        public Builder setWorkspace(String value) {
            workspace = value;
            return this;
        }

        public Builder setBaseUrl(String value) {
            baseUrl = value;
            return this;
        }

        public Builder setDid(String value) {
            did = value;
            return this;
        }

        public Builder setUid(String value) {
            uid = value;
            return this;
        }

        public Builder setLogLevel(byte value) {
            logLevel = value;
            return this;
        }

        public ByteBenchConfiguration build() {
            return new ByteBenchConfiguration(this);
        }
    }
}
