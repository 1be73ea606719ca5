/*
 * Stand-in for the AIHelp SDK's user information (an AAR the build cannot use): what the support
 * staff see of the player.
 */
package net.aihelp.config;

import org.json.JSONObject;

public final class UserConfig {
    private final JSONObject fields;

    private UserConfig(JSONObject fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return fields.toString();
    }

    public static final class Builder {
        private final JSONObject fields = new JSONObject();

        private Builder put(String key, String value) {
            try {
                fields.put(key, value);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public Builder setUserName(String name) {
            return put("userName", name);
        }

        public Builder setServerId(String id) {
            return put("serverId", id);
        }

        public Builder setUserTags(String tags) {
            return put("userTags", tags);
        }

        public Builder setCustomData(String data) {
            return put("customData", data);
        }

        public Builder setAvatarUrl(String url) {
            return put("avatarUrl", url);
        }

        public UserConfig build() {
            return new UserConfig(fields);
        }
    }
}
