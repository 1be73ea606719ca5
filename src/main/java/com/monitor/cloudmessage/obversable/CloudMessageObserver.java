/*
 * Contract for observing a cloud command, reporting a boolean outcome.
 */
package com.monitor.cloudmessage.obversable;

import com.monitor.cloudmessage.entity.CloudCommand;

public interface CloudMessageObserver {
    boolean obverseCloudMessage(CloudCommand cloudCommand);
}
