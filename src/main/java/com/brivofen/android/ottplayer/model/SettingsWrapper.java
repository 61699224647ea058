/*
 * Gives a read-only view over a Settings object received from the server, and each getter forwards
 * to it. Only the unlock period gets a fallback value. The settings reference is fixed at
 * construction, and every getter dereferences it, so it must not be null.
 */
package com.brivofen.android.ottplayer.model;

import com.brivofen.android.ottplayer.backend.rest.model.Settings;
import com.brivofen.android.ottplayer.controller.BaseChannelController;
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem;

import java.util.List;
import java.util.Map;

/**
 * The user's saved device settings as the app reads them back from the server.
 */
public class SettingsWrapper {

    private final Settings settings;

    public SettingsWrapper(Settings settings) {
        this.settings = settings;
    }

    public String getPassword() {
        return settings.getPassword();
    }

    public String getLanguageCode() {
        return settings.getLanguageCode();
    }

    public Map<String, ChannelSettings> getSavedChannelPreffs() {
        return settings.getChannelPreffs();
    }

    public List<DeviceSettingsChannelItem> getSavedDeviceSettingsItemList() {
        return settings.getChannels();
    }

    /**
     * In ms; the default period when the server sent none.
     */
    public Long getUnlockChannelPeriod() {
        // A null period returns DEFAULT_TEMPORARY_UNLOCK_PERIOD, while a stored 0 is returned as 0
        // and not replaced.
        Long period = settings.getUnlockChannelPeriod();
        return period != null ? period : BaseChannelController.DEFAULT_TEMPORARY_UNLOCK_PERIOD;
    }

    public boolean getIsClockAlwaysOn() {
        return settings.isClockAlwaysOn();
    }
}
