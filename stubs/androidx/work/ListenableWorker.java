/*
 * Stand-in for androidx.work's ListenableWorker (an AAR): the base of a worker that the WorkManager
 * stand-in constructs with its context and parameters, and the worker's Result.
 */
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context context;
    private final WorkerParameters params;

    public ListenableWorker(Context context, WorkerParameters workerParams) {
        this.context = context;
        this.params = workerParams;
    }

    public final Context getApplicationContext() {
        return context.getApplicationContext();
    }

    /** Runs the work on the calling thread and gives its result. */
    abstract Result run();

    public abstract static class Result {
        public static Result success() {
            return new Success();
        }

        static final class Success extends Result {
            @Override
            public String toString() {
                return "Success";
            }
        }
    }
}
