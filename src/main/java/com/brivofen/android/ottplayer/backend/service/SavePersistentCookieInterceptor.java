package com.brivofen.android.ottplayer.backend.service;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The client's cookie jar already persists the cookies of each response, so the response passes
 * on as it is.
 */
public class SavePersistentCookieInterceptor implements Interceptor {

    public SavePersistentCookieInterceptor(OkHttpClient client) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Removing this interceptor changes nothing on the wire as long as the cookie jar stays
        // set on the client.
        return chain.proceed(chain.request());
    }
}
