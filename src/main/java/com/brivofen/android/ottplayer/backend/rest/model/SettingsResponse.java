/*
 * Wraps the device Settings, which SettingsService.getSavedSettings turns into a SettingsWrapper.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

public class SettingsResponse {

    private Settings data;

    public Settings getData() {
        return data;
    }
}
