package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.view.KeyEvent
import android.view.View

import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.model.ChannelItem

/**
 * OK on a card starts moving its channel; the D-pad or a typed number moves it, and OK again
 * renumbers the channels 1..n in their new order and saves them. BACK puts back the order from
 * before the move.
 */
class ReorderChannelsGridView(context: Context) : AbstractChannelSettingsGridView(context) {
    // A getter, not a field: the base class reads it while it is being constructed.
    override val holderType: Int get() = 1
    private var orderBeforeMove: List<ChannelItem>? = null

    var isReorderMode: Boolean = false
        set(value) {
            field = value
            // The moving card shows as selected.
            focusedChild?.isSelected = value
        }

    init {
        selectedPosition = 0
        requestFocus()
        channelSettingsCardListener = object : ChannelSettingsCardListener {
            override fun onClickChannelSettings(view: View) {
                isReorderMode = !isReorderMode
                // The snapshot is a new list, so later moves do not change it. The second OK saves
                // instead.
                if (isReorderMode) orderBeforeMove = ArrayList(channelList) else saveOrder()
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down is handled, so one press moves one step.
        if (isReorderMode && event.action == KeyEvent.ACTION_DOWN) {
            val step = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> -1
                KeyEvent.KEYCODE_DPAD_RIGHT -> 1
                KeyEvent.KEYCODE_DPAD_UP -> -COLUMNS
                KeyEvent.KEYCODE_DPAD_DOWN -> COLUMNS
                else -> 0
            }
            if (step != 0) {
                // Up and down move a whole row of COLUMNS cards. Targets past either end clamp to
                // the first or last card.
                moveSelectedChannel(selectedPosition + step)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Moves the channel being moved to the 1-based position number.
     */
    fun onNumberEvent(number: Int) {
        // A typed 1 goes to index 0; 0 or a number above the count clamps to the ends.
        moveSelectedChannel(number - 1)
    }

    fun restoreChannelOrderIfNotSaved() {
        val order = orderBeforeMove ?: return
        channelList?.clear()
        channelList?.addAll(order)
        orderBeforeMove = null
        adapter?.notifyDataSetChanged()
    }

    private fun moveSelectedChannel(target: Int) {
        val list = channelList ?: return
        val from = selectedPosition
        // Example: with 25 channels, target 30 gives 24 and target -3 gives 0.
        val to = target.coerceIn(0, list.size - 1)
        if (from == to) return
        // Moving from 2 to 5 puts that card at 5 and shifts the cards at 3..5 back one place.
        list.add(to, list.removeAt(from))
        adapter?.notifyItemMoved(from, to)
        selectedPosition = to
    }

    private fun saveOrder() {
        // Numbers follow the new list order, so the first card becomes 1.
        channelList?.forEachIndexed { index, channelItem -> channelItem.channelNumber = index + 1 }
        ChannelController.sortChannelList()
        SettingsHelper.saveSettingsOnServer()
        // Cleared so that a later restoreChannelOrderIfNotSaved does nothing.
        orderBeforeMove = null
        adapter?.notifyDataSetChanged()
    }

    companion object {
        // Cards per row, as set by AbstractChannelSettingsGridView.
        private const val COLUMNS = 10
    }
}
