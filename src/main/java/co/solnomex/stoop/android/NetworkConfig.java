/*
 * Holds only the context and reads the token from resources on each call instead of storing it.
 */
package co.solnomex.stoop.android;

import android.content.Context;

/**
 * The app's network settings: the API auth token comes from the string resource api_auth_token.
 */
final class NetworkConfig {
    private final Context context;

    NetworkConfig(Context context) {
        this.context = context;
    }

    String getAuthToken() {
        return context.getString(R.string.api_auth_token);
    }
}
