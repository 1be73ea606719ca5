/*
 * Contract for dispatching a cloud command, reporting a boolean outcome.
 */
package com.monitor.cloudmessage.obversable;

import com.monitor.cloudmessage.entity.CloudCommand;

public interface CloudMessageDispatcher {
    boolean dispatchCloudMessage(CloudCommand cloudCommand);
}
