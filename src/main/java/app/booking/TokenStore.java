/*
 * Keeps the notification token, the messaging token and the last-update date stamp in two private
 * SharedPreferences files. The getters return null when a value is absent.
 */
package app.booking;

import android.content.Context;
import android.content.SharedPreferences;

class TokenStore {
    private static final String PREFS_TOKEN_FILE = "2GABVxgMbq8UQvvS";
    private static final String KEY_FIREBASE_TOKEN = "ALn5a4aBcFJtpsNH";
    private static final String KEY_NOTIFICATION_TOKEN = "S4ZcuyI3w7wnub14t";

    private static final String PREFS_DATE_FILE = "8%6JOtEYkWkTbe&!4";
    private static final String KEY_LAST_UPDATE_DATE = "lb69N9Wn3$wzy%*FX";

    /**
     * commit() writes synchronously, so the value has been stored by the time the method returns.
     */
    static void saveNotificationToken(Context context, String token) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_TOKEN_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_NOTIFICATION_TOKEN, token);
        editor.commit();
    }

    static String getNotificationToken(Context context) {
        return context.getSharedPreferences(PREFS_TOKEN_FILE, Context.MODE_PRIVATE).getString(KEY_NOTIFICATION_TOKEN, null);
    }

    static void saveFirebaseToken(Context context, String token) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_TOKEN_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_FIREBASE_TOKEN, token);
        editor.commit();
    }

    static String getFirebaseToken(Context context) {
        return context.getSharedPreferences(PREFS_TOKEN_FILE, Context.MODE_PRIVATE).getString(KEY_FIREBASE_TOKEN, null);
    }

    static void saveLastUpdateDate(Context context, String date) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_DATE_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_LAST_UPDATE_DATE, date);
        editor.commit();
    }

    static String getLastUpdateDate(Context context) {
        return context.getSharedPreferences(PREFS_DATE_FILE, Context.MODE_PRIVATE).getString(KEY_LAST_UPDATE_DATE, null);
    }

    /**
     * Removes only the notification token, synchronously.
     */
    static void clearNotificationToken(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_TOKEN_FILE, Context.MODE_PRIVATE).edit();
        editor.remove(KEY_NOTIFICATION_TOKEN);
        editor.commit();
    }

    /**
     * Removes the notification token and the date stamp but keeps the messaging token. apply()
     * writes in the background, unlike the commit() used by the save methods. Once the stamp is
     * gone, the next setup run treats it as missing and sends the update request if a token is
     * present.
     */
    static void clearStoredTokens(Context context) {
        SharedPreferences.Editor editor;

        editor = context.getSharedPreferences(PREFS_TOKEN_FILE, Context.MODE_PRIVATE).edit();
        editor.remove(KEY_NOTIFICATION_TOKEN);
        editor.apply();

        editor = context.getSharedPreferences(PREFS_DATE_FILE, Context.MODE_PRIVATE).edit();
        editor.remove(KEY_LAST_UPDATE_DATE);
        editor.apply();
    }
}
