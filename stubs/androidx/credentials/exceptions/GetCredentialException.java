/*
 * Stand-in for androidx.credentials' GetCredentialException (an AAR the build cannot use).
 */
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    protected GetCredentialException(String message) {
        super(message);
    }
}
