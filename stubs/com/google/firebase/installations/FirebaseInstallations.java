/*
 * Stand-in for Firebase's FirebaseInstallations (firebase-installations, an AAR that the build
 * cannot use): the installation id is registered with Google's servers on a device; here the app
 * instance gets a random id of its own, the same for the life of the process.
 */
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();
    private final String mId = UUID.randomUUID().toString();

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public Task<String> getId() {
        return Tasks.forResult(mId);
    }
}
