package com.brivofen.android.ottplayer.backend.rest.model

import com.brivofen.android.ottplayer.model.ChannelSettings
import com.brivofen.android.ottplayer.model.EpgFavoriteInfo
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem

/**
 * Device settings posted to and read back from users/me/device_settings; unlockChannelPeriod is
 * in milliseconds. channelPreffs is the older per-channel map.
 */
class Settings(
        val password: String?,
        val languageCode: String?,
        val channelPreffs: Map<String, ChannelSettings>?,
        val epgPreffs: List<EpgFavoriteInfo>?,
        val channels: List<DeviceSettingsChannelItem>?,
        val unlockChannelPeriod: Long?,
        val isClockAlwaysOn: Boolean)
