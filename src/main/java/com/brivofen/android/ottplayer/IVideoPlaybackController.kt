package com.brivofen.android.ottplayer

/**
 * Channel zapping of the player, used by MainActivity's keys and the PIN view.
 */
interface IVideoPlaybackController {
    /**
     * Implementations must keep this exact name; callers reach it only through this interface.
     */
    fun nextChannel()

    /**
     * The name is spelled this way in the interface, so overrides must use it unchanged.
     */
    fun previousChanel()
}
