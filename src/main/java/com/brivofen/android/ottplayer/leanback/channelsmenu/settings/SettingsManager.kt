package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

/**
 * The track names the player uses now, shown on the mini-EPG buttons; null keeps a label.
 */
class SettingsManager(val currentlyUsedAudio: String?, val currentlyUsedVideo: String?, val currentlyUsedSubs: String?)
