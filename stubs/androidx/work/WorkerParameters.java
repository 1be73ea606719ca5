/*
 * Stand-in for androidx.work's WorkerParameters (an AAR): what the WorkManager stand-in hands a
 * worker it creates, the name of its unique work.
 */
package androidx.work;

public final class WorkerParameters {
    final String uniqueName;

    WorkerParameters(String uniqueName) {
        this.uniqueName = uniqueName;
    }
}
