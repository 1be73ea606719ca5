/*
 * Stand-in for androidx.credentials' callback (an AAR the build cannot use).
 */
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
