/*
 * Callback for A/B test updates, each passed as a key and an untyped value.
 */
package com.monitor.cloudmessage.callback;

public interface ABTestCallback extends ConsumerResultProvider {
    boolean isUpdateABTestInfoInSP();

    void notifyABTestModelUpdate(String key, Object value);

    void notifyABTestSPUpdate(String key, Object value);
}
