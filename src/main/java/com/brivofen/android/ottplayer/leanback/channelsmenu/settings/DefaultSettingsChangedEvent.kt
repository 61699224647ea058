package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

/**
 * Posted when the default audio, video or subtitles change; the player re-applies its tracks.
 */
class DefaultSettingsChangedEvent
