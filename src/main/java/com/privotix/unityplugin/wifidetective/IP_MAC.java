/*
 * One device found on the local network: its IPv4 address and the MAC address that the kernel's
 * neighbour table gives for it ("" when it gives none). Two entries are equal when their addresses
 * are; toString is the "ip|mac" text that the scan sends to Unity.
 */
package com.privotix.unityplugin.wifidetective;

public class IP_MAC {
    public String mIp;
    public String mMac;

    public IP_MAC(String ip, String mac) {
        mIp = ip;
        mMac = mac == null ? "" : mac;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IP_MAC && String.valueOf(mIp).equals(String.valueOf(((IP_MAC) o).mIp));
    }

    @Override
    public int hashCode() {
        return String.valueOf(mIp).hashCode();
    }

    @Override
    public String toString() {
        return mIp + "|" + mMac;
    }
}
