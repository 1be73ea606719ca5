/*
 * Contract for being told that a cloud command object was received.
 */
package com.monitor.cloudmessage.callback;

import com.monitor.cloudmessage.entity.CloudCommand;

public interface CommandCallback {
    void notifyCommandReceived(CloudCommand cloudCommand);
}
