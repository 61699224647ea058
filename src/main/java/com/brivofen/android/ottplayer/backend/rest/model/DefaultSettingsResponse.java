/*
 * Wraps the DefaultSettings that SettingsService.getGlobalDefaultSettingsList returns.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

public class DefaultSettingsResponse {

    private DefaultSettings data;

    public DefaultSettings getData() {
        return data;
    }
}
