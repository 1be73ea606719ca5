/*
 * Stand-in for androidx.credentials' CredentialManager (an AAR the build cannot use) with the
 * Google account provider of Play services behind it (a sign-in service, not rebuilt; no server is
 * reached). A request is answered from the phone's Google account of the run
 * (gms/common/GoogleAccount): a Sign in with Google option gets that account's ID token credential
 * for the option's client id; "cancel" is the player closing the sheet; no account, no credential.
 * Results reach the callback on the given executor.
 */
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.common.GoogleAccount;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public final class CredentialManager {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public CredentialManager create(Context context) {
            return new CredentialManager();
        }
    }

    private CredentialManager() {
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                                   CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String email = GoogleAccount.email();
        executor.execute(() -> {
            if (email.equals("cancel")) {
                callback.onError(new GetCredentialCancellationException("activity is cancelled by the user."));
                return;
            }
            for (CredentialOption option : request.getCredentialOptions()) {
                if (option instanceof GetSignInWithGoogleOption && !email.isEmpty()) {
                    String clientId = ((GetSignInWithGoogleOption) option).getServerClientId();
                    callback.onResult(new GetCredentialResponse(GoogleIdTokenCredential.issue(email, GoogleAccount.name(), clientId)));
                    return;
                }
            }
            callback.onError(new NoCredentialException("No credentials available"));
        });
    }

    /** Signing out forgets nothing the phone keeps: the account stays, and the next request is answered again. */
    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor,
                                          CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
