/*
 * Stand-in for the ByteBench device-benchmark SDK (com.evnoza, a vendor SDK that no registry
 * serves): the access key and the secret key that sign the SDK's requests.
 */
package com.evnoza.settings;

public class StrategySettings {
    public final String accessKey;
    public final String secretKey;

    private StrategySettings(Builder builder) {
        accessKey = builder.accessKey;
        secretKey = builder.secretKey;
    }

    public static class Builder {
        private String accessKey = "";
        private String secretKey = "";

        public Builder setAccessKey(String key) {
            accessKey = key;
            return this;
        }

        public Builder setSecretKey(String key) {
            secretKey = key;
            return this;
        }

        public StrategySettings build() {
            return new StrategySettings(this);
        }
    }
}
