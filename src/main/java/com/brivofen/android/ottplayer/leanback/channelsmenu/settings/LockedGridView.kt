/*
 * A channel settings grid in which clicking the selected channel toggles its locked flag. Locking
 * happens at once, but unlocking first needs a correct password in a
 * ChannelPasswordDialogFragment. After each toggle, the settings are saved through SettingsHelper
 * and only the selected row is redrawn.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.model.ChannelItem

class LockedGridView(context: Context): AbstractChannelSettingsGridView(context) {

    init {
        // Selection starts at the first channel, and the grid takes focus so remote input reaches
        // it.
        selectedPosition = 0
        requestFocus()
        channelSettingsCardListener = object : ChannelSettingsCardListener {
            override fun onClickChannelSettings(v: View) {
                // With no channel list, channelItem is null and the else branch runs. The flag is
                // left unchanged, but the save and the redraw still happen.
                val channelItem = if (channelList != null) channelList.get(selectedPosition) else null
                val wasLocked = channelItem?.isLocked ?: false

                if (channelItem != null && wasLocked) {
                    val dialogFragment = ChannelPasswordDialogFragment.newInstance(channelItem)
                    // The dialog cannot be dismissed by cancelling, so it closes only through the
                    // password check. A wrong password leaves the flag as it was.
                    dialogFragment.setCancelable(false)
                    dialogFragment.setOnPasswordCheckListener { isPasswordCorrect ->
                        if (isPasswordCorrect) {
                            updateLockedState(channelItem, wasLocked)
                        }
                    }
                    // The grid's context must be a FragmentActivity, or this cast throws.
                    val fragmentManager = (getContext() as FragmentActivity).supportFragmentManager
                    dialogFragment.show(fragmentManager, "")
                } else {
                    updateLockedState(channelItem, wasLocked)
                }
            }
        }
    }

    private fun updateLockedState(channelItem: ChannelItem?, currentLockedState: Boolean) {
        // The new value is the opposite of the state captured before the dialog, not a fresh read
        // of the item.
        channelItem?.isLocked = !currentLockedState
        SettingsHelper.saveSettingsOnServer()
        adapter?.notifyItemChanged(selectedPosition)
    }

    // A getter, not a field: the base class reads it while it is being constructed.
    override val holderType: Int get() {
        return 3
    }

}
