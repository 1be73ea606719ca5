/*
 * Stand-in for Firebase's FirebaseOptions (firebase-common, an AAR that the build cannot use): the
 * project settings an app is initialised with.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String projectId;
    private final String apiKey;
    private final String applicationId;
    private final String databaseUrl;
    private final String gcmSenderId;
    private final String storageBucket;

    private FirebaseOptions(Builder b) {
        projectId = b.projectId;
        apiKey = b.apiKey;
        applicationId = b.applicationId;
        databaseUrl = b.databaseUrl;
        gcmSenderId = b.gcmSenderId;
        storageBucket = b.storageBucket;
    }

    /**
     * Only the application id has a getter in this stub; Firebase's options also give back the API
     * key, project id, database URL, sender id and storage bucket.
     */
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String toString() {
        return "FirebaseOptions{projectId=" + projectId + ", applicationId=" + applicationId + ", apiKey=" + apiKey
                + ", databaseUrl=" + databaseUrl + ", gcmSenderId=" + gcmSenderId + ", storageBucket=" + storageBucket + "}";
    }

    public static final class Builder {
        private String projectId;
        private String apiKey;
        private String applicationId;
        private String databaseUrl;
        private String gcmSenderId;
        private String storageBucket;

        public Builder setProjectId(String value) {
            projectId = value;
            return this;
        }

        public Builder setApiKey(String value) {
            apiKey = value;
            return this;
        }

        public Builder setApplicationId(String value) {
            applicationId = value;
            return this;
        }

        public Builder setDatabaseUrl(String value) {
            databaseUrl = value;
            return this;
        }

        public Builder setGcmSenderId(String value) {
            gcmSenderId = value;
            return this;
        }

        public Builder setStorageBucket(String value) {
            storageBucket = value;
            return this;
        }

        /** As Firebase does, an app needs at least its application id and API key. */
        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty() || apiKey == null || apiKey.isEmpty()) {
                throw new IllegalStateException("ApplicationId and ApiKey must be set.");
            }
            return new FirebaseOptions(this);
        }
    }
}
