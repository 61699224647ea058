/*
 * Binds one channel's row in the EPG grid: a horizontal list of that channel's programmes, or a
 * paid or locked overlay when the channel can't be shown. onBind and onChannelUnlocked refresh the
 * lock flag and set the overlay. Only for an open, non-empty row do they copy the programmes into
 * the list the adapter was built with and scroll to the programme airing at the model's start
 * time. The holder and its adapter register on the default EventBus at construction and stay
 * registered until an UnsubscribeEvent. Until then, scroll and selection events reach every live
 * row on the main thread.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder
import com.brivofen.android.ottplayer.views.MontserratTextView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EpgGridViewHolder(view: View) : BaseViewHolder<EpgModel>(view) {

    /**
     * Set by onBind and cleared by onUnbind; the event handlers return early while it is null, so
     * an unbound row ignores bus events.
     */
    private var channelEpgModel: EpgModel? = null
    private val epgData: MutableList<EPG> = mutableListOf()
    private val adapter = SingleEpgAdapter(epgData)

    init {
        itemView.findViewById<RecyclerView>(R.id.singleEpgRecycler).layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        itemView.findViewById<RecyclerView>(R.id.singleEpgRecycler).adapter = adapter
        // EventBus throws if the same subscriber is registered twice, so this runs once per
        // holder; onUnsubscribe undoes both registrations.
        EventBus.getDefault().register(this)
        EventBus.getDefault().register(adapter)
    }

    override fun onBind(model: EpgModel) {
        channelEpgModel = model
        // The lambda is re-evaluated on each bind, so the cached flag follows the current lock
        // state rather than the value taken when the model was built.
        model.gridVisibleIsLocked = model.isLocked.invoke()
        updateLockedPaidStatus(model.gridVisibleIsLocked, model.access)
        val epgItem = model.epgItem
        val epgAdapter = itemView.findViewById<RecyclerView>(R.id.singleEpgRecycler).adapter as SingleEpgAdapter
        // An access of 0 marks a paid channel; locked, paid or empty rows skip loading and
        // scrolling and show only the overlay set above.
        if (epgItem.isNotEmpty() && !model.gridVisibleIsLocked  && model.access!=0) {
            loadEpgData(model, epgAdapter)
            showEpgs(model)
        }

    }

    private fun updateLockedPaidStatus(locked: Boolean, access: Int) {
        val isHidden = locked || access == 0
        prepareEpgFieldsLockedPaidChannel(isHidden)

        // Paid wins over locked: access 0 with locked true shows the paid text, and an open
        // channel gets an empty string so no old message remains.
        val newText: String = when {
            access == 0 -> itemView.context.resources.getString(R.string.paid_channel)
            locked -> itemView.context.resources.getString(R.string.locked_channel)
            else -> ""
        }
        itemView.findViewById<MontserratTextView>(R.id.lockedChannelTextView).text = newText
    }


    private fun loadEpgData(data: EpgModel, epgAdapter: SingleEpgAdapter) {

        // Clearing first replaces the previous channel's programmes instead of appending;
        // notifyDataSetChanged is needed because the list is changed in place.
        epgData.clear()
         epgData.addAll(data.epgItem )
        epgAdapter.setItem(data)
        epgAdapter.setStartTime(data.startTime)
        epgAdapter.notifyDataSetChanged()
    }

    // EPG start/stop are in seconds, the model's startTime is in milliseconds
    private fun showEpgs(data: EpgModel) {
        var selectedEpg = 0
        var scrollPixels = 0


        // A programme covers start to stop in milliseconds, and the -1 excludes the stop instant;
        // if several match, the last wins, and if none matches, selectedEpg stays 0, the first
        // programme.
        data.epgItem.forEachIndexed { index, epg ->
            if(epg.start * 1000 <= data.startTime && data.startTime <= epg.stop * 1000 - 1)
                selectedEpg = index

        }

        if(data.epgItem[selectedEpg].start < data.startTime)
            // Minutes already elapsed, by integer division, times pixels per minute
            // (half_hour_width / 30). For example, 900000 ms in with half_hour_width 300 px gives
            // 15 * 10 = 150, and the negative offset pulls the programme 150 px left.
            scrollPixels = (((data.startTime-data.epgItem[selectedEpg].start*1000)/60000) * (itemView.context.resources.getDimension(R.dimen.half_hour_width) / 30)).toInt()

        (itemView.findViewById<RecyclerView>(R.id.singleEpgRecycler).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(selectedEpg,-scrollPixels)

    }


    private fun updateLockedStatus(isLocked: Boolean) {
        prepareEpgFieldsLockedPaidChannel(isLocked)
        itemView.findViewById<MontserratTextView>(R.id.lockedChannelTextView).text = itemView.context.resources.getString(R.string.locked_channel)
    }

    private fun prepareEpgFieldsLockedPaidChannel(isRestricted: Boolean) {
        // Restricted rows show the message and border over an opaque background; open rows hide
        // both and go transparent.
        val visibility = if (isRestricted) View.VISIBLE else View.GONE
        val color = if (isRestricted) R.color.channel_holder_background else R.color.transparent
        itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, color))
        itemView.findViewById<MontserratTextView>(R.id.lockedChannelTextView).visibility = visibility
        itemView.findViewById<View>(R.id.lockedBorder).visibility = visibility
    }

    override fun onUnbind() {
        channelEpgModel = null
        epgData.clear()
        // Resetting the adapter's model and start time leaves a recycled row with nothing to draw
        // until the next onBind.
        adapter.setItem(null)
        adapter.setStartTime(null)
        adapter.notifyDataSetChanged()
    }

    fun setViewPool(pool: RecyclerView.RecycledViewPool) {
        // Lets the rows' inner lists share programme views when the same pool is passed to every
        // holder.
        itemView.findViewById<RecyclerView>(R.id.singleEpgRecycler).setRecycledViewPool(pool)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScroll(event: HorizontalScrollEvent) {
        val channel = channelEpgModel ?: return
        (itemView.findViewById<RecyclerView>(R.id.singleEpgRecycler).adapter as SingleEpgAdapter).setStartTime(event.newStartTime)
        // Day scrolls reposition through showEpgs using the model's own startTime; other scrolls
        // shift the inner list by the event's pixel count, the same for every row.
        if (event.isDayScroll) {
            // Like onBind, an empty row has no EPG to position.
            if (channel.epgItem.isNotEmpty()) showEpgs(channel)
        } else {
            itemView.findViewById<RecyclerView>(R.id.singleEpgRecycler).scrollBy(event.scrollPixels, 0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEpgSelected(event: EpgSelectedEvent) {
        val currentChannelEpgModel = channelEpgModel ?: return
        // EpgModel doesn't override equals, so this is an identity check: only the row bound to
        // the very model in the event counts as selected.
        val selected = event.selectedItem == currentChannelEpgModel
        val focus = event.hasFocus
        var color = R.color.white
        var background: Drawable? = null

        // Selected and focused gets the highlighted border and white text; the other three cases
        // use the plain border with a text color for selected only, focus elsewhere, or neither.
        when {
            selected && focus -> {
                color = R.color.white
                background = ContextCompat.getDrawable(itemView.context, R.drawable.single_epg_border_selected)
            }
            selected -> {
                color = R.color.menu_icon_inactive
                background = ContextCompat.getDrawable(itemView.context, R.drawable.single_epg_border)
            }
            focus -> {
                color = R.color.epg_grid_inactive_color
                background = ContextCompat.getDrawable(itemView.context, R.drawable.single_epg_border)
            }
            else -> {
                color = R.color.menu_icon_fade_out
                background = ContextCompat.getDrawable(itemView.context, R.drawable.single_epg_border)

            }
        }
        itemView.findViewById<MontserratTextView>(R.id.lockedChannelTextView).setTextColor(ContextCompat.getColor(itemView.context, color))
        itemView.findViewById<View>(R.id.lockedBorder).background = background
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChannelUnlocked(event: UnlockChannelEvent) {
        // Like onBind, EPGs are reloaded only for a row that is not empty, locked or paid.
        val model = channelEpgModel ?: return
        
        // The lock is read again because the unlock may have changed it; the overlay is updated
        // even when the row then returns early.
        model.gridVisibleIsLocked = model.isLocked.invoke()
        
        updateLockedPaidStatus(model.gridVisibleIsLocked, model.access)
        if (model.epgItem.isEmpty() || model.gridVisibleIsLocked || model.access == 0) return
        val epgAdapter = itemView.findViewById<RecyclerView>(R.id.singleEpgRecycler).adapter as SingleEpgAdapter
        loadEpgData(model,epgAdapter)
        showEpgs(model)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUnsubscribe(event: UnsubscribeEvent) {
        // After this the holder and its adapter get no more bus events; only init registers them,
        // so they are not registered again.
        EventBus.getDefault().unregister(this)
        EventBus.getDefault().unregister(adapter)
    }
}
