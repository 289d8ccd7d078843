// Stand-in for the Singular attribution SDK, which no registry here serves and whose service
// can't be reached: a plain replacement with only the members the app calls. init answers usable
// for a context and a config with a key and a secret; it keeps the tracking and data-sharing state
// and writes each event and revenue to the log instead of sending them.
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

public class Singular {
    static final String TAG = "Singular";
    private static boolean initialized;
    private static boolean trackingOptedIn;
    private static boolean trackingStopped;
    private static boolean dataSharingLimited;

    public static boolean init(Context context, SingularConfig config) {
        initialized = context != null
                && config.apiKey != null && !config.apiKey.isEmpty()
                && config.secret != null && !config.secret.isEmpty();
        Log.i(TAG, "init: " + initialized + ", logging: " + config.loggingEnabled + " at level " + config.logLevel);
        return initialized;
    }

    public static void event(String name) {
        if (initialized && !trackingStopped)
            Log.i(TAG, "event " + name);
    }

    public static void revenue(String currency, double amount, Object purchase) {
        if (initialized && !trackingStopped)
            Log.i(TAG, "revenue " + amount + " " + currency + " for " + purchase);
    }

    public static void trackingOptIn() {
        trackingOptedIn = true;
        Log.i(TAG, "tracking opted in");
    }

    public static void resumeAllTracking() {
        trackingStopped = false;
        Log.i(TAG, "tracking resumed, opted in: " + trackingOptedIn);
    }

    public static void stopAllTracking() {
        trackingStopped = true;
        Log.i(TAG, "tracking stopped");
    }

    public static void limitDataSharing(boolean limit) {
        dataSharingLimited = limit;
        Log.i(TAG, "data sharing limited: " + dataSharingLimited);
    }
}
