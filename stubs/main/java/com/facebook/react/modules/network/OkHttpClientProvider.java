// Stand-in for React Native's OkHttpClientProvider: makes HTTP clients from the installed factory.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider {
    private static volatile OkHttpClientFactory factory;

    public static void setOkHttpClientFactory(OkHttpClientFactory factory) {
        OkHttpClientProvider.factory = factory;
    }

    public static OkHttpClient createClient() {
        OkHttpClientFactory current = factory;
        // A bare client, lacking React Native's zero timeouts and ReactCookieJarContainer.
        return current != null ? current.createNewNetworkModuleClient() : new OkHttpClient();
    }

    // No TLS patch is applied on any API level; the builder is returned unchanged.
    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder builder) {
        return builder;
    }
}
