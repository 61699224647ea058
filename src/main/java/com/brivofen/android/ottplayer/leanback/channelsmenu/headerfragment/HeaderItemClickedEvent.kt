package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

/**
 * EventBus event posted when a clickable header is clicked; carries the header's imageId.
 */
class HeaderItemClickedEvent(val headerItemCategory: String)
