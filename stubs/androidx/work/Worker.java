/*
 * Stand-in for androidx.work's Worker (an AAR): a worker whose doWork runs on the WorkManager
 * stand-in's background thread.
 */
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public abstract Result doWork();

    @Override
    Result run() {
        return doWork();
    }
}
