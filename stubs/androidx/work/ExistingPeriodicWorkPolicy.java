/*
 * Stand-in for androidx.work's ExistingPeriodicWorkPolicy (an AAR): KEEP leaves a unique periodic
 * work that is already enqueued as it is; REPLACE cancels it first.
 */
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    REPLACE,
    KEEP
}
