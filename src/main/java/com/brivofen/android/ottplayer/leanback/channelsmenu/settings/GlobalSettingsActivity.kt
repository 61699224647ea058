/*
 * Opens one global settings screen, picked by the card id passed in the launching intent, inside
 * the container from the activity_global_settings layout. Some ids load a fragment, some add a
 * custom view, and the audio, video and subtitles ids start an asynchronous request through MHApi.
 * When that request succeeds, the returned names are turned into Item rows. The row that matches
 * the current default from ChannelController is marked checked, and the rows are shown in a
 * ChannelSettingsChooserFragment added as the guided-step root. A Firebase trace measures only the
 * synchronous setup in onCreate, not the network loads.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.leanback.app.GuidedStepSupportFragment

import com.google.firebase.perf.FirebasePerformance
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.GlobalSettingsListResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.ChannelSettingsChooserFragment
import com.brivofen.android.ottplayer.leanback.Item
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity

import retrofit2.Call

class GlobalSettingsActivity: LeanbackActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The trace starts before super.onCreate and stops after the dispatch below, so it covers
        // layout inflation and fragment setup but not any list request still running.
        val trace = FirebasePerformance.startTrace("Global Settings")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_global_settings)

        // When the extra is absent, cardId is 0. The when below has no else branch, so an id that
        // matches no constant leaves the container empty.
        val cardId = intent.getIntExtra(CARD_ID_KEY, 0)

        when (cardId) {
            TIME_CARD_ID -> {
                replaceFragment(TimeViewSettingsChooser())
            }
            PIN_CARD_ID -> {
                // Keeps the soft keyboard hidden when the PIN view first gets the window.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                loadCustomView(CustomChangePinView(this))
            }
            UNLOCK_CARD_ID -> {
                replaceFragment(SettingsUnlockOptionsView())
            }
            ACOUNT_PASS_CARD_ID -> {
                loadCustomView(ChangeUserPasswordView(this))
            }
            RESTORE_CARD_ID -> {
                replaceFragment(RestoreSettingsView())
            }
            // default audio, video and subtitles settings
            AUDIO_CARD_ID, VIDEO_CARD_ID, SUBS_CARD_ID -> {
                startGlobalSettingsChooser(cardId)
            }
        }

        trace.stop()
    }

    /**
     * Adds the view on top of whatever the container already holds; nothing is removed first.
     */
    private fun loadCustomView(customView: View) {
        findViewById<FrameLayout>(R.id.global_settings_container).addView(customView)
    }

    /**
     * replace removes any fragment already in the container, and commit runs the transaction
     * asynchronously, after onCreate returns.
     */
    private fun replaceFragment(fragment: Fragment) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(com.brivofen.android.ottplayer.msatpro.R.id.global_settings_container, fragment)
        fragmentTransaction.commit()
    }

    private fun startGlobalSettingsChooser(cardId: Int) {
        // The defaults are read synchronously so that the name of the checked row is known before
        // the list request returns.
        val defaultSettings = ChannelController.getDefaultSettings()
        when (cardId) {
            AUDIO_CARD_ID -> {
                openAudio(defaultSettings.audio)
            }
            VIDEO_CARD_ID -> {
                openResolution(defaultSettings.video)
            }
            SUBS_CARD_ID -> {
                openSubs(defaultSettings.subtitles)
            }
        }
    }

    private fun openResolution(checkedItemName: String) {
        val target = object : ARestService.WrapperCallback<GlobalSettingsListResponse> {
            override fun success(response: GlobalSettingsListResponse) {
                val itemList = getResolutionList(response, checkedItemName)
                // 2: resolution chooser
                openGuidedFragment(2, itemList)
            }
            // On failure nothing is opened, so the container stays empty.
            override fun failure(call: Call<GlobalSettingsListResponse>, t: Throwable) {}
        }

        MHApi.getInstance().getDefaultVideoList(target)
    }

    private fun openAudio(checkedItemName: String) {
        val target = object : ARestService.WrapperCallback<GlobalSettingsListResponse> {
            override fun success(response: GlobalSettingsListResponse) {
                // 1: audio chooser
                val itemList = getTextItemsList(response, checkedItemName, 1)
                openGuidedFragment(1, itemList)
            }
            override fun failure(call: Call<GlobalSettingsListResponse>, t: Throwable) {}
        }

        // The audio chooser is filled from the audio list endpoint.
        MHApi.getInstance().getDefaultAudioList(target)
    }

    private fun openSubs(checkedItemName: String) {
        val target = object : ARestService.WrapperCallback<GlobalSettingsListResponse> {
            override fun success(response: GlobalSettingsListResponse) {
                // 3: subtitles chooser
                val itemList = getTextItemsList(response, checkedItemName, 3)
                openGuidedFragment(3, itemList)
            }
            override fun failure(call: Call<GlobalSettingsListResponse>, t: Throwable) {}
        }

        // The subtitles chooser is filled from the subtitles list endpoint.
        MHApi.getInstance().getDefaultSubsList(target)
    }

    /**
     * Type 1 labels the "und" row with the default string, any other type with the off string.
     * Every "zxx" entry is dropped. Example: data ["und","eng","zxx"], checked "zxx", type 1 gives
     * [default (checked,-1,-1), "eng" (unchecked,-4,-4)]. A null data list gives an empty list.
     */
    private fun getTextItemsList(response: GlobalSettingsListResponse, checkedItemName: String?, constantType: Int): ArrayList<Item> {
        val textItems = ArrayList<Item>()
        val defaultResource =
            if (constantType == 1) R.string.track_selection_default else R.string.track_selection_off
        val dataList = response.getData()
        if (dataList != null) {
            for (name in dataList) {
                val isChecked = name == checkedItemName
                // This does not depend on the loop variable. Checked "und" or "zxx" both mark the
                // single "und" row.
                val isOffChecked = checkedItemName == "und" || checkedItemName == "zxx"
                val textItem: Item = if (name == "und") {
                    Item(resources.getString(defaultResource), isOffChecked, -1, -1)
                } else if (name == "zxx") {
                    continue
                } else {
                    Item(name, isChecked, -4, -4)
                }
                textItems.add(textItem)
            }
        }
        return textItems
    }

    /**
     * Only "auto" gets the special label and the -2 ids. Example: data ["auto","720p"], checked
     * "und" gives [auto (checked), "720p" (unchecked)]. Checked "720p" marks only the "720p" row.
     */
    private fun getResolutionList(response: GlobalSettingsListResponse, checkedItemName: String?): ArrayList<Item> {
        val resolutionItems = ArrayList<Item>()
        val isOffChecked = checkedItemName == "auto" || checkedItemName == "zxx" || checkedItemName == "und"
        val dataList = response.getData()
        if (dataList != null) {
            for (quality in dataList) {
                val isChecked = quality == checkedItemName
                val textItem: Item = if (quality == "auto") {
                    Item(resources.getString(R.string.track_selection_auto), isOffChecked, -2, -2)
                } else {
                    Item(quality, isChecked, -4, -4)
                }
                resolutionItems.add(textItem)
            }
        }
        return resolutionItems
    }

    /**
     * constantId becomes the fragment's type (1 audio, 2 resolution, 3 subtitles). The rows travel
     * in the arguments under "list". The listener receives both the fragment and this activity.
     */
    private fun openGuidedFragment(constantId: Int, items: ArrayList<Item>) {
        val settingsChooser = ChannelSettingsChooserFragment()
        settingsChooser.type = constantId
        settingsChooser.setiGuidedActionsClicked(OpenGuidedFragmentListener(settingsChooser, this))
        val bundle = Bundle()
        bundle.putParcelableArrayList("list", items)
        settingsChooser.setArguments(bundle)

        // Adding as root places the chooser in the same container used by the other card types.
        GuidedStepSupportFragment.addAsRoot(this, settingsChooser, com.brivofen.android.ottplayer.msatpro.R.id.global_settings_container)
    }

}
