/*
 * Pairs a channel's info with its local settings in one object that Gson can read or write under
 * the keys channelInfo and channelSettings.
 */
package com.brivofen.android.ottplayer.model.settings;

import com.google.gson.annotations.SerializedName;
import com.brivofen.android.ottplayer.backend.rest.model.DeviceSettingsChannel;
import com.brivofen.android.ottplayer.model.ChannelSettings;

public class DeviceSettingsChannelItem {


    /**
     * The annotations pin the JSON keys, so renaming these fields leaves the serialized form
     * unchanged.
     */
    @SerializedName("channelInfo")
    private DeviceSettingsChannel channelInfo;

    @SerializedName("channelSettings")
    private ChannelSettings channelSettings;


    /**
     * Either part can be replaced later through the setters; nothing here checks for null.
     */
    public DeviceSettingsChannelItem(DeviceSettingsChannel channelInfo, ChannelSettings channelSettings) {
        this.channelInfo = channelInfo;
        this.channelSettings = channelSettings;
    }

    public DeviceSettingsChannel getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(DeviceSettingsChannel channelInfo) {
        this.channelInfo = channelInfo;
    }

    public ChannelSettings getChannelSettings() {
        return channelSettings;
    }

    public void setChannelSettings(ChannelSettings channelSettings) {
        this.channelSettings = channelSettings;
    }
}
