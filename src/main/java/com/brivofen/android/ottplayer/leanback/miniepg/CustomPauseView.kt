/*
 * Flashes a large play or pause icon over the player and then hides itself. Each show call swaps
 * in the icon and resets the image to a tiny, fully opaque state. It then makes the overlay
 * visible, grows the image while fading it, and hides the overlay again at the end.
 */
package com.brivofen.android.ottplayer.leanback.miniepg

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.brivofen.android.ottplayer.R

class CustomPauseView(context: Context) : FrameLayout(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.item_play, this, true)
        this.visibility = View.GONE
    }

    fun showPauseAnimation() {
        prepareForAnimation(context.getDrawable(R.drawable.pause_big))
        animateShow()
    }

    fun showPlayAnimation() {
        prepareForAnimation(context.getDrawable(R.drawable.play_big))
        animateShow()
    }

    /**
     * Shows the view and resets the image to its starting state for the animation.
     */
    private fun prepareForAnimation(drawable: Drawable?) {
        visibility = View.VISIBLE
        // The reset to a tenth of full size and full opacity gives the animation its starting
        // point. Without it, a second flash would start from the previous end state (scale 1,
        // alpha 0.2) and show almost no motion.
        findViewById<ImageView>(R.id.playImageView).scaleX = 0.1f
        findViewById<ImageView>(R.id.playImageView).scaleY = 0.1f
        findViewById<ImageView>(R.id.playImageView).setImageDrawable(drawable)
        findViewById<ImageView>(R.id.playImageView).alpha = 1.0f
    }

    /**
     * Grows and fades out the image, then hides the view.
     */
    private fun animateShow() {
        ViewCompat.animate(findViewById<ImageView>(R.id.playImageView))
                .scaleX(1f)
                .scaleY(1f)
                .alpha(0.2f)
                .setDuration(DateUtils.SECOND_IN_MILLIS / 2)
                .withEndAction { visibility = View.GONE }
    }
}
