package com.brivofen.android.ottplayer.utils

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EpgNumeration
import com.brivofen.android.ottplayer.backend.rest.model.Person
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.ServerTimeHelper

/**
 * Texts, images and filters for the programme info views.
 */
object EPGInfoUtil {

    fun getAgeRating(epg: EPG?): String? = epg?.ageRestriction

    /**
     * Null when there is no actor list; an empty list gives "".
     */
    fun getCast(epg: EPG?): String? = epg?.actors?.joinToString(", ")

    /**
     * Only persons whose function is DIRECTOR; none gives "".
     */
    fun getDirector(epg: EPG?): String? =
            epg?.persons?.filter { it.function == Person.DIRECTOR }?.joinToString(", ") { it.name }

    /**
     * The length in minutes, from start to stop (both in seconds); null when it is not positive.
     */
    fun getDuration(context: Context, epg: EPG?): String? {
        // Example: start 3600, stop 9000 gives 90 minutes; anything under a minute becomes 0 and
        // gives null.
        val minutes = if (epg != null) (epg.stop - epg.start) / 60 else 0
        return if (minutes > 0) context.getString(R.string.epg_info_duration, minutes) else null
    }

    /**
     * HD when the channel's resolution ("WxH") is at least 720 lines high.
     */
    fun EPG?.isHD(): Boolean {
        val resolution = ChannelController.getChannelById(this?.chan_id ?: return false)?.maxResolution
        // Example: "1920x1080" and "1280x720" are HD, "720x576" is not; a malformed value counts
        // as 0.
        return (resolution?.split("x")?.getOrNull(1)?.toIntOrNull() ?: 0) >= 720
    }

    /**
     * Greyscale for a past programme whose catch-up time is over, as it can no longer be played.
     */
    fun getColorMatrixColorFilter(epg: EPG): ColorFilter? {
        val now = ServerTimeHelper.getCurrentTimeInSecconds()
        // Colour stays while the programme has not ended or while valid has not yet passed now.
        if (epg.stop > now || epg.valid >= now) return null
        return ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
    }

    fun loadCover(context: Context, epg: EPG, url: String?, imageView: ImageView) =
            loadThumbnail(context, epg, url, imageView, RequestOptions())

    @Suppress("UNUSED_PARAMETER")
    fun loadThumbnail(context: Context, epg: EPG, url: String?, imageView: ImageView, options: RequestOptions) {
        // Skips the load for a finishing or destroyed activity; epg is not used.
        if (isAvailable(context)) Glide.with(context).load(url).apply(options).into(imageView)
    }

    fun setTextOrHide(text: String?, view: TextView) = setTextOr(text, view, View.GONE)

    fun setTextOrMakeInvisible(text: String?, view: TextView) = setTextOr(text, view, View.INVISIBLE)

    private fun setTextOr(text: String?, view: TextView, hiddenVisibility: Int) {
        view.text = text
        // An empty string counts as missing, but is still set as the text.
        view.visibility = if (text.isNullOrEmpty()) hiddenVisibility else View.VISIBLE
    }

    /**
     * Season and episode ("S2 E5", each left out when not positive) followed by suffix; "" when all
     * are missing.
     */
    fun getSeasonText(context: Context, numeration: EpgNumeration?, suffix: String): String = listOfNotNull(
            numeration?.seasonNumber?.toIntOrNull()?.takeIf { it > 0 }?.let { context.getString(R.string.epg_info_title_view_season_format, it) },
            numeration?.episodeNumber?.toIntOrNull()?.takeIf { it > 0 }?.let { context.getString(R.string.epg_info_title_view_episode_format, it) },
            suffix.takeIf { it.isNotEmpty() }).joinToString(" ")
}
