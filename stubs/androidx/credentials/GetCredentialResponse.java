/*
 * Stand-in for androidx.credentials' response (an AAR the build cannot use): the credential.
 */
package androidx.credentials;

public final class GetCredentialResponse {
    private final Credential credential;

    public GetCredentialResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }

    @Override
    public String toString() {
        return "GetCredentialResponse{credential=" + credential.getType() + "}";
    }
}
