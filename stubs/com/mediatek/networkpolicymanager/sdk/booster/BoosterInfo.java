/*
 * Stand-in for MediaTek's booster settings (com.mediatek.networkpolicymanager.sdk, not served by
 * any registry): the booster group they are for.
 */
package com.mediatek.networkpolicymanager.sdk.booster;

public class BoosterInfo {
    public int group;

    public BoosterInfo(int group) {
        this.group = group;
    }
}
