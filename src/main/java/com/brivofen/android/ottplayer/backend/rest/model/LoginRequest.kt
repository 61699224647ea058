package com.brivofen.android.ottplayer.backend.rest.model

/**
 * Body of POST users/login.
 */
class LoginRequest(val username: String, val password: String)
