/*
 * Stand-in for androidx.credentials' sign-out request (an AAR the build cannot use).
 */
package androidx.credentials;

public final class ClearCredentialStateRequest {
}
