/*
 * Request body for the password change: the old password and the new one entered twice.
 */
package com.brivofen.android.ottplayer.backend.rest.model

class ChangeUserPasswordRequest(val oldPassword: String?, val newPassword: String?, val repeatPassword: String?)
