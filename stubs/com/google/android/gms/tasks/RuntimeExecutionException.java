/*
 * Stand-in for Google Play services' RuntimeExecutionException (play-services-tasks): getResult of
 * a failed task throws it, with the failure as its cause.
 */
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
