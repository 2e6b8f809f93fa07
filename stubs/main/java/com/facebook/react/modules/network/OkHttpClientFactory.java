// Stand-in for React Native's OkHttpClientFactory: makes the networking module's HTTP client.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public interface OkHttpClientFactory {
    OkHttpClient createNewNetworkModuleClient();
}
