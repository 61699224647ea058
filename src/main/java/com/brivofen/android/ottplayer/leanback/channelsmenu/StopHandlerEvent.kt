package com.brivofen.android.ottplayer.leanback.channelsmenu

/**
 * EventBus event that stops the inactivity auto-close of ChannelsMenuActivity.
 */
class StopHandlerEvent
