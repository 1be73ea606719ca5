/*
 * Stand-in for Firebase's FirebaseApp (firebase-common, an AAR that the build cannot use): the
 * apps initialised in this process, each with its options. The default app exists once it has
 * been initialised; the other Firebase stand-ins look it up.
 */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> sApps = new ArrayList<>();
    private final FirebaseOptions mOptions;

    private FirebaseApp(FirebaseOptions options) {
        mOptions = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(sApps);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (!sApps.isEmpty()) {
            throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
        }
        FirebaseApp app = new FirebaseApp(options);
        sApps.add(app);
        Log.i("FirebaseApp", "Device unlocked: initializing all Firebase APIs for app [DEFAULT] " + options);
        return app;
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }
}
