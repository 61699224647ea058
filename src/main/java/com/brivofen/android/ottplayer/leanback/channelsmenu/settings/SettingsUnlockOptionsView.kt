/*
 * A Leanback guided-step settings screen where the user keeps channels always locked or picks how
 * long an unlocked channel stays unlocked. It can also unlock every channel after a password
 * check. The shared value `ChannelController.unlockChannelPeriod` drives everything. It is read to
 * set the checked sub-actions, the descriptions and whether the duration row is enabled. It is
 * written whenever a sub-action is clicked, and each such click is then saved to the server.
 * `timeOptionsMap` links each on-screen duration label to its period in milliseconds, so a clicked
 * title can be turned back into a period.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.epggrid.epg.UnlockChannelEvent
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.utils.ToastUtil

import org.greenrobot.eventbus.EventBus

/**
 * The screen uses its own guidance stylist and its own theme.
 */
class SettingsUnlockOptionsView : GuidedStepSupportFragment() {

    /**
     * The check-set IDs 10 and 12 split the sub-actions into two radio groups (on/off and
     * duration). Top-level IDs 9, 11 and 13 lie outside the 1–8 range used by sub-actions, so the
     * two click handlers never confuse them.
     */
    private val ACTION_TIME_OPTIONS = 10
    private val ACTION_TIME_PICKER_OPTIONS = 12
    private val ACTION_ID_PARENT_CONTROL_ACTIONS = 11
    private val ACTION_ID_SET_TIME_ACTION = 13
    private val ACTION_ID_UNLOCK_ALL_CHANNELS = 9
    /**
     * The map is keyed by the localized label text, which is the same string used as each duration
     * sub-action's title.
     */
    private val timeOptionsMap = HashMap<String, Long>()

    override fun onCreateGuidanceStylist(): GuidanceStylist {
        return SettingsUnlockOptionsViewGuidanceStylist()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View? = super.onCreateView(inflater, container, savedInstanceState)
        if (view == null) {
            return null
        }

        // These views are looked up through the `msatpro` R class, not the app's own `R`, so that
        // layout must contain both IDs.
        val title: TextView = view.findViewById(com.brivofen.android.ottplayer.msatpro.R.id.subtitle_title)
        val image: ImageView = view.findViewById(com.brivofen.android.ottplayer.msatpro.R.id.subtitle_image)

        // With no attached context the drawable is null, and `setImageDrawable(null)` leaves the
        // image empty.
        val imageDrawable: Drawable? = context?.let {
            ContextCompat.getDrawable(
                it,
                R.drawable.ic_unlock_time_channels_focus
            )
        }

        title.text = resources.getString(R.string.settings_unlock_title)
        image.setImageDrawable(imageDrawable)
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The map is filled before `super.onCreate`, because the base guided-step `onCreate`
        // builds the actions, and `getIsTimeOptionChecked` needs the map at that point.
        timeOptionsMap[getString(R.string.five_min)] = 300000L
        timeOptionsMap[getString(R.string.ten_min)] = 600000L
        timeOptionsMap[getString(R.string.twenty_min)] =
            1200000L
        timeOptionsMap[getString(R.string.thirty_min)] =
            1800000L
        timeOptionsMap[getString(R.string.sixty_min)] = 3600000L
        // 86400000 ms is 24 hours. The duration description recognizes "until restart" only by
        // this exact value.
        timeOptionsMap[getString(R.string.settings_unlock_until_restart)] =
            86400000L
        super.onCreate(savedInstanceState)
    }

    /**
     * Rows are added in this order: always-locked toggle, duration picker, unlock-all. The
     * duration row starts disabled while always-locked is on.
     */
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        val alwaysLockedOptionsMenu: List<GuidedAction> = createAlwaysLockedSubactions()
        val timePickerOptionsMenu: List<GuidedAction> = createTimePickerSubActions()

        val always: GuidedAction = GuidedAction.Builder(activity)
            .id(ACTION_ID_PARENT_CONTROL_ACTIONS.toLong())
            .title(getString(R.string.settings_unlock_time_always))
            .description(
                getString(
                    getOnOffDescriptionId(
                        isAlwaysLockedOptionOn()
                    )
                )
            )
            .subActions(alwaysLockedOptionsMenu)
            .focusable(true)
            .build()
        actions.add(always)

        val timeSet: GuidedAction = GuidedAction.Builder(activity)
            .title(getString(R.string.settings_unlock_time_set))
            .id(ACTION_ID_SET_TIME_ACTION.toLong())
            .description(getCurrentActiveTimeOptionsDescription())
            .enabled(!isAlwaysLockedOptionOn())
            .subActions(timePickerOptionsMenu)
            .focusable(true)
            .build()
        actions.add(timeSet)

