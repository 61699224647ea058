/*
 * Keeps a single app password in the app's shared preferences under PASSWORD_KEY. Every read uses
 * DEFAULT_PASSWORD when nothing is saved, so before the first save the default works as the
 * password.
 */
package com.brivofen.android.ottplayer.helper;

import android.content.SharedPreferences;
import android.text.TextUtils;

public class PasswordHelper {
    private static final String PASSWORD_KEY = "UserPassword";
    private static final String DEFAULT_PASSWORD = "0000";

    public static boolean checkPassword(String password) {
        SharedPreferences prefs = SharedPreferencesHelper.getAppPrefs();
        String savedPassword = prefs.getString(PASSWORD_KEY, DEFAULT_PASSWORD);
        // Exact, case-sensitive match against the saved value or the default.
        return password.equals(savedPassword);
    }

    public static boolean createPassword(String password) {
        SharedPreferences prefs = SharedPreferencesHelper.getAppPrefs();
        // A null or empty entry is stored as DEFAULT_PASSWORD. The result is always true because
        // apply() writes asynchronously and reports nothing.
        password = TextUtils.isEmpty(password) ? DEFAULT_PASSWORD : password;
        prefs.edit().putString(PASSWORD_KEY, password).apply();
        return true;
    }

    public static boolean changePassword(String oldPassword, String newPassword) {
        SharedPreferences prefs = SharedPreferencesHelper.getAppPrefs();
        String savedPassword = prefs.getString(PASSWORD_KEY, DEFAULT_PASSWORD);
        // The old password must equal the stored one or the default. Unlike createPassword, the
        // new one is saved exactly as given, with no check for empty input.
        if (savedPassword.equals(oldPassword)) {
            prefs.edit().putString(PASSWORD_KEY, newPassword).apply();
            return true;
        } else {
            return false;
        }
    }

    public static String getSavedPassword() {
        SharedPreferences prefs = SharedPreferencesHelper.getAppPrefs();
        return prefs.getString(PASSWORD_KEY, DEFAULT_PASSWORD);
    }
}
