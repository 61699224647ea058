package com.brivofen.android.ottplayer.databasemodule.model

/**
 * Key of a favourite programme: channel, start and stop; timestamp is when it was added.
 */
data class EpgFavoriteInfoDbModel(val channelId: String, val start: Long, val stop: Long, val timestamp: Long)
