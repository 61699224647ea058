package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.view.View

/**
 * Scales the view up and raises it while it has focus.
 */
class ViewFocusAnimator(private val view: View) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        val scale = if (hasFocus) 1.1f else 1f
        // Animates the view passed to the constructor, not v, so the listener may sit on another
        // view; 150 ms each way.
        view.animate().scaleX(scale).scaleY(scale).translationZ(if (hasFocus) 8f else 0f).setDuration(150).start()
    }
}
