/*
 * Leanback card that shows one EPG programme: thumbnail, title, a date and time line with a live
 * or next label, channel logo, rating, season text and a reminder marker. update fills every part
 * from an EPG and records it in epgModel; clear drops the loaded images, and the other setters
 * switch single views on or off. The rating step resets visibility before setting it again, so a
 * rebound card does not keep the last programme's rating. EPG times are in seconds and are scaled
 * to milliseconds before formatting, while the next check compares them with server time in
 * seconds.
 */
package com.brivofen.android.ottplayer.leanback.categories.holder

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.BaseCardView

import com.bumptech.glide.request.RequestOptions
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EpgNumeration
import com.brivofen.android.ottplayer.backend.rest.model.Rating
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.utils.EPGInfoUtil
import com.brivofen.android.ottplayer.utils.TimeUtil

open class EpgCardView : BaseCardView {
    private var contentView: TextView? = null
    private var titleView: TextView? = null
    private var contentField: ViewGroup? = null

    private var mainImageView: ImageView? = null
    private var channelLogo: ImageView? = null
    private var rootView: ViewGroup? = null
    private var searchIcon: ImageView? = null
    /**
     * Last programme passed to update, kept even when null.
     */
    var epgModel: EPG? = null
    private var reminderView: View? = null

    constructor(context: Context) : super(context) {
        init()
    }

    fun getTitleView(): TextView? = titleView

    fun getContentView(): TextView? = contentView

    fun getContentField(): ViewGroup? = contentField

