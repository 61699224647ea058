package com.brivofen.android.ottplayer.databasemodule.model

/**
 * The downloaded app config; timestamp is the download time in ms.
 */
data class ConfigDbModel(val baseUrl: String, val timestamp: Long, val loginDomain: String?, val hockeyAppId: String?)
