/*
 * Shows the channels menu screen and closes it after two minutes without a key release. It routes
 * remote-control keys to the MainMenuBrowseFragment found in the layout. EventBus registration
 * runs from onStart to onStop. The close timer is posted in onResume, restarted on each key
 * release, and cancelled in onStop or by a StopHandlerEvent. Every call to finish also posts a
 * CloseMenuEvent.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

import androidx.lifecycle.MutableLiveData

import com.brivofen.android.ottplayer.CloseMenuEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.HeaderItemClickedEvent
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.MainMenuBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsRowFragment
import com.brivofen.android.ottplayer.utils.ExitAppUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ChannelsMenuActivity : LeanbackActivity() {

    /**
     * Set in onCreate by a safe cast, so it is null if the layout's fragment is not a
     * MainMenuBrowseFragment; back and navigation keys then fall through or do nothing.
     */
    private var mainFragment: MainMenuBrowseFragment? = null
    /**
     * Receives every non-null key event, both presses and releases, before any key handling runs.
     */
    val keyEventObserver = MutableLiveData<KeyEvent>()
    /**
     * Runs on the main looper, so the delayed finish happens on the UI thread.
     */
    private val closeChannelsMenuHandler = Handler(Looper.getMainLooper())
    private val closeChannelsMenuRunnable = Runnable {
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channels_list)
        val fragment = supportFragmentManager.findFragmentById(R.id.channel_list_browser_fragment)
        mainFragment = fragment as? MainMenuBrowseFragment
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        // Removing every pending callback means a stopped menu is never finished later by the
        // timer.
        closeChannelsMenuHandler.removeCallbacksAndMessages(null)
    }

    override fun onStart() {
        super.onStart()
        // This registration pairs with the unregister in onStop, so each start/stop cycle
        // registers exactly once.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // 2 * 60 * 1000 = 120000 ms, so the menu closes two minutes after resuming unless a key
        // release resets the timer.
        closeChannelsMenuHandler.postDelayed(closeChannelsMenuRunnable, 2 * 60 * 1000L)
    }

    /**
     * Shows the main fragment again if onPause hid it.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        mainFragment?.let {
            if (it.isHidden) {
                supportFragmentManager.beginTransaction().show(it).commit()
            }
        }
    }

    /**
     * Hides the main fragment only while its inner fragment is a SettingsRowFragment;
     * onResumeFragments shows it again.
     */
    override fun onPause() {
        super.onPause()
        mainFragment?.takeIf {
            it.getMainFragment() is SettingsRowFragment
        }?.let {
            supportFragmentManager.beginTransaction().hide(it).commit()
        }
    }

    /**
     * Only ACTION_UP restarts the close timer. The navigation keys below are consumed on both
     * press and release, but they act only on release.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event == null) return false
        keyEventObserver.value = event
        if (event.action == KeyEvent.ACTION_UP) {
            resetInactivityCloseMenuTimer()
        }

        // The numbers passed on are the menu ids understood by MainMenuBrowseFragment.openMenu
        when(event.keyCode){
            // On release, the fragment's onBack may consume the key. Presses and unconsumed
            // releases go to the default handling.
            KeyEvent.KEYCODE_BACK -> {
                if (event.action == KeyEvent.ACTION_UP) {
                    if (mainFragment?.onBack() == true) {
                        return true
                    }
                }
                return super.dispatchKeyEvent(event)
            }

            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_INFO,
            KeyEvent.KEYCODE_PROG_YELLOW -> {
                return handleNavigationButtonPressed(event, 3)
            }

            KeyEvent.KEYCODE_SEARCH -> {
                return handleNavigationButtonPressed(event, 2)
            }

            KeyEvent.KEYCODE_SETTINGS,
            KeyEvent.KEYCODE_PROG_RED -> {
                return handleNavigationButtonPressed(event, 4)
            }

            KeyEvent.KEYCODE_GUIDE,
            KeyEvent.KEYCODE_PROG_GREEN -> {
                return handleNavigationButtonPressed(event, 5)
            }

            KeyEvent.KEYCODE_PROG_BLUE -> {
                return handleNavigationButtonPressed(event, 1)
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Always returns true, so the key never reaches the default handling. For example, releasing
     * SEARCH calls openMenu(2), and the menu finishes only if that returns true.
     */
    private fun handleNavigationButtonPressed(event: KeyEvent, menuId: Int): Boolean {
        if (event.action == KeyEvent.ACTION_UP) {
            if (mainFragment?.openMenu(menuId) == true) {
                finish()
            }
        }
        return true
    }


    private fun resetInactivityCloseMenuTimer() {
        // Passing null removes every pending post, so at most one close is scheduled after this
        // runs.
        closeChannelsMenuHandler.removeCallbacksAndMessages(null)
        closeChannelsMenuHandler.postDelayed(closeChannelsMenuRunnable, 2 * 60 * 1000L)
    }

    /**
     * Both the timer and a successful navigation key come through here, so each of them posts a
     * CloseMenuEvent.
     */
    override fun finish() {
        super.finish()
        EventBus.getDefault().post(CloseMenuEvent())
    }

    /**
     * Cancels the close timer until the next key release or onResume posts it again.
     */
    @Subscribe
    fun stopCloseHandler(event: StopHandlerEvent) {
        closeChannelsMenuHandler.removeCallbacksAndMessages(null)
    }

    @Subscribe
    fun onHeaderItemClicked(event: HeaderItemClickedEvent) {
        // Only the category string "17" triggers the exit; other header clicks are ignored here.
        if (event.headerItemCategory == "17") {
            ExitAppUtil.exitApp(this)
        }
    }
}
