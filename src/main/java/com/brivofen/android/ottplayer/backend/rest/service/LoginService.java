package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.LoginRequest;
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;

/**
 * Login and token check hand every error to the caller (no silent login, no dialog): the callers
 * read the subcodes themselves.
 */
public class LoginService extends ARestService {

    public void login(String username, String password, boolean isInStandby, WrapperCallback<LoginResponse> callback, IApi iApi) {
        // false sends every failure, subcode errors included, to the callback.
        iApi.login(new LoginRequest(username, password)).enqueue(new ProxyCallback<>(callback, false));
    }

    public void logout(WrapperCallback<Void> callback, IApi iApi) {
        // Unlike login, logout keeps the default handling, so its failures may show a dialog.
        iApi.logout().enqueue(new ProxyCallback<>(callback));
    }

    public void checkForValidToken(WrapperCallback<Void> callback, IApi iApi, boolean isInStandby, boolean forceRefresh) {
        // false: an invalid token reaches the callback as a failure rather than being handled
        // here.
        iApi.checkForValidToken().enqueue(new ProxyCallback<>(callback, false));
    }
}
