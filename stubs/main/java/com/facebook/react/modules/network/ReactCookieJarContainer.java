// Stand-in for React Native's ReactCookieJarContainer: a cookie jar that hands on to an optional
// inner jar.
package com.facebook.react.modules.network;

import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Loads the inner jar's cookies unfiltered, unlike React Native, which drops cookies invalid as
 * headers.
 */
public class ReactCookieJarContainer implements CookieJar {
    private volatile CookieJar cookieJar;

    public void setCookieJar(CookieJar cookieJar) {
        this.cookieJar = cookieJar;
    }

    public void removeCookieJar() {
        cookieJar = null;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        CookieJar jar = cookieJar;
        if (jar != null) {
            jar.saveFromResponse(url, cookies);
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        CookieJar jar = cookieJar;
        return jar != null ? jar.loadForRequest(url) : Collections.emptyList();
    }
}