    /**
     * Inflates epg_card_layout with attach set to true, so the card itself is the parent. The card
     * is made focusable so Leanback can move focus onto it.
     */
    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.epg_card_layout, this, true)

        isFocusable = true
        mainImageView = findViewById<ImageView>(R.id.main_image)
        channelLogo = findViewById<ImageView>(R.id.channel_logo)
        searchIcon = findViewById<ImageView>(R.id.search_icon)

        titleView = findViewById<TextView>(R.id.title_text)
        contentView = findViewById<TextView>(R.id.content_text)
        contentField = findViewById<ViewGroup>(R.id.info_field)
        rootView = findViewById<ViewGroup>(R.id.cardContainer)
        reminderView = findViewById(R.id.reminderImageView)
    }

    fun setReminderViewVisibility(visibility: Int) {
        reminderView?.visibility = visibility
    }

    override fun getRootView(): ViewGroup? {
        return rootView
    }

    fun updateSearchIconVisibility(visible: Boolean) {
        searchIcon?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * A null epg only clears epgModel; every view keeps what the previous bind put there.
     */
    fun update(epg: EPG?, isWithLogos: Boolean) {
        epgModel = epg
        epg?.apply {
            updateMainImage(this)
            val epgType = getEpgType(start, isCurrent)
            titleView?.text = title
            titleView?.ellipsize = TextUtils.TruncateAt.MARQUEE
            titleView?.isSingleLine = true
            titleView?.marqueeRepeatLimit = 5
            // A marquee scrolls only while its TextView is selected, so copying the card's
            // selected state makes only the selected card scroll its title, up to five times.
            titleView?.isSelected = this@EpgCardView.isSelected
            updateTime(start, stop, epgType)
            updateChannelLogo(isWithLogos, ChannelController.getChannelItemByID(chan_id))
            updateRating(this.rating)
            updateSeasonText(numeration)
            val itemVisibility = if (this.isHasReminder) View.VISIBLE else View.GONE
            reminderView?.visibility = itemVisibility
            mainImageView?.colorFilter = EPGInfoUtil.getColorMatrixColorFilter(epg)
        }
    }

    private fun updateSeasonText(numeration: EpgNumeration?) {
        findViewById<TextView>(R.id.epg_card_season).text = EPGInfoUtil.getSeasonText(context, numeration, "")
        // The bottom gradient shows only when season text exists, read back from the view that was
        // just set.
        val gradientVisibility = if (findViewById<TextView>(R.id.epg_card_season).text.isEmpty()) View.GONE else View.VISIBLE
        findViewById<ImageView>(R.id.epg_card_bottom_gradient).visibility = gradientVisibility
    }

    private fun updateRating(rating: Rating?) {
        val overallRating = rating?.overall
        // Every rating view is hidden first, and they reappear only for a rating above zero, so
        // 0.0 and null look the same.
        findViewById<ImageView>(R.id.rating_star_icon).visibility = View.GONE
        findViewById<TextView>(R.id.epg_card_rating_max).visibility = View.GONE
        findViewById<TextView>(R.id.epg_card_rating).visibility = View.GONE

        if (overallRating != null && overallRating > 0.0) {
            findViewById<TextView>(R.id.epg_card_rating).text = overallRating.toString()
            findViewById<ImageView>(R.id.rating_star_icon).visibility = View.VISIBLE
            findViewById<TextView>(R.id.epg_card_rating_max).visibility = View.VISIBLE
            findViewById<TextView>(R.id.epg_card_rating).visibility = View.VISIBLE
        }
    }

    private fun updateChannelLogo(isWithLogo: Boolean?, channelItem: ChannelItem?) {
        // Only an explicit false hides the logo; null counts as showing it. With no ChannelItem
        // the logo stays visible with whatever image it held.
        if (isWithLogo != null && !isWithLogo) {
            channelLogo?.visibility = View.GONE
            return
        }
        channelLogo?.visibility = View.VISIBLE
        channelItem?.apply {
            channelLogo?.let { ThumbnailLoadingHelper.loadLeftLogo(it, images) }
        }
    }

    private fun updateTime(start: Long?, stop: Long?, epgType: EpgType) {
        // Without a start or a stop, the content line is left unchanged. Both values are seconds;
        // a start of 1 000 becomes 1 000 000 ms for the formatters.
        if (start != null && stop != null) {
            val date = FormatterHelper.getDayMonthFormatShort(start * 1000)
            val dateBegin = TimeUtil.formatDateHHmm(start * 1000)
            val dateEnd = TimeUtil.formatDateHHmm(stop * 1000)

            val timeString = String.format(getContext().getString(R.string.duration_format), dateBegin, dateEnd)
            val epgLabel = getLabelForEpg(epgType)
            updateContentView(date, timeString, epgLabel)
        }
    }

    private fun getLabelForEpg(epgType: EpgType): SpannableString {
        // The prefix " • " is three characters long, so the red span from index 3 colours only the
        // live label text.
        var epgLabel = SpannableString(" • " + getContext().getString(R.string.epg_card_live_label))
        epgLabel.setSpan(ForegroundColorSpan(Color.RED), 3, epgLabel.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        epgLabel.setSpan(RelativeSizeSpan(1f), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        when (epgType) {
            Current -> {
            }
            // The next label gets no colour span. Vod gives an empty label, so the line ends after
            // the time range.
            Future -> {
                epgLabel = SpannableString(" • " + getContext().getString(R.string.epg_card_next_label))
                epgLabel.setSpan(RelativeSizeSpan(1f), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            Vod -> epgLabel = SpannableString("")
        }
        return epgLabel
    }

    private fun updateContentView(date: String, duration: String, epgLabel: SpannableString) {

        val dateSpannable = SpannableString(date + " • ")

        val durationSpannable = SpannableString(duration)
        dateSpannable.setSpan(RelativeSizeSpan(1f), date.length, date.length + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The line reads: the date, " • ", the formatted time range, then the label.
        contentView?.setText(SpannableStringBuilder().append(dateSpannable).append(durationSpannable).append(epgLabel))
    }

    private fun updateMainImage(epg: EPG) {
        val view = mainImageView ?: return

        val resourceUrl = epg.thumbnail
        // A failed load falls back to no_info_thumbnail.
        val options = RequestOptions().error(R.drawable.no_info_thumbnail)
        EPGInfoUtil.loadThumbnail(context, epg, resourceUrl, view, options)
    }

    /**
     * Removes both images so a recycled card does not keep the previous thumbnail or logo; the
     * text views are left as they are.
     */
    fun clear() {
        mainImageView?.setImageDrawable(null)
        channelLogo?.setImageDrawable(null)
    }

    /**
     * For example, a null start gives Vod, and isCurrent true gives Current whatever the start.
     * Otherwise a start later than server now gives Future, and a past start gives Vod.
     */
    private fun getEpgType(startTime: Long?, isCurrent: Boolean): EpgType {
        if (startTime == null) {
            return Vod
        }

        return if (isCurrent) Current
        else if (startTime > ServerTimeHelper.getCurrentTimeInSecconds()) Future
        else Vod
    }

    fun setSelectedBackground(selected: Boolean) {
        findViewById<ImageView>(R.id.selected_background_image).visibility = if (selected) View.VISIBLE else View.GONE
    }
}
