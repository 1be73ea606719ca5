/*
 * Stand-in for the VK SDK's method call (an AAR no registry here serves): an API method, its
 * arguments and the API version.
 */
package com.vk.api.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public final class VKMethodCall {
    final String method;
    final Map<String, String> args;
    final String version;

    private VKMethodCall(Builder b) {
        method = b.method;
        args = b.args;
        version = b.version;
    }

    public static final class Builder {
        private String method;
        private final Map<String, String> args = new LinkedHashMap<>();
        private String version;

        public Builder method(String name) {
            method = name;
            return this;
        }

        public Builder args(String key, String value) {
            args.put(key, value);
            return this;
        }

        public Builder version(String v) {
            version = v;
            return this;
        }

        public VKMethodCall build() {
            if (method == null || version == null) {
                throw new IllegalStateException("method and version are required");
            }
            return new VKMethodCall(this);
        }
    }
}
