/*
 * Holds the token fields of a login answer, reached through LoginResponse.getData. Only
 * accessToken and expiresIn have setters; the other three fields can only be read.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

/**
 * Token data of a login; expiresIn is in seconds.
 */
public class LoginData {

    private String accessToken;

    /**
     * Boxed Integer, so a missing value is null rather than 0 and unboxing it throws.
     */
    private Integer expiresIn;

    private String tokenType;

    private String scope;

    private Integer forcedExpire;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Integer getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Integer expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getScope() {
        return scope;
    }

    public Integer getForcedExpire() {
        return forcedExpire;
    }
}
