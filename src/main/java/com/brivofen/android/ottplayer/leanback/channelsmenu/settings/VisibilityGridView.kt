package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.view.View

import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper

/**
 * A click hides or shows the selected channel and saves the settings.
 */
class VisibilityGridView(context: Context) : AbstractChannelSettingsGridView(context) {
    // A getter, not a field: the base class reads it while it is being constructed.
    override val holderType: Int get() = 2

    init {
        selectedPosition = 0
        requestFocus()
        channelSettingsCardListener = object : ChannelSettingsCardListener {
            override fun onClickChannelSettings(view: View) {
                // Does nothing when there is no channel list or no item at the selected position.
                val channelItem = channelList?.get(selectedPosition) ?: return
                // A channel with no visibility set counts as visible, so the first click hides it.
                channelItem.isVisible = !(channelItem.isVisible ?: true)
                SettingsHelper.saveSettingsOnServer()
                // Redraws only the toggled card.
                adapter?.notifyItemChanged(selectedPosition)
            }
        }
    }
}
