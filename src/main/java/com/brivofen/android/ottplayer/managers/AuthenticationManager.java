package com.brivofen.android.ottplayer.managers;

import com.brivofen.android.ottplayer.model.LoginDataWrapper;

/**
 * Holds the login data of the session in memory; its token goes into the Authorization header.
 * Null while nobody is logged in.
 */
public class AuthenticationManager {

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final AuthenticationManager instance = new AuthenticationManager();

    private LoginDataWrapper loginData;

    public static AuthenticationManager getInstance() {
        return instance;
    }

    public LoginDataWrapper getLoginData() {
        return loginData;
    }

    /**
     * Null clears the session.
     */
    public void setLoginData(LoginDataWrapper loginData) {
        this.loginData = loginData;
    }
}
