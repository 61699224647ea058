package com.brivofen.android.ottplayer.epggrid.epg

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.model.ChannelItem

/**
 * The selected programme; startTime is its start in seconds.
 */
class EpgSelectedEvent(val selectedItem: EpgModel, epg: EPG, val hasFocus: Boolean) {
    /**
     * Read once when the event is built; only the start is kept, not the EPG itself.
     */
    val startTime: Long = epg.start
}

/**
 * newStartTime is the grid's new left edge in ms; a day scroll makes rows reposition instead of
 * sliding by scrollPixels.
 */
class HorizontalScrollEvent(val scrollPixels: Int, val newStartTime: Long, val isDayScroll: Boolean)

class UnlockChannelEvent(val channel: ChannelItem)

/**
 * Posted when the grid's view is destroyed; its holders unregister from the EventBus.
 */
class UnsubscribeEvent
