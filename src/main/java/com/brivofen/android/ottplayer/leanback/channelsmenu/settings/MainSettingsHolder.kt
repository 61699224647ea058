package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

/**
 * One card of the settings menu and its row and column there.
 */
data class MainSettingsHolder(val title: String, val iconId: Int, val cardId: Int, val gridRowPosition: Int, val gridColumnPosition: Int)
