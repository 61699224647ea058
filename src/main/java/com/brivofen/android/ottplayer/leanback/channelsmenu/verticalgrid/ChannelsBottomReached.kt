package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid

/**
 * EventBus event: the channel list selection is (or is no longer) at the bottom of the list.
 */
class ChannelsBottomReached(val atBottom: Boolean)
