package com.brivofen.android.ottplayer.backend.rest.model

/**
 * Body of POST users/me/channelSettings; read back as settingsPin.
 */
class GlobalChannelSettings(val settingsPin: String?)
