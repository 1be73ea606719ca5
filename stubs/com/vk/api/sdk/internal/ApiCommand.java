/*
 * Stand-in for the VK SDK's API command (an AAR no registry here serves): a command runs its calls
 * on the manager it is executed with.
 */
package com.vk.api.sdk.internal;

import com.vk.api.sdk.VKApiManager;

public abstract class ApiCommand<T> {
    public final T execute(VKApiManager manager) throws Exception {
        return onExecute(manager);
    }

    protected abstract T onExecute(VKApiManager manager) throws Exception;
}
