/*
 * Builds the OkHttp client for React Native's network module, pinning the three host and pin pairs
 * from lookups 73 to 78. It also adds an interceptor that carries the auth token given at
 * construction. MainActivity installs an instance through OkHttpClientProvider.
 */
package co.solnomex.stoop.android;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.network.ReactCookieJarContainer;

import strings.StringLookup;

import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public final class PinnedOkHttpClientFactory implements OkHttpClientFactory {
    private static final String certPinHost = StringLookup.get(79);

    private String authToken;

    public PinnedOkHttpClientFactory(String authToken){
        this.authToken = authToken;
    }

    @Override
    public OkHttpClient createNewNetworkModuleClient() {

        CertificatePinner certificatePinner =
                new CertificatePinner.Builder()
                        .add(StringLookup.get(73), StringLookup.get(74))
                        .add(StringLookup.get(75), StringLookup.get(76))
                        .add(StringLookup.get(77), StringLookup.get(78))
                        .build();

        // In OkHttp a timeout of 0 means none, so connect, read and write wait without limit.
        // ReactCookieJarContainer lets the network module attach its own cookie jar to the client
        // later.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .cookieJar(new ReactCookieJarContainer())
                .certificatePinner(certificatePinner);

        builder.addInterceptor(new AuthHeaderInterceptor(authToken));

        // enableTls12OnPreLollipop adds TLS 1.2 handling on older Android releases before the
        // builder produces the client.
        return OkHttpClientProvider.enableTls12OnPreLollipop(builder).build();
    }
}
