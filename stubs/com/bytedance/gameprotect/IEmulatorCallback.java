/*
 * Stand-in for the anti-cheat SDK (com.bytedance.gameprotect, a vendor SDK that no registry
 * serves): the answer to GameProtect.isEmulator.
 */
package com.bytedance.gameprotect;

public interface IEmulatorCallback {
    void OnSuccess(boolean isEmulator, String brand);

    void OnFailure(String msg);
}
