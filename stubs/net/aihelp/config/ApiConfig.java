/*
 * Stand-in for the AIHelp SDK's support-window configuration (an AAR the build cannot use): the
 * entrance and the welcome message.
 */
package net.aihelp.config;

public final class ApiConfig {
    private final String entranceId;
    private final String welcomeMessage;

    private ApiConfig(Builder b) {
        entranceId = b.entranceId;
        welcomeMessage = b.welcomeMessage;
    }

    public String getEntranceId() {
        return entranceId;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public static final class Builder {
        private String entranceId = "";
        private String welcomeMessage = "";

        public Builder setEntranceId(String id) {
            entranceId = id;
            return this;
        }

        public Builder setWelcomeMessage(String message) {
            welcomeMessage = message;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
