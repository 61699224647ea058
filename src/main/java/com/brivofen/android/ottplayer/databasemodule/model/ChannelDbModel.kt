package com.brivofen.android.ottplayer.databasemodule.model

/**
 * A channel row of the channels table; logo is the png350LeftWhite image and baseUrl the images'
 * base URL.
 */
data class ChannelDbModel(
        val name: String,
        val id: String,
        val category: Long?,
        val tumblrUrl: String,
        val position: Int?,
        val age: Int?,
        val audio: String,
        val subtitles: String,
        val resolution: String,
        val logo: String,
        val baseUrl: String,
        val access: Int?,
        val isVisible: Boolean,
        val isLocked: Boolean)
