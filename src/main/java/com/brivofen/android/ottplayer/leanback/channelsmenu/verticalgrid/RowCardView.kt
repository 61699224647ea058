/*
 * Inflates its layout into itself, and each setter finds its child by id and fills it; a child
 * that is missing is skipped silently. The caller binds the channel fields and the programme
 * fields one by one. setEpgProgress starts a main-thread tick that posts itself again every
 * minute, and clearHandler cancels that tick. A focus change recolours the whole row.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.utils.EPGInfoUtil

/**
 * One channel row of the channel list: number, logo, name and HD marker, then the current programme
 * (thumbnail with progress) and the next one (with the reminder bell).
 */
class RowCardView(context: Context?) : FrameLayout(context!!) {
    // Advances the progress bar while the row is bound; clearHandler stops it.
    private val progressHandler = Handler(Looper.getMainLooper())

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.menu_row_card_view, this)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Focusable so that D-pad selection can land on the row and onFocusChanged runs for it.
        isFocusable = true
        isFocusableInTouchMode = true
    }

    // The channel id tags the row view.
    fun setChannelId(id: String) { tag = id }
    /**
     * The images, null included, go straight to the logo loader.
     */
    fun setChannelLogo(images: Images?) {
        findViewById<ImageView>(R.id.rowCardChannelLogo)?.let { ThumbnailLoadingHelper.loadLeftLogo(it, images) }
    }
    fun setChannelName(name: String?) = text(R.id.rowCardChannelName, name)
    fun setChannelNumber(number: String) = text(R.id.rowCardChannelNumber, number)
    fun setHDMarkerVisibility(visible: Boolean) {
        findViewById<TextView>(R.id.rowCardHdMarker)?.visibility = if (visible) VISIBLE else GONE
    }
    /**
     * INVISIBLE rather than GONE keeps the bar's space, so the row layout does not shift when it
     * is hidden.
     */
    fun setShouldSHowProgressBar(show: Boolean) {
        findViewById<ProgressBar>(R.id.rowCardEpgProgress)?.visibility = if (show) VISIBLE else INVISIBLE
    }

    /**
     * Each text setter goes through text(), so a null value clears the field.
     */
    fun setCurrentEpgTitle(title: String?) = text(R.id.rowCardCurrentTitle, title)
    fun setNextEpgTitle(title: String?) = text(R.id.rowCardNextTitle, title)
    fun setCurrentEpgTime(time: String) = text(R.id.rowCardCurrentTime, time)
    fun setNextEpgTime(time: String) = text(R.id.rowCardNextTime, time)
    fun setCurrentEpgDescription(description: String?) = text(R.id.rowCardCurrentDescription, description)
    fun setNextEpgDescription(description: String?) = text(R.id.rowCardNextDescription, description)
    fun setCurrentEpgCategory(category: String?) = text(R.id.rowCardCurrentCategory, category)
    fun setNextEpgCategory(category: String?) = text(R.id.rowCardNextCategory, category)

    fun setCurrentEpgThumb(epg: EPG?) {
        val thumb = findViewById<ImageView>(R.id.rowCardEpgThumb) ?: return
        if (epg == null) {
            // Cancels a load still running for the previous row before the slot is emptied.
            Glide.with(context.applicationContext).clear(thumb)
            thumb.setImageDrawable(null)
        } else {
            // A failed load shows the no-info thumbnail instead.
            EPGInfoUtil.loadThumbnail(context, epg, epg.thumbnail, thumb,
                RequestOptions().error(R.drawable.no_info_channel_list_thumbnail))
        }
    }

    /**
     * Progress and duration in seconds; the bar moves on once a minute until the programme ends.
     */
    fun setEpgProgress(progress: Int, duration: Int) {
        // Cancels any earlier tick first, so each row runs at most one chain of updates.
        progressHandler.removeCallbacksAndMessages(null)
        // With no bar the method returns here, after the cancel, so no new tick is posted.
        val bar = findViewById<ProgressBar>(R.id.rowCardEpgProgress) ?: return
        bar.max = duration
        bar.progress = progress
        // Example: progress 1200 of 1800 gives 1260 after a minute and stops after ten updates at
        // 1800. Starting at 1790 gives 1850 next, which the bar shows as full, and no further tick
        // follows.
        if (progress < duration) {
            progressHandler.postDelayed({ setEpgProgress(progress + 60, duration) }, 60 * 1000L)
        }
    }

    /**
     * Shows the locked, paid or no-info picture in the thumbnail slot.
     */
    fun setReducedAccess(@DrawableRes drawableId: Int) {
        // Replaces whatever the thumbnail slot shows with the given drawable resource.
        findViewById<ImageView>(R.id.rowCardEpgThumb)?.setImageDrawable(ContextCompat.getDrawable(context, drawableId))
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE.
     */
    fun setNotificationVisibility(visibility: Int) {
        findViewById<ImageView>(R.id.rowCardReminder)?.visibility = visibility
    }

    fun clearHandler() {
        progressHandler.removeCallbacksAndMessages(null)
    }

    /**
     * The focused row gets the selected colour and the others go transparent.
     */
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        val color = if (gainFocus) R.color.channel_row_background_selected else R.color.transparent
        setBackgroundColor(ContextCompat.getColor(context, color))
    }

    private fun text(id: Int, value: String?) {
        findViewById<TextView>(id)?.text = value
    }
}
