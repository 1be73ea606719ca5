/*
 * Stand-in for Google Play services' TaskCompletionSource (play-services-tasks): how a stand-in
 * SDK hands out a Task and completes it later with a result or an exception.
 */
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> mTask = new Task<>();

    public Task<TResult> getTask() {
        return mTask;
    }

    public void setResult(TResult result) {
        mTask.complete(result, null);
    }

    public void setException(Exception e) {
        mTask.complete(null, e);
    }
}
