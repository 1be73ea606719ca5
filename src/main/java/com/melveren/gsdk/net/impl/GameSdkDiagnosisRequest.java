package com.melveren.gsdk.net.impl;

import java.util.List;

/**
 * Network diagnosis request built through GameSdkContext. start begins the work, cancel stops it,
 * and the result arrives through Callback as a String.
 */
public abstract class GameSdkDiagnosisRequest {

    public abstract void start();

    public abstract void cancel();

    /**
     * Command and extra are free-form strings and are passed through unchanged.
     */
    public abstract void doExtraCommand(String cmd, String extra);


    public interface Callback {
        /**
         * Invoked when all the network diagnosis request is complete, with one of the
         * diagnosis final result.
         */
        void onNetDiagnosisRequestComplete(GameSdkDiagnosisRequest gameSdkDiagnosisRequest, String result);
    }

    /**
     * Setters return the builder so calls chain. build() creates the request from whatever values
     * are set at that moment.
     */
    public abstract static class Builder {

        /**
         * Sets target domain or ip.
         *
         * @return the builder to facilitate chaining.
         */
        public abstract Builder setTargets(List<String> targets);

        /**
         * Sets detect type.
         *
         * @return the builder to facilitate chaining.
         */
        public abstract Builder setNetDetectType(int type);

        /**
         * Sets request type.
         *
         * @return the builder to facilitate chaining.
         */
        public abstract Builder setRequestType(int requestType);

        /**
         * Sets multi net action.
         *
         * @return the builder to facilitate chaining.
         */
        public abstract Builder setMultiNetAction(int action);

        /**
         * Sets timeout[ms].
         *
         * @return the builder to facilitate chaining.
         */
        public abstract Builder setTimeout(int timeoutMillis);

        /**
         * Creates an {@link GameSdkDiagnosisRequest} using the configuration stored in the Builder.
         */
        public abstract GameSdkDiagnosisRequest build();
    }
}
