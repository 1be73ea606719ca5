/*
 * Stand-in for Google Play services' Task (play-services-tasks, an AAR that the build cannot use):
 * the result of an asynchronous call. A stand-in SDK completes it through TaskCompletionSource;
 * listeners run on the main looper, as the real tasks call them, once the task is complete.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome is set once through complete; earlier listeners wait in mPending, and every listener
 * is posted to the main looper.
 */
public class Task<TResult> {
    private final List<Runnable> mPending = new ArrayList<>();
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;

    Task() {
    }

    synchronized void complete(TResult result, Exception exception) {
        if (mComplete) {
            throw new IllegalStateException("Task is already complete");
        }
        mComplete = true;
        mResult = result;
        mException = exception;
        for (Runnable r : mPending) {
            post(r);
        }
        mPending.clear();
    }

    public synchronized boolean isComplete() {
        return mComplete;
    }

    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    /**
     * Always false in this stub, whereas Play services tasks can be canceled.
     */
    public synchronized boolean isCanceled() {
        return false;
    }

    public synchronized TResult getResult() {
        if (!mComplete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (mException != null) {
            throw new RuntimeExecutionException(mException);
        }
        return mResult;
    }

    public synchronized Exception getException() {
        return mException;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    /**
     * The activity is ignored here, unlike Play services, which removes such a listener when the
     * activity stops.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> {
            if (isSuccessful()) {
                listener.onSuccess(mResult);
            }
        });
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return whenComplete(() -> {
            if (mException != null) {
                listener.onFailure(mException);
            }
        });
    }

    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }

    private synchronized Task<TResult> whenComplete(Runnable r) {
        if (mComplete) {
            post(r);
        } else {
            mPending.add(r);
        }
        return this;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
