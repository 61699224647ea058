/*
 * Converts between REST EPG and channel models and their database counterparts. Missing strings
 * become "" and missing lists become empty lists. Director names travel as a plain list in the
 * database model and as Person entries in the REST model.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EpgNumeration
import com.brivofen.android.ottplayer.backend.rest.model.Person
import com.brivofen.android.ottplayer.backend.rest.model.Photo
import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.model.ChannelItem

/**
 * shortSummary is used only when it is non-empty. Otherwise shortText is passed through, even if
 * it is null.
 */
fun mapEpgModel(model: EPG) = EpgDbModel(
        model.stop,
        model.major_category ?: "",
        model.title ?: "",
        model.start,
        model.chan_name ?: "",
        model.chan_id ?: "",
        model.vendorsubtitle ?: "",
        model.valid,
        model.categories ?: arrayListOf(),
        model.year ?: "",
        model.originalTitle ?: "",
        if (model.shortSummary.isNullOrEmpty()) model.shortText else
            (model.shortSummary ?: ""),
        model.country ?: arrayListOf(),
        model.actors ?: arrayListOf(),
        model.numeration?.episodeNumber ?: "",
        model.numeration?.seasonNumber ?: "",
        model.ageRestriction,
        model.rating?.overall,
        model.cover ?: "",
        model.thumbnail ?: "",
        model.persons?.mapNotNull { p ->
            if (p.function?.equals("director", true) == true)
                // Keeps only persons whose function equals "director", ignoring case, and who have
                // a non-empty name. For example, function "Director" with name "" is dropped. A
                // null persons list gives null directors.
                p.name?.let {
                    if (it.isNotEmpty()) it else null
                }
            else
                null
        }
)

fun mapEpgModel(model: List<EPG>) = model.map { mapEpgModel(it) }

/**
 * Rebuilds an EPG from stored fields; photos and persons are filled in after construction.
 */
fun mapEpgDbModel(model: EpgDbModel) = EPG(
        model.stop,
        model.majorCategory,
        model.title,
        model.start,
        model.channelName,
        model.channelId,
        model.vendorSubtitle,
        model.categories,
        EpgNumeration(model.episode, model.season),
        model.ageRestriction,
        model.actors,
        model.country,
        model.year,
        model.originalTitle,
        model.shortSummary,
        model.overallRating
).apply {
    valid = model.valid
    isHasReminder = model.hasReminder
    // Always adds exactly two photos, cover and thumbnail, even when their stored values are
    // empty.
    photos = arrayListOf(
            Photo("cover", model.cover),
            Photo("thumbnail", model.thumbnail))
    // Null or empty director entries are skipped. Null directors leave persons null.
    persons = model.directors?.mapNotNull { d ->
        d?.let {
            if (it.isNotEmpty()) Person(
                    Person.DIRECTOR,
                    d
            ) else null
        }
    }
}

fun mapEpgDbModel(model: List<EpgDbModel>) = model.map { mapEpgDbModel(it) }

/**
 * A missing visibility flag defaults to true, so channels without one stay visible.
 */
fun mapChannelModel(channel: ChannelItem) = ChannelDbModel(
        channel.name ?: "",
        channel.id ?: "",
        channel.category,
        channel.tumblrUrl ?: "",
        channel.position,
        channel.age,
        channel.audio ?: "",
        channel.subtitles ?: "",
        channel.resolution ?: "",
        channel.images?.png350LeftWhite ?: "",
        channel.images?.baseURL ?: "",
        channel.access,
        channel.isVisible ?: true,
        channel.isLocked
)

fun mapChannelModel(channels: Collection<ChannelItem>) = channels.map { mapChannelModel(it) }
