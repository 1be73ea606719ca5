/*
 * Stand-in for androidx.credentials' GetCredentialCancellationException (an AAR the build cannot use).
 */
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) {
        super(message);
    }
}
