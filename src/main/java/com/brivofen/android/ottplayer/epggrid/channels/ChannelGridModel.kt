/*
 * One row of the channel column: a channel and its number, which may be null.
 */
package com.brivofen.android.ottplayer.epggrid.channels

import com.brivofen.android.ottplayer.model.ChannelItem

class ChannelGridModel(val channelNumber: Int?, val channel: ChannelItem)
