/*
 * Joins a channel's server data (Channel) with the user's per-channel settings (ChannelSettings)
 * behind one set of properties. Visibility, lock, time-shift and number read and write the
 * settings object. Every other property reads and writes the Channel object itself, so writes land
 * in that shared instance. Both constructors assign both objects, so the null-safe calls never
 * meet a null from them.
 */
package com.brivofen.android.ottplayer.model

import com.brivofen.android.ottplayer.backend.rest.model.Channel
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.controller.ChannelController

class ChannelItem {
    private var channelSettings: ChannelSettings? = null
    var channelInfo: Channel? = null
        private set
    var isVisible: Boolean?
        get() = channelSettings?.isVisible
        set(visible) {
            channelSettings?.isVisible = visible
        }
    /**
     * The effective lock is true only when the settings mark the channel locked and
     * ChannelController does not report its id as temporarily unlocked. A null setting counts as
     * unlocked.
     */
    var isLocked: Boolean
        get() {
            var isLocked = false
            if (channelSettings?.isLocked == true) {
                isLocked = true
            }
            val isUnlocked: Boolean = ChannelController.isTemporaryUnlocked(channelInfo?.id)
            if (isLocked && isUnlocked) {
                isLocked = false
            }
            return isLocked
        }
        set(locked) {
            channelSettings?.isLocked = locked
        }
    /**
     * Time-shift starts as true from the default settings both constructors build, and only
     * setTimeShift changes it.
     */
    val isTimeShiftAllowed: Boolean?
        get() = channelSettings?.isHasTimeshift
    var channelNumber: Int?
        get() = channelSettings?.channelNumber
        set(number) {
            channelSettings?.channelNumber = number
        }
    var id: String?
        get() = channelInfo?.id
        set(id) {
            channelInfo?.id = id
        }
    var name: String?
        get() = channelInfo?.name
        set(name) {
            channelInfo?.name = name
        }
    var category: Long?
        get() = channelInfo?.category
        set(category) {
            channelInfo?.category = category
        }
    /**
     * The user-change flags are plain state, and no property in this class reads them.
     */
    var audioIsChangedByUser = false
    var audio: String?
        get() = channelInfo?.audio
        set(audio) {
            channelInfo?.audio = audio
        }
    var areSubtitlesChangedByUser = false
    var videoIsChangedByUser = false
    var subtitles: String?
        get() = channelInfo?.subtitles
        set(subtitles) {
            channelInfo?.subtitles = subtitles
        }
    var resolution: String?
        get() = channelInfo?.channelResolution
        set(resolution) {
            channelInfo?.channelResolution = resolution
        }
    val maxResolution: String?
        get() = channelInfo?.maxResolution
    @Deprecated("Use property 'images' instead")
    var logos: String?
        get() = channelInfo?.logos
        set(logos) {
            channelInfo?.logos = logos
        }
    var tags: List<String>?
        get() = channelInfo?.tags
        set(tags) {
            channelInfo?.tags = tags
        }
    var currentEpg: EPG?
        get() = channelInfo?.currentEpg
        set(currentEpg) {
            channelInfo?.currentEpg = currentEpg
        }
    var position: Int?
        get() = channelInfo?.position
        set(position) {
            channelInfo?.position = position
        }
    var access: Int?
        get() = channelInfo?.access
        set(access) {
            channelInfo?.access = access
        }
    var tumblrUrl: String?
        get() = channelInfo?.tumblrUrl
        set(tumblrUrl) {
            channelInfo?.tumblrUrl = tumblrUrl
        }
    var age: Int?
        get() = channelInfo?.age
        set(age) {
            channelInfo?.age = age
        }
    var lockedPin: String?
        get() = channelInfo?.lockedPin
        set(lockedPin) {
            channelInfo?.lockedPin = lockedPin
        }

    constructor(channel: Channel, number: Int) {
        channelInfo = channel
        // The new settings are visible, with the lock copied from the channel, time-shift on and
        // the number as given.
        channelSettings = ChannelSettings(true, channel.isLocked, true)
        channelSettings!!.channelNumber = number
    }

    constructor(channelInfo: Channel, channelSettings: ChannelSettings?) {
        this.channelInfo = channelInfo
        this.channelSettings = if (channelSettings != null) {
            channelSettings
        } else {
            // These fallback settings match the other constructor's, except that the number stays
            // at the ChannelSettings default of 0.
            ChannelSettings(true, channelInfo.isLocked, true)
        }
    }

    var images: Images?
        get() = channelInfo?.images
        set(images) {
            channelInfo?.images = images
        }

    fun setTimeShift(timeShift: Boolean) {
        channelSettings?.isHasTimeshift = timeShift
    }

}
