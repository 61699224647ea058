package com.brivofen.android.ottplayer.backend.rest.model

/**
 * Body of POST epgs/day: the channel ids and the day.
 */
class ChannelsPostModel(val channels: List<String>, val day: Int)
