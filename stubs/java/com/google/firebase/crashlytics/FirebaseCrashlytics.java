// Stand-in for Firebase Crashlytics, which no registry here serves: a small working replacement
// with only the members the app calls. It keeps the custom keys and the user, and writes each key,
// the user and each recorded exception, with its keys, to the log instead of uploading them.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Map<String, String> keys = new LinkedHashMap<>();
    private String userId = "";

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, boolean value) {
        setCustomKey(key, String.valueOf(value));
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
        Log.i(TAG, "key " + key + " = " + value);
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user " + id);
    }

    public synchronized void recordException(Throwable throwable, CustomKeysAndValues keysAndValues) {
        Map<String, String> reportKeys = new LinkedHashMap<>(keys);
        reportKeys.putAll(keysAndValues.keysAndValues);
        Log.e(TAG, "non-fatal for user " + userId + " with keys " + reportKeys, throwable);
    }
}
