/*
 * Shared base letting the callback interfaces that extend it return a ConsumerResult.
 */
package com.monitor.cloudmessage.callback;

import com.monitor.cloudmessage.entity.ConsumerResult;

public interface ConsumerResultProvider {
    ConsumerResult getConsumerResult();
}
