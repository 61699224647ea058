/*
 * Draws one programme cell of an EPG grid. It sizes the cell by the programme's duration, colours
 * it past, current or future against server time, and shows the title, the time range and a
 * reminder icon. Each holder registers on the default EventBus when it is created. It then updates
 * itself on the main thread from selection, horizontal-scroll, tick and reminder events, so its
 * fields are written both by onBind and by these handlers. EPG times are in seconds and scroll
 * positions are in milliseconds, which is why the code multiplies by 1000.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder
import com.brivofen.android.ottplayer.epggrid.UpdateEpgCurrentStatusEvent
import com.brivofen.android.ottplayer.epggrid.UpdateEpgReminder
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.utils.TimeUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SingleEpgViewHolder(view: View) : BaseViewHolder<EPG>(view) {

    private var epg: EPG? = null
    /**
     * Holds the last selection event so that a holder bound later can draw its focus state at
     * once, without waiting for the next event; onUnbind keeps it.
     */
    var focusedEpg: EpgSelectedEvent? = null
    /**
     * Left edge of the visible timeline in milliseconds, taken from the last
     * HorizontalScrollEvent; it is null until such an event arrives and again after onUnbind.
     */
    var startTime: Long? = null
    /**
     * Compared by identity with the event's selectedItem in handleFocus; this class never assigns
     * it.
     */
    var item: EpgModel? = null

    init {
        // Registration happens for every holder created; the holder leaves the bus only in
        // onUnsubscribe, not in onUnbind.
        EventBus.getDefault().register(this)
    }

    override fun onBind(model: EPG) {
        with(itemView) {
            this@SingleEpgViewHolder.epg = model
            // A missing start or stop counts as 0.
            val startTime = model.start ?: 0
            val endTime = this@SingleEpgViewHolder.epg?.stop ?: 0
            setWidth(endTime, startTime)
            // Generated entries are drawn as empty transparent placeholders; the early return also
            // skips focus and margin handling for them.
            if (epg == null || epg!!.isGenerated) {
                setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
                findViewById<TextView>(R.id.timeTextView).text = ""
                findViewById<TextView>(R.id.titleTextView).text = ""
                findViewById<ImageView>(R.id.reminderImageView).visibility = View.GONE
                return
            }
            updateReminderVisibility(epg)
            getSingleEpgBackgroundColor(this@SingleEpgViewHolder.epg, context)?.let { setBackgroundColor(it) }
            findViewById<TextView>(R.id.titleTextView).setTextColor(ContextCompat.getColor(context, R.color.epg_grid_inactive_color))
            findViewById<TextView>(R.id.timeTextView).setTextColor(ContextCompat.getColor(context, R.color.epg_grid_inactive_color))
            findViewById<TextView>(R.id.titleTextView).text = this@SingleEpgViewHolder.epg?.title ?: ""
            // Converts seconds to milliseconds for formatting.
            val start = TimeUtil.formatDateHHmm(startTime * 1000)
            val end = TimeUtil.formatDateHHmm(endTime * 1000)
            findViewById<TextView>(R.id.timeTextView).text = String.format(context.getString(R.string.duration_format), start, end)
            handleFocus(focusedEpg)
            // When the programme began before the visible left edge, the title is pushed right so
            // that it stays on screen; otherwise it gets the base margin.
            this@SingleEpgViewHolder.startTime?.let {
                val margin = when {
                    (it > (this@SingleEpgViewHolder.epg?.start ?: 0) * 1000) -> calculateMarginStart(it, (this@SingleEpgViewHolder.epg?.start ?: 0) * 1000)
                    else -> context.resources.getDimension(R.dimen.single_epg_title_margin_start).toInt()
                }
                setMargin(margin)
            }
        }
    }

    private fun updateReminderVisibility(epg: EPG?) = with(itemView) {
        findViewById<ImageView>(R.id.reminderImageView).visibility = if (epg?.isHasReminder == true) View.VISIBLE else View.GONE
    }

    private fun getSingleEpgBackgroundColor(epg: EPG?, context: Context): Int? {
        // Current is checked before past and future. An entry that matches none of them, for
        // example one whose start equals the current second, returns null and keeps its previous
        // background.
        return when {
            epg == null -> null
            epg.isGenerated -> ContextCompat.getColor(context, R.color.transparent)
            epg.isCurrent -> ContextCompat.getColor(context, R.color.epg_grid_current_event_background_color)
            isEpgInPast(epg) -> ContextCompat.getColor(context, R.color.epg_grid_past_event_background_color)
            isEpgInFuture(epg) -> ContextCompat.getColor(context, R.color.epg_grid_future_event_background_color)
            else -> null
        }
    }

    private fun isEpgInFuture(epg: EPG): Boolean = ServerTimeHelper.getCurrentTimeInSecconds() < epg.start

    /**
     * An entry counts as past only once the current time is beyond its stop time, not just its
     * start.
     */
    private fun isEpgInPast(epg: EPG): Boolean = ServerTimeHelper.getCurrentTimeInSecconds() > epg.start && ServerTimeHelper.getCurrentTimeInSecconds() > epg.stop

    override fun onUnbind() {
        epg = null
        item = null
        startTime = null
    }

    private fun setWidth(end: Long, startTime: Long) = with(itemView) {
        // Width is the duration in minutes times the width of one minute (half_hour_width / 30).
        // For example, 5400 s gives 90 min, which is 3 × half_hour_width. The Long division drops
        // leftover seconds.
        val measure = (end - startTime) / 60 * (context.resources.getDimension(R.dimen.half_hour_width) / 30)
        layoutParams.width = measure.toInt()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEpgSelected(event: EpgSelectedEvent) {
        this.focusedEpg = event
        // Re-evaluated straight away, so a visible cell changes its colours without a rebind.
        handleFocus(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScroll(event: HorizontalScrollEvent) {
        this.startTime = event.newStartTime
        val epgStartTime = (this.epg?.start ?: 0) * 1000
        // Recomputes the shift for the new scroll position; a null epg counts as a start time of
        // 0.
        setMargin(calculateMarginStart(this.startTime ?: 0, epgStartTime))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTick(event: UpdateEpgCurrentStatusEvent) = with(itemView) {
        getSingleEpgBackgroundColor(this@SingleEpgViewHolder.epg, context)?.let { setBackgroundColor(it) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReminderChanged(event: UpdateEpgReminder) {
        // A reminder event matches this cell by channel id and start time; the icon follows the
        // event's EPG flag, not the bound object's.
        if (epg != null && epg?.chan_id == event.epg.chan_id && epg?.start == event.epg.start) {
            updateReminderVisibility(event.epg)
        }
    }

    private fun handleFocus(event: EpgSelectedEvent?) = with(itemView) {
        // The selected item must be this very object (===), and the start times must be equal.
        val holderHasFocus = event?.selectedItem === item && epg?.start == event?.startTime
        val shouldDisplayFocus = event?.hasFocus == true
        // Four states: selected with focus shows white text and the selected border; selected
        // without focus uses the inactive icon colour; focus elsewhere in the grid uses the
        // inactive grid colour; no focus fades the text.
        when {
            holderHasFocus && shouldDisplayFocus -> {
                findViewById<TextView>(R.id.titleTextView).setTextColor(ContextCompat.getColor(context, R.color.white))
                findViewById<TextView>(R.id.timeTextView).setTextColor(ContextCompat.getColor(context, R.color.white))
                findViewById<View>(R.id.border).background = ContextCompat.getDrawable(context, R.drawable.single_epg_border_selected)
            }
            holderHasFocus -> {
                findViewById<TextView>(R.id.titleTextView).setTextColor(ContextCompat.getColor(context, R.color.menu_icon_inactive))
                findViewById<TextView>(R.id.timeTextView).setTextColor(ContextCompat.getColor(context, R.color.menu_icon_inactive))
                findViewById<View>(R.id.border).background = ContextCompat.getDrawable(context, R.drawable.single_epg_border)
            }
            shouldDisplayFocus -> {
                findViewById<TextView>(R.id.titleTextView).setTextColor(ContextCompat.getColor(context, R.color.epg_grid_inactive_color))
                findViewById<TextView>(R.id.timeTextView).setTextColor(ContextCompat.getColor(context, R.color.epg_grid_inactive_color))
                findViewById<View>(R.id.border).background = ContextCompat.getDrawable(context, R.drawable.single_epg_border)
            }
            else -> {
                findViewById<TextView>(R.id.titleTextView).setTextColor(ContextCompat.getColor(context, R.color.menu_icon_fade_out))
                findViewById<TextView>(R.id.timeTextView).setTextColor(ContextCompat.getColor(context, R.color.menu_icon_fade_out))
                findViewById<View>(R.id.border).background = ContextCompat.getDrawable(context, R.drawable.single_epg_border)
            }
        }
    }

    private fun calculateMarginStart(startTime: Long, epgStartTime: Long): Int = with(itemView) {
        // Example: visible start 10:15 and programme start 10:00 give minDiff 15, so the margin is
        // half of half_hour_width plus the base margin. A negative difference falls below the base
        // margin and is clamped up to it.
        val minDiff = (startTime - epgStartTime) / 60000
        val halfHourWidth = context.resources.getDimension(R.dimen.half_hour_width)
        val minimum = context.resources.getDimension(R.dimen.single_epg_title_margin_start).toInt()
        val finalMargin = (minDiff * (halfHourWidth / 30)).toInt() + minimum
        if (finalMargin >= minimum) finalMargin else minimum
    }

    private fun setMargin(marginStart: Int) = with(itemView) {
        val titleParams = findViewById<TextView>(R.id.titleTextView).layoutParams as RelativeLayout.LayoutParams
        titleParams.marginStart = marginStart
        findViewById<TextView>(R.id.titleTextView).layoutParams = titleParams
        val timeParams = findViewById<TextView>(R.id.timeTextView).layoutParams as RelativeLayout.LayoutParams
        timeParams.marginStart = marginStart
        findViewById<TextView>(R.id.timeTextView).layoutParams = timeParams
        // Title and time use the whole margin. The border's offset drops the base margin so that
        // it lines up with the visible edge, and it never goes below 0.
        val startMargin = context.resources.getDimension(R.dimen.single_epg_title_margin_start).toInt()
        val borderParams = findViewById<View>(R.id.border).layoutParams as RelativeLayout.LayoutParams
        borderParams.marginStart = if (marginStart > startMargin) marginStart - startMargin else 0
        findViewById<View>(R.id.border).layoutParams = borderParams
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUnsubscribe(event: UnsubscribeEvent) {
        // The only place where a holder leaves the bus.
        EventBus.getDefault().unregister(this)
    }
}
