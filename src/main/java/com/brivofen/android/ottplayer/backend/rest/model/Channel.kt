/*
 * Holds one channel as Gson maps it from JSON, with each field bound to its key. Gson builds it
 * through the no-argument constructor, so the defaults declared here survive when a key is absent.
 * The long constructor sets fields directly for channels built in code. Reading channelResolution
 * falls back to maxResolution, which only deserialization fills because its setter is private. The
 * companion update copies per-device audio, resolution and subtitle choices onto an existing
 * channel.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class Channel {
    @SerializedName("name")
    var name: String? = null

    @SerializedName("id")
    var id: String? = null

    @SerializedName("category")
    var category: Long? = 0

    @SerializedName("tags")
    var tags: List<String>? = ArrayList()

    @SerializedName("tumblrurl")
    var tumblrUrl: String? = null

    @SerializedName("position")
    var position: Int? = 0

    @SerializedName("currentepg")
    var currentEpg: EPG? = null

    @SerializedName("age")
    var age: Int? = null

    @SerializedName("audio")
    var audio: String? = null

    @SerializedName("subtitles")
    var subtitles: String? = null

    @SerializedName("resolution")
    var maxResolution: String? = null
        /**
         * Gson writes the backing field by reflection, so the private setter still lets JSON fill
         * it.
         */
        private set

    /**
     * @return the channel resolution, or [maxResolution] when none is set
     */
    @SerializedName("channelResolution")
    var channelResolution: String? = null
        get() = if (field == null) maxResolution else field

    @Deprecated("Use property 'images' instead")
    @SerializedName("logos")
    var logos: String? = null

    @SerializedName("locked")
    var isLocked = false

    @SerializedName("access")
    var access: Int? = 0

    @SerializedName("lockedPIN")
    var lockedPin: String? = "0000"

    @SerializedName("images")
    var images: Images? = null

    @SerializedName("changets")
    var changets: Long = 0
        /**
         * Like maxResolution, this is set only through deserialization.
         */
        private set

    constructor() {}

    constructor(name: String, id: String, category: Long, tags: List<String>,
                tumblrUrl: String, position: Int,
                currentepg: EPG, age: Int?,
                audio: String, subtitles: String, resolution: String,
                logos: String, locked: Boolean,
                access: Int, lockedPin: String) {
        this.name = name
        this.id = id
        this.category = category
        this.tags = tags
        this.tumblrUrl = tumblrUrl
        this.position = position
        this.currentEpg = currentepg
        this.age = age
        this.audio = audio
        this.subtitles = subtitles
        // Goes to channelResolution, not maxResolution, so the getter returns this value unless it
        // is null.
        this.channelResolution = resolution
        this.logos = logos
        this.isLocked = locked
        this.access = access
        this.lockedPin = lockedPin
    }

    companion object {

        /**
         * Mutates and returns the same instance. A null resolution from the settings makes
         * channelResolution fall back to maxResolution again.
         */
        fun update(itemChannel: DeviceSettingsChannel, channel: Channel): Channel {
            channel.audio = itemChannel.audio
            channel.channelResolution = itemChannel.resolution
            channel.subtitles = itemChannel.subtitles
            return channel
        }
    }
}
