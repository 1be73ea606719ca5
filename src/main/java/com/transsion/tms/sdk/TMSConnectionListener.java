/*
 * Receives connection outcomes from TMSManager: connected, disconnected, or bind failed.
 */
package com.transsion.tms.sdk;

public interface TMSConnectionListener {
    void onConnected();
    
    void onDisconnected();

    void onServerBindFail();
}
