/*
 * Every message goes to Android's debug log under one fixed tag, so all of them can be filtered
 * together.
 */
package rootcheck;

import android.util.Log;

/**
 * Debug log of the root checks.
 */
public final class DebugLog {
    private static final String TAG = "rootcheck";

    private DebugLog() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
