/*
 * Stand-in for the OPPO open-capability SDK's failure listener (com.oplus.ocs.base, not served by
 * any registry): told why a client could not connect to the phone's service.
 */
package com.oplus.ocs.base.common.api;

import com.oplus.ocs.base.common.ConnectionResult;

public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
}
