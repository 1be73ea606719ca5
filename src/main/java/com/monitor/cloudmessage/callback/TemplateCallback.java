/*
 * Handler that takes a JSON template message, returns a string, and supplies a ConsumerResult.
 */
package com.monitor.cloudmessage.callback;

import org.json.JSONObject;

public interface TemplateCallback extends ConsumerResultProvider {
    String handleTemplateMessage(JSONObject message);
}
