/*
 * Shows a guided-step screen with two checkable actions in one check set, preselected from the
 * clock flag held by ChannelController. A click stores the choice on ChannelController, posts a
 * HandleClockEvent on the default EventBus, and only then starts the server save.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction

import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.controller.ChannelController

import org.greenrobot.eventbus.EventBus

/**
 * Turns the always-shown clock on (action 1) or off (action 0); the flag is saved with the device
 * settings.
 */
class TimeViewSettingsChooser : GuidedStepSupportFragment() {

    override fun onCreateGuidance(savedInstanceState: Bundle?) = GuidanceStylist.Guidance(
        getString(R.string.clock), null, null, ContextCompat.getDrawable(requireContext(), R.drawable.selector_settings_clock))

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // The flag is read once, so exactly one of the two actions starts checked.
        val isOn = ChannelController.getIsClockAlwaysOn()
        // Both actions share one positive check set id, so leanback lets only one of them be
        // checked at a time.
        actions.add(GuidedAction.Builder(activity).id(1L).title(getString(R.string.settings_unlock_time_turn_on))
            .checkSetId(CLOCK_CHECK_SET).checked(isOn).build())
        actions.add(GuidedAction.Builder(activity).id(0L).title(getString(R.string.settings_unlock_time_turn_off))
            .checkSetId(CLOCK_CHECK_SET).checked(!isOn).build())
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        // Any id other than 1, and a null action, counts as off.
        val isOn = action?.id == 1L
        ChannelController.setIsClockAlwaysOn(isOn)
        // The event carries 2 for on and 0 for off, not the action id.
        EventBus.getDefault().post(HandleClockEvent(if (isOn) 2 else 0))
        SettingsHelper.saveSettingsOnServer()
    }

    override fun onProvideTheme(): Int {
        return R.style.Theme_Leanback_GuidedStep_Unlock
    }

    companion object {
        /**
         * Any positive value works as long as both actions use the same one.
         */
        private const val CLOCK_CHECK_SET = 14
    }
}
