/*
 * Handler for patch messages, given as name and parameter string, that also supplies a result.
 */
package com.monitor.cloudmessage.callback;

public interface PatchCallback extends ConsumerResultProvider {
    void handlePatchMessage(String patchName, String patchParams);
}
