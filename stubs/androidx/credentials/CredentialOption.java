/*
 * Stand-in for androidx.credentials' credential option (an AAR the build cannot use): one kind of
 * credential a request accepts.
 */
package androidx.credentials;

public abstract class CredentialOption {
}
