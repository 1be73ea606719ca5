/*
 * Stand-in for androidx.credentials' ClearCredentialException (an AAR the build cannot use).
 */
package androidx.credentials.exceptions;

public abstract class ClearCredentialException extends Exception {
    protected ClearCredentialException(String message) {
        super(message);
    }
}
