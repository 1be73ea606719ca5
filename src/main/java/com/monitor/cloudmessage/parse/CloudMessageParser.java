/*
 * parseCloudMessage returns null for every input string, so callers receive no command.
 */
package com.monitor.cloudmessage.parse;

import com.monitor.cloudmessage.entity.CloudCommand;

public class CloudMessageParser {
    public static CloudCommand parseCloudMessage(String message) {
        return null;
    }
}
