/*
 * Stand-in for androidx.credentials' NoCredentialException (an AAR the build cannot use).
 */
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) {
        super(message);
    }
}
