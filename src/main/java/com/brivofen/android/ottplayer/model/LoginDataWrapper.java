/*
 * Read-only view over a LoginData, either wrapping an existing one or building one from just an
 * access token and expiry; each getter delegates to it.
 */
package com.brivofen.android.ottplayer.model;

import com.brivofen.android.ottplayer.backend.rest.model.LoginData;

public class LoginDataWrapper {

    /**
     * A null passed to the first constructor makes every getter throw a NullPointerException.
     */
    private LoginData loginData;

    public LoginDataWrapper(LoginData loginData) {
        this.loginData = loginData;
    }

    /**
     * Only token and expiry are set, so token type, scope and forced expiry return whatever a
     * fresh LoginData holds.
     */
    public LoginDataWrapper(String accessToken, Integer expiresIn) {
        this.loginData = new LoginData();
        loginData.setAccessToken(accessToken);
        loginData.setExpiresIn(expiresIn);
    }

    public String getAccessToken() {
        return loginData.getAccessToken();
    }

    public Integer getExpiresIn() {
        return loginData.getExpiresIn();
    }

    public String getTokenType() {
        return loginData.getTokenType();
    }

    public String getScope() {
        return loginData.getScope();
    }

    public Integer getForcedExpire() {
        return loginData.getForcedExpire();
    }
}
