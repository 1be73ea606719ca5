/*
 * Stand-in for the AIHelp SDK's login configuration (an AAR the build cannot use).
 */
package net.aihelp.config;

public final class LoginConfig {
    final String userId;

    private LoginConfig(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public static final class Builder {
        private String userId;

        public Builder setUserId(String id) {
            userId = id;
            return this;
        }

        public LoginConfig build() {
            return new LoginConfig(userId);
        }
    }
}
