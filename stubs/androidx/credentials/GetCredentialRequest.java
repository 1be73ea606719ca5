/*
 * Stand-in for androidx.credentials' request (an AAR the build cannot use): the options it
 * accepts.
 */
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public final class GetCredentialRequest {
    private final List<CredentialOption> options;

    private GetCredentialRequest(List<CredentialOption> options) {
        this.options = options;
    }

    public List<CredentialOption> getCredentialOptions() {
        return options;
    }

    public static final class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            options.add(option);
            return this;
        }

        public GetCredentialRequest build() {
            // Builds even with no options, where androidx rejects an empty option list.
            return new GetCredentialRequest(options);
        }
    }
}
