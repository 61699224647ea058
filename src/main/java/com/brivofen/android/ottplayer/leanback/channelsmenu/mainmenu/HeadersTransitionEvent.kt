package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

/**
 * Start (true) or end (false) of a main-menu headers transition, showing (true) or hiding the headers.
 */
class HeadersTransitionEvent(val start: Boolean, val withHeaders: Boolean)
