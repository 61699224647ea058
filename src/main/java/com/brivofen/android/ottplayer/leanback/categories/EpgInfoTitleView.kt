/*
 * Shows the programme guide details of one event, with a tinted cover image, in a layout inflated
 * at construction. setEPG is the entry point: the first call fills the views at once, and later
 * calls either fade the old content out and the new in, or, when they come within
 * QUICK_UPDATE_TIMEOUT of the previous call, dim the views and postpone the fill on a main-looper
 * Handler. updateNewInfo does the filling and swaps the details for a locked or paid notice when
 * the event's channel calls for it. onLayout then fits the description's line limit to the title's
 * line count.
 */
package com.brivofen.android.ottplayer.leanback.categories

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.utils.EPGInfoUtil.getAgeRating
import com.brivofen.android.ottplayer.utils.EPGInfoUtil.getCast
import com.brivofen.android.ottplayer.utils.EPGInfoUtil.getColorMatrixColorFilter
import com.brivofen.android.ottplayer.utils.EPGInfoUtil.getDirector
import com.brivofen.android.ottplayer.utils.EPGInfoUtil.getDuration
import com.brivofen.android.ottplayer.utils.EPGInfoUtil.isHD
import com.brivofen.android.ottplayer.utils.EPGInfoUtil.loadCover
import com.brivofen.android.ottplayer.utils.EPGInfoUtil.setTextOrHide
import com.brivofen.android.ottplayer.utils.EPGInfoUtil.setTextOrMakeInvisible
import com.brivofen.android.ottplayer.utils.isAvailable

class EpgInfoTitleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * False until the first setEPG call that passes the availability check; that call fills the
     * views with no animation.
     */
    private var hasData = false

    /**
     * Wall-clock time of the previous setEPG call, whichever path it took, so the quick-update
     * test compares consecutive calls and not applied updates.
     */
    private var previousEventTime = 0L

    /**
     * Runs the postponed updates on the main thread, where the views may be touched.
     */
    private val updateHandler = Handler(Looper.getMainLooper())

    /**
     * Checked inside the postponed runnable. Each setEPG call sets it to true and only the quick
     * path sets it back to false, so a runnable still running late after a fade-path call does not
     * fill the views.
     */
    private var shouldCancelUpdate = false

    init {
        init()
    }

    /**
     * Example with calls at 0, 400, 700 and 2500 ms: the first fills at once; 400 and 700 are each
     * under 600 ms after their predecessor, so the runnable posted at 400 is removed and the data
     * from 700 is shown at 1700; the call at 2500 comes 1800 ms later and takes the fade path.
     */
    fun setEPG(epg: EPG?, isLockedCheckEnabled: Boolean) {
        if (isAvailable(context).not()) {
            return
        }

        // Drops any runnable still waiting from an earlier quick call, so that call's EPG can
        // never replace this one.
        updateHandler.removeCallbacksAndMessages(null)
        shouldCancelUpdate = true

        val currentTime = System.currentTimeMillis()
        val timeFromLastEvent = currentTime - previousEventTime
        previousEventTime = currentTime

        if (hasData.not()) {
            this.findViewById<ConstraintLayout>(R.id.epg_info_text_holder).visibility = VISIBLE
            updateNewInfo(epg, isLockedCheckEnabled)
            hasData = true
            return
        }
        // Rapid successive updates are postponed so only the last one is shown
        if (timeFromLastEvent < QUICK_UPDATE_TIMEOUT) {
            shouldCancelUpdate = false

            // The listener is removed before cancelling so a running fade-out's onAnimationEnd,
            // which would fill in the older EPG, does not fire.
            this.findViewById<ConstraintLayout>(R.id.epg_info_text_holder).animate().setListener(null).cancel()
            this.findViewById<ImageView>(R.id.epg_info_background_view).animate().setListener(null).cancel()

            this.findViewById<ConstraintLayout>(R.id.epg_info_text_holder).alpha = 0.2f
            this.findViewById<ImageView>(R.id.epg_info_background_view).alpha = 0.2f

            // Each quick call restarts this 1000 ms wait, so a burst of calls fills the views only
            // once, with the last EPG.
            updateHandler.postDelayed(
                {
                    if (shouldCancelUpdate.not()) {
                        updateNewInfo(epg, isLockedCheckEnabled)

                        this.findViewById<ConstraintLayout>(R.id.epg_info_text_holder).animate()
                            .alpha(1f).setDuration(FADE_IN_DURATION)
                        this.findViewById<ImageView>(R.id.epg_info_background_view).animate()
                            .alpha(1f).setDuration(COVER_FADE_IN_DURATION)
                    }
                },
                POSTPONED_TIME
            )
        } else {
            // Fade path: the text fades to 0.2 in 300 ms, and only then are the new values filled
            // in and faded back to full in 500 ms, so the change happens while the text is dim.
            this.findViewById<ConstraintLayout>(R.id.epg_info_text_holder).animate().alpha(0.2f)
                .setDuration(FADE_OUT_DURATION).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)

                        updateNewInfo(epg, isLockedCheckEnabled)

                        this@EpgInfoTitleView.findViewById<ConstraintLayout>(R.id.epg_info_text_holder).animate()
                            .alpha(1f)
                            .setDuration(FADE_IN_DURATION).setListener(null)
                    }
                })
            // The cover fades on its own, slower timing and does not fill anything. The new cover
            // is loaded by updateNewInfo from the text listener above.
            this.findViewById<ImageView>(R.id.epg_info_background_view).animate().alpha(0.2f)
                .setDuration(COVER_FADE_OUT_DURATION)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)

                        this@EpgInfoTitleView.findViewById<ImageView>(R.id.epg_info_background_view)
                            .animate().alpha(1f).setDuration(COVER_FADE_IN_DURATION)
                            .setListener(null)
                    }
                })
        }
    }

    /**
     * Fills every view from the EPG. A null EPG is passed on as null values to the EPGInfoUtil
     * helpers, and the channel lookup is made with a null id.
     */
    private fun updateNewInfo(epg: EPG?, isLockedCheckEnabled: Boolean) {

        val channelRelatedToEpg = ChannelController.getChannelItemByID(epg?.chan_id)
        val isChannelLocked = channelRelatedToEpg?.isLocked ?: false
        // A channel without access is shown as paid
        val isChannelPaid = channelRelatedToEpg?.access ?: 0 == 0

        // A locked channel hides the details only when isLockedCheckEnabled is true. A paid
        // channel hides them in every case, and locked wins the notice text when both hold.
        if ((isChannelLocked && isLockedCheckEnabled) || isChannelPaid) {

            this.findViewById<TextView>(R.id.year).visibility = View.GONE
            this.findViewById<TextView>(R.id.category1).visibility = View.GONE
            this.findViewById<TextView>(R.id.category2).visibility = View.GONE
            this.findViewById<TextView>(R.id.category3).visibility = View.GONE
            this.findViewById<TextView>(R.id.duration).visibility = View.GONE
            this.findViewById<TextView>(R.id.quality).visibility = View.GONE
            this.findViewById<TextView>(R.id.age_rating).visibility = View.GONE
            this.findViewById<ImageView>(R.id.epg_info_rating_star).visibility = View.GONE
            this.findViewById<TextView>(R.id.epg_info_rating).visibility = View.GONE
            this.findViewById<TextView>(R.id.epg_info_rating_max).visibility = View.GONE
            this.findViewById<TextView>(R.id.epgInfoDescriptionTextView).visibility = View.GONE

            this.findViewById<TextView>(R.id.label_director).visibility = View.GONE
            this.findViewById<TextView>(R.id.label_cast).visibility = View.GONE
            this.findViewById<TextView>(R.id.director).visibility = View.GONE
            this.findViewById<TextView>(R.id.cast).visibility = View.GONE

            // The original title is cleared but left visible, unlike the other fields, which are
            // set to GONE.
            this.findViewById<TextView>(R.id.epg_original_title_text).text = null
            this.findViewById<TextView>(R.id.epg_original_title_text).visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.epg_title_text).visibility = View.VISIBLE

            // The tint is still taken from the EPG when one exists, and it is cleared otherwise.
            this.findViewById<ImageView>(R.id.epg_info_background_view)?.colorFilter =
                if (epg != null) getColorMatrixColorFilter(epg) else null

            if (isChannelLocked && isLockedCheckEnabled) {
                this.findViewById<TextView>(R.id.epg_title_text).text = resources.getString(R.string.locked_channel)
                this.findViewById<ImageView>(R.id.epg_info_background_view).setImageDrawable(
                    context.getDrawable(R.drawable.locked_channel_cover)
                )
            } else {
                this.findViewById<TextView>(R.id.epg_title_text).text = resources.getString(R.string.paid_channel)
                this.findViewById<ImageView>(R.id.epg_info_background_view).setImageDrawable(
                    context.getDrawable(R.drawable.paid_channel_cover)
                )
            }
            return
        }

        // With a null EPG the cover image and its tint keep whatever an earlier call set.
        if (epg != null) {
            this.findViewById<ImageView>(R.id.epg_info_background_view)?.colorFilter = getColorMatrixColorFilter(epg)

            loadCover(context, epg, epg.cover, this.findViewById(R.id.epg_info_background_view))
        }

        setTextOrMakeInvisible(getOriginalTitleText(epg), this.findViewById(R.id.epg_original_title_text))
        setTextOrMakeInvisible(epg?.title, this.findViewById(R.id.epg_title_text))
        setTextOrHide(epg?.year, this.findViewById(R.id.year))

        setTextOrHide(epg?.categories?.getOrNull(0), this.findViewById(R.id.category1))
        setTextOrHide(epg?.categories?.getOrNull(1), this.findViewById(R.id.category2))
        setTextOrHide(epg?.categories?.getOrNull(2), this.findViewById(R.id.category3))

        setTextOrHide(getDuration(context, epg), this.findViewById(R.id.duration))

        setTextOrHide(if (epg.isHD()) resources.getString(R.string.epg_info_title_view_hd) else null, this.findViewById(R.id.quality))
        setTextOrHide(getAgeRating(epg), this.findViewById(R.id.age_rating))

        handleRatings(epg)

        val cast = getCast(epg)
        // The label is shown only when the value is neither null nor empty, so no label stands
        // without text after it.
        this.findViewById<TextView>(R.id.label_cast).visibility = if (cast.isNullOrEmpty()) View.GONE else View.VISIBLE
        setTextOrHide(cast, this.findViewById(R.id.cast))

        val director = getDirector(epg)
        this.findViewById<TextView>(R.id.label_director).visibility = if (director.isNullOrEmpty()) View.GONE else View.VISIBLE
        setTextOrHide(director, this.findViewById(R.id.director))

        // Set visible again here because the locked or paid branch may have hidden it. A missing
        // summary falls back to the short text and then to an empty string.
        this.findViewById<TextView>(R.id.epgInfoDescriptionTextView).visibility = View.VISIBLE
        this.findViewById<TextView>(R.id.epgInfoDescriptionTextView).text = epg?.shortSummary ?: epg?.shortText ?: ""
    }

    /**
     * A null or 0.0 overall rating hides the star, the value and the maximum together. Any other
     * value is shown through toString, so 7.5 reads "7.5" and 8.0 reads "8.0".
     */
    private fun handleRatings(epg: EPG?) {
        val ratingAsNumber = epg?.rating?.overall
        if (ratingAsNumber == null || ratingAsNumber == 0.0) {
            this.findViewById<ImageView>(R.id.epg_info_rating_star).visibility = View.GONE
            this.findViewById<TextView>(R.id.epg_info_rating_max).visibility = View.GONE
            this.findViewById<TextView>(R.id.epg_info_rating).visibility = View.GONE
        } else {
            this.findViewById<ImageView>(R.id.epg_info_rating_star).visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.epg_info_rating_max).visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.epg_info_rating).visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.epg_info_rating).text = ratingAsNumber.toString()
        }
    }

    /**
     * Inflates the layout into this view. Every findViewById in this class depends on this having
     * run, which the init block does at construction.
     */
    fun init() {
        View.inflate(context, R.layout.epg_title_info_view, this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops a postponed update from running after the view has left the window.
        updateHandler.removeCallbacksAndMessages(null)
    }

    /**
     * After each layout pass the description gets 2 lines when the title wraps past one line, and
     * 3 lines otherwise.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val maxLines =
            if (this.findViewById<TextView>(R.id.epg_title_text)?.lineCount!! > 1) 2 else 3
        // The value is written only when it differs, so changing maxLines does not request another
        // layout on every pass.
        if (this.findViewById<TextView>(R.id.epgInfoDescriptionTextView)?.maxLines != maxLines) {
            this.findViewById<TextView>(R.id.epgInfoDescriptionTextView)?.maxLines = maxLines
        }
    }

    /**
     * Returns null when the EPG or its original title is null or empty, even if season and episode
     * numbers exist.
     */
    private fun getOriginalTitleText(epg: EPG?): String? {
        if (epg == null) return null

        // A season or episode number that is null, empty or not positive is left out.
        val seasonAndEpisodeText = epg.numeration?.let {
            val season = it.seasonNumber?.toIntOrNull() ?: 0
            val episode = it.episodeNumber?.toIntOrNull() ?: 0

            // With season "2" and episode "5" both texts are built and joined with a space. With
            // season "0" or a non-numeric value, the season text is empty and no space is added,
            // so only the episode text is left.
            val separator = if (season > 0 && episode > 0) " " else ""

            val seasonText =
                if (season > 0) resources.getString(
                    R.string.epg_info_title_view_season_format, season
                ) else ""
            val episodeText =
                if (episode > 0) resources.getString(
                    R.string.epg_info_title_view_episode_format, episode
                ) else ""

            seasonText + separator + episodeText
        }

        var resultText: String? = null
        epg.originalTitle?.takeIf { it.isNotEmpty() }?.let { originalTitle ->
            resultText = if (!seasonAndEpisodeText.isNullOrEmpty()) {
                resources.getString(
                    R.string.epg_info_title_view_original_title_format,
                    seasonAndEpisodeText,
                    originalTitle
                )
            } else {
                originalTitle
            }
        }

        return resultText
    }

    /**
     * All values are in milliseconds. The text and the cover fade out over the same 300 ms, but
     * the cover fades back in over 900 ms against the text's 500 ms.
     */
    companion object {
        /**
         * A call less than this long after the previous call takes the postponed path in setEPG.
         */
        private const val QUICK_UPDATE_TIMEOUT = 600L
        private const val POSTPONED_TIME = 1000L

        private const val FADE_OUT_DURATION = 300L
        private const val FADE_IN_DURATION = 500L

        private const val COVER_FADE_OUT_DURATION = 300L
        private const val COVER_FADE_IN_DURATION = 900L
    }
}
