package com.google.firebase.crashlytics;

import android.util.Log;

/*
 * Plain stand-in for Spot: Firebase Crashlytics needs a Firebase project these machines lack.
 * The calls the app makes are only logged.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.d(TAG, "crashlytics collection enabled: " + enabled);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded exception", throwable);
    }
}
