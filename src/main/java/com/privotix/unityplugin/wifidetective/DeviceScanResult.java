/*
 * Receives each device that a local network scan finds, on the scan's thread.
 */
package com.privotix.unityplugin.wifidetective;

public interface DeviceScanResult {
    void deviceScanResult(IP_MAC ipMac);
}
