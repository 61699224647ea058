/*
 * Holds Gson-mapped per-channel user settings. Each field is read and written under the JSON key
 * in its SerializedName, so the channel number travels as "position".
 */
package com.brivofen.android.ottplayer.model

import com.google.gson.annotations.SerializedName

class ChannelSettings(
        @field:SerializedName("visible") internal var isVisible: Boolean?,
        @field:SerializedName("locked") internal var isLocked: Boolean?,
        @field:SerializedName("timeshift") internal var isHasTimeshift: Boolean?,
        @field:SerializedName("position") var channelNumber: Int? = 0)
