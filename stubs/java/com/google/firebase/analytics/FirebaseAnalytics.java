package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

/*
 * Plain stand-in for Spot: Firebase Analytics needs a Firebase project these machines lack.
 * The calls the app makes are only logged.
 */
public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.d(TAG, "analytics collection enabled: " + enabled);
    }

    public void setUserProperty(String name, String value) {
        Log.d(TAG, "user property " + name + " = " + value);
    }
}
