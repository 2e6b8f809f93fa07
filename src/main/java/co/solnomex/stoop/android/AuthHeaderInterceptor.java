/*
 * Every outgoing request is copied with the header set and then passed down the chain, otherwise
 * unchanged.
 */
package co.solnomex.stoop.android;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds the API auth token to every request as its Authorization header.
 */
final class AuthHeaderInterceptor implements Interceptor {
    private final String authToken;

    AuthHeaderInterceptor(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any Authorization value already present, and the token is sent exactly
        // as given, with no scheme prefix.
        return chain.proceed(chain.request().newBuilder().header("Authorization", authToken).build());
    }
}
