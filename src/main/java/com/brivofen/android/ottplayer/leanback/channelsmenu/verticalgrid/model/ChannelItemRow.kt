/*
 * Wraps a ChannelItem with its EPG list and an HD flag as one grid row; apart from isLocked, each
 * channel property is a getter that reads the channel again on every access.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.model.ChannelItem

class ChannelItemRow(
    val channel: ChannelItem,
    val epgList: List<EpgDbModel>?,
    val isHD: Boolean,
    type: Type = Type.CHANNEL_ROW
) : Row(type) {

    /**
     * Read from the channel only once, when the row is built, and writable here, so later changes
     * to channel.isLocked do not reach this row, and changes made here do not reach the channel.
     */
    var isLocked = channel.isLocked
    val channelId: String? get() = channel.id
    val channelNumber: Int? get() = channel.channelNumber
    val channelName: String? get() = channel.name
    val channelLogo: Images? get() = channel.images
    val access: Int? get() = channel.access
    override val type: Type = type
}
