/*
 * Stand-in for Firebase's FirebaseOptions: the push settings that the LorneNia server hands out,
 * kept as given. Google's push servers are not here, so nothing else reads them.
 */
package com.google.firebase;

public final class FirebaseOptions {
    final String projectId;
    final String applicationId;
    final String apiKey;
    final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        projectId = builder.projectId;
        applicationId = builder.applicationId;
        apiKey = builder.apiKey;
        gcmSenderId = builder.gcmSenderId;
    }

    public static final class Builder {
        private String projectId;
        private String applicationId;
        private String apiKey;
        private String gcmSenderId;

        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setApiKey(String value) { apiKey = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }

        public FirebaseOptions build() {
            if (applicationId == null || applicationId.trim().isEmpty()) throw new IllegalArgumentException("ApplicationId must be set.");
            return new FirebaseOptions(this);
        }
    }
}
