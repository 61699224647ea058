package com.brivofen.android.ottplayer.backend.service;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The client's cookie jar already adds the persisted cookies to each request, so the request
 * passes on as it is.
 */
public class LoadPersistentCookieInterceptor implements Interceptor {

    public LoadPersistentCookieInterceptor(OkHttpClient client) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Removing this interceptor changes nothing on the wire as long as the cookie jar stays
        // set on the client.
        return chain.proceed(chain.request());
    }
}
