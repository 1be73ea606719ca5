/*
 * Threads for the Wi-Fi P2P services' pools, each started at the given priority.
 */
package com.privotix.wifip2p;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class HighPriorityThreadFactory implements ThreadFactory {
    private final int priority;
    private final AtomicInteger count = new AtomicInteger();

    public HighPriorityThreadFactory(int priority) {
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "P2PTransfer-" + count.incrementAndGet());
        thread.setPriority(priority);
        return thread;
    }
}
