package com.brivofen.android.ottplayer.dbupdateservice

/**
 * EPG_DURATION_MAX_IN_SECONDS is 4 * 60 * 60 = 14400, in seconds, not ms.
 */
object Constants {
    /**
     * The longest a programme lasts: once this much time has passed since the last programme start
     * of a channel, its EPG has run out.
     */
    const val EPG_DURATION_MAX_IN_SECONDS = 4 * 60 * 60

    /** Whether playback refreshes the EPG (at most hourly) even while it has not run out. */
    const val UPDATE_EPG_ON_APP_ENTER = false
}
