/*
 * Wraps the LoginData that LoginService.login hands to its caller.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

public class LoginResponse {

    private LoginData data;

    public LoginData getData() {
        return data;
    }
}