        val unlockAll: GuidedAction = GuidedAction.Builder(activity)
            .title(getString(R.string.settings_unlock_all))
            .id(ACTION_ID_UNLOCK_ALL_CHANNELS.toLong())
            .focusable(true)
            .build()
        actions.add(unlockAll)
    }

    /**
     * Sub-action IDs 3 to 8 follow the map's order from five minutes to "until restart".
     * `onSubGuidedActionClicked` handles that whole range with one lookup by title.
     */
    private fun createTimePickerSubActions(): ArrayList<GuidedAction> {
        val timePickerOptionsMenu: ArrayList<GuidedAction> = ArrayList()

        val time5: GuidedAction = GuidedAction.Builder(activity)
            .id(3)
            .title(getString(R.string.five_min))
            .checked(getIsTimeOptionChecked(getString(R.string.five_min)))
            .checkSetId(ACTION_TIME_PICKER_OPTIONS)
            .build()
        val time10: GuidedAction = GuidedAction.Builder(activity)
            .id(4)
            .title(getString(R.string.ten_min))
            .checked(getIsTimeOptionChecked(getString(R.string.ten_min)))
            .checkSetId(ACTION_TIME_PICKER_OPTIONS)
            .build()
        val time20: GuidedAction = GuidedAction.Builder(activity)
            .id(5)
            .title(getString(R.string.twenty_min))
            .checked(getIsTimeOptionChecked(getString(R.string.twenty_min)))
            .checkSetId(ACTION_TIME_PICKER_OPTIONS)
            .build()
        val time30: GuidedAction = GuidedAction.Builder(activity)
            .id(6)
            .title(getString(R.string.thirty_min))
            .checked(getIsTimeOptionChecked(getString(R.string.thirty_min)))
            .checkSetId(ACTION_TIME_PICKER_OPTIONS)
            .build()
        val time60: GuidedAction = GuidedAction.Builder(activity)
            .id(7)
            .title(getString(R.string.sixty_min))
            .checked(getIsTimeOptionChecked(getString(R.string.sixty_min)))
            .checkSetId(ACTION_TIME_PICKER_OPTIONS)
            .build()
        val restart: GuidedAction = GuidedAction.Builder(activity)
            .id(8)
            .title(getString(R.string.settings_unlock_until_restart))
            .checked(getIsTimeOptionChecked(getString(R.string.settings_unlock_until_restart)))
            .checkSetId(ACTION_TIME_PICKER_OPTIONS)
            .build()

        timePickerOptionsMenu.add(time5)
        timePickerOptionsMenu.add(time10)
        timePickerOptionsMenu.add(time20)
        timePickerOptionsMenu.add(time30)
        timePickerOptionsMenu.add(time60)
        timePickerOptionsMenu.add(restart)

        return timePickerOptionsMenu
    }

    /**
     * ID 2 turns always-locked on and ID 1 turns it off. Exactly one of the two starts checked,
     * based on the current period.
     */
    private fun createAlwaysLockedSubactions(): ArrayList<GuidedAction> {
        val alwaysOnOptionsMenu: ArrayList<GuidedAction> = ArrayList()


        val turnOnOption: GuidedAction = GuidedAction.Builder(activity)
            .id(2L)
            .title(getString(R.string.settings_unlock_time_turn_on))
            .checked(isAlwaysLockedOptionOn())
            .checkSetId(ACTION_TIME_OPTIONS)
            .build()
        val turnOffOptions: GuidedAction = GuidedAction.Builder(activity)
            .id(1L)
            .title(getString(R.string.settings_unlock_time_turn_off))
            .checked(!isAlwaysLockedOptionOn())
            .checkSetId(ACTION_TIME_OPTIONS)
            .build()

        alwaysOnOptionsMenu.add(turnOnOption)
        alwaysOnOptionsMenu.add(turnOffOptions)
        return alwaysOnOptionsMenu
    }

    // An unlock period of 1000 ms marks the "always locked" setting
    private fun isAlwaysLockedOptionOn(): Boolean {
        return ChannelController.unlockChannelPeriod == 1000L
    }

    private fun getCurrentActiveTimeOptionsDescription(): String {
        // When always-locked is on, the row shows the five-minute text, which is the period that
        // turning the lock off restores.
        val descriptionText: String = if (ChannelController.unlockChannelPeriod == 1000L) {
            " ${FormatterHelper.formatDateToMinutes(300000L)}  ${getString(R.string.minutes)}"
        } else if (ChannelController.unlockChannelPeriod == timeOptionsMap.get(
                getString(R.string.settings_unlock_until_restart)
            )
        ) {
            getString(R.string.settings_unlock_until_restart)
        } else {
            " ${ChannelController.unlockChannelPeriod!! / 60000}  ${getString(
                R.string.minutes
            )}"
        }

        return descriptionText
    }

    private fun getIsTimeOptionChecked(key: String): Boolean {
        // An option is checked only when its label's period equals the current period exactly, so
        // at most one duration is checked at a time.
        return timeOptionsMap.get(key) == ChannelController.unlockChannelPeriod
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        super.onGuidedActionClicked(action)

        action?.let {
            // Only the unlock-all row is handled here. The other top-level rows work through their
            // sub-actions.
            when (action.id) {
                ACTION_ID_UNLOCK_ALL_CHANNELS.toLong() -> {
                    val channelPasswordDialogFragment =
                        ChannelPasswordDialogFragment.newInstance(ChannelController.getChannel())

                    // Because it cannot be cancelled, the dialog closes only through the password
                    // check.
                    channelPasswordDialogFragment.setCancelable(false)
                    channelPasswordDialogFragment.setOnPasswordCheckListener { isConfirmed ->
                        if (isConfirmed) {
                            // The last-played channel gets an `UnlockChannelEvent` before all
                            // channels are unlocked, and only if that channel was locked.
                            val channel =
                                ChannelController.getChannelByIndex(ChannelController.getLastPlayedChannelIndex())
                            if (channel.isLocked) {
                                EventBus.getDefault().post(UnlockChannelEvent(channel))
                            }
                            ChannelController.unlockAllChannels()
                            // The password callback may run after the fragment is detached, so the
                            // toast is shown only while a context exists.
                            context?.let {
                                val message = this.getString(R.string.unlock_all_channels_success)
                                ToastUtil.showStyledToastMessage(it, message)
                            }
                        }
                    }

                    // The host context must be a `FragmentActivity` for this cast to succeed.
                    val manager: FragmentManager = (context as FragmentActivity).supportFragmentManager
                    channelPasswordDialogFragment.show(manager, "")
                }
            }
        }
    }

    override fun onSubGuidedActionClicked(action: GuidedAction?): Boolean {
        // Row positions are looked up on every click, so the two notify calls below always target
        // the current rows.
        val parentControlItemPosition = findActionPositionById(ACTION_ID_PARENT_CONTROL_ACTIONS.toLong())
        val parentControlItem = actions.get(parentControlItemPosition)

        val durationTimeItemPosition = findActionPositionById(ACTION_ID_SET_TIME_ACTION.toLong())
        val durationTimeItem = actions.get(durationTimeItemPosition)

        when (action?.id) {
            2L -> {
                // Turning the lock on stores the 1000 ms marker and disables the duration row,
                // since no duration applies.
                parentControlItem.description = getString(getOnOffDescriptionId(action.isChecked))
                ChannelController.unlockChannelPeriod = 1000L
                durationTimeItem.isEnabled = false
            }
            1L -> {
                parentControlItem.description = getString(getOnOffDescriptionId(!action.isChecked))
                // Turning the lock off resets the period to five minutes (300000 ms) and
                // re-enables the duration row.
                ChannelController.unlockChannelPeriod = 300000L
                durationTimeItem.isEnabled = true
                durationTimeItem.description = getCurrentActiveTimeOptionsDescription()
                // Each duration option's check is recomputed from its title, so after the reset
                // above only the five-minute option stays checked.
                durationTimeItem.subActions?.forEach { it.isChecked = getIsTimeOptionChecked(it.title.toString()) }
            }
            in 3L..8L -> {
                // The clicked title is mapped back to milliseconds. For example, the thirty-minute
                // label gives 1800000, which the description then shows as 30 minutes.
                ChannelController.unlockChannelPeriod = timeOptionsMap.get(action!!.title.toString())
                durationTimeItem.description = getCurrentActiveTimeOptionsDescription()
            }
        }

        // Both rows are refreshed so that changed descriptions and enabled states are redrawn.
        notifyActionChanged(parentControlItemPosition)
        notifyActionChanged(durationTimeItemPosition)
        // Settings are saved on the server after every sub-action click, even when the period did
        // not change.
        SettingsHelper.saveSettingsOnServer()
        // The base implementation's result decides whether the sub-action list collapses after the
        // click.
        return super.onSubGuidedActionClicked(action)
    }

    /**
     * The same on/off strings serve both as the always-locked row's description and as the titles
     * of its two sub-actions.
     */
    private fun getOnOffDescriptionId(isTurnOn: Boolean): Int {
        val descriptionId = if (isTurnOn) {
            R.string.settings_unlock_time_turn_on
        } else {
            R.string.settings_unlock_time_turn_off
        }
        return descriptionId
    }

    override fun onProvideTheme(): Int {
        return R.style.Theme_Leanback_GuidedStep_Unlock
    }
}
