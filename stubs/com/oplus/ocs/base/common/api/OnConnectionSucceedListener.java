/*
 * Stand-in for the OPPO open-capability SDK's connection listener (com.oplus.ocs.base, not served
 * by any registry): told when a client has connected to the phone's service.
 */
package com.oplus.ocs.base.common.api;

public interface OnConnectionSucceedListener {
    void onConnectionSucceed();
}
