/*
 * Stand-in for the OPPO open-capability SDK's ConnectionResult (com.oplus.ocs.base, not served by
 * any registry): why a client could not connect to the phone's service.
 */
package com.oplus.ocs.base.common;

public class ConnectionResult {
    private final String mErrorMessage;

    public ConnectionResult(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
