package com.brivofen.android.ottplayer.loadingtutorial

import androidx.annotation.StringRes
import com.brivofen.android.ottplayer.R

/**
 * The texts of the loading screen: remote-control tips and the loading text, each handed out in
 * turn.
 */
object LoginTutorialRepository {

    /**
     * Every tip opens with the same start text; only the button and description differ.
     */
    private val tutorials = listOf(
            LoginTutorialModel(R.string.login_tutorial_start, R.string.login_tutorial_button_menu, R.string.login_tutorial_menu),
            LoginTutorialModel(R.string.login_tutorial_start, R.string.login_tutorial_button_guide, R.string.login_tutorial_guide),
            LoginTutorialModel(R.string.login_tutorial_start, R.string.login_tutorial_button_blue, R.string.login_tutorial_channel_list),
            LoginTutorialModel(R.string.login_tutorial_start, R.string.login_tutorial_button_red, R.string.login_tutorial_settings),
            LoginTutorialModel(R.string.login_tutorial_start, R.string.login_tutorial_button_digits, R.string.login_tutorial_digits))

    private val loadingTextIds = listOf(R.string.login_loading_0, R.string.login_loading_1, R.string.login_loading_2, R.string.login_loading_3)

    /**
     * Object-wide counters: the order carries on across loading screens for as long as the process
     * lives.
     */
    private var tutorialIndex = 0
    private var loadingTextIndex = 0

    /**
     * A short update shows no tip: the model without a description gives no text.
     */
    fun getNextTutorial(isLong: Boolean): LoginTutorialModel {
        if (!isLong) return LoginTutorialModel(R.string.login_tutorial_start)
        // Cycles through the five tips, so the sixth long call gives the first again; short calls
        // do not advance the index.
        return tutorials[tutorialIndex++ % tutorials.size]
    }

    @StringRes
    fun getNextLoadingTextId(): Int = loadingTextIds[loadingTextIndex++ % loadingTextIds.size]
}
