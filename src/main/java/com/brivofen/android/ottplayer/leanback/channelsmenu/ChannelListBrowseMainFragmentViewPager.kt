/*
 * A ViewPager that turns every page change into an animated fake drag and lets a listener veto the
 * change first. setCurrentItem asks the listener and then drags one page toward the target. The
 * ValueAnimator turns pixel steps into fakeDragBy calls, and key events are swallowed while a drag
 * runs.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.animation.DecelerateInterpolator
import androidx.viewpager.widget.ViewPager
import com.brivofen.android.ottplayer.R

class ChannelListBrowseMainFragmentViewPager : ViewPager {
    var onSetCurrentItemListener: OnSetCurrentItemListener? = null

    private var mFakeDragAnimator: Animator? = null
    /**
     * Last animated pixel value, so each update drags only by the increment since the previous
     * frame.
     */
    private var mLastDragPosition = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * smoothScroll is ignored and every change is animated. The drag moves one page even when the
     * target is further away.
     */
    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        // The listener may consume the page change (e.g. locked or inaccessible channel)
        if (onSetCurrentItemListener != null && onSetCurrentItemListener!!.onSetCurrentItem(item)) {
            return
        }

        if (item != currentItem) {
            // For example, going from page 0 to 1 gives forward = true and a drag toward the next
            // page.
            fakeDragToItem(item > currentItem, 1)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Keys are consumed during the drag, so focus or paging input cannot interfere with the
        // animation.
        if (isFakeDragging) {
            return true
        }

        return super.dispatchKeyEvent(event)
    }

    private fun fakeDragToItem(forward: Boolean, pageCount: Int) {
        // Cancelling the previous animator runs its cancel callback, which ends its drag before a
        // new one begins.
        mFakeDragAnimator?.cancel()
        mFakeDragAnimator = null
        mLastDragPosition = 0

        // If beginFakeDrag fails, for example because the user is already dragging, no animation
        // starts and the page stays.
        if (beginFakeDrag()) {
            mFakeDragAnimator = getFakeDragAnimator(forward, pageCount).also { it.start() }
        }
    }

    private fun getFakeDragAnimator(forward: Boolean, pageCount: Int): Animator {
        val duration =
            context.resources.getInteger(R.integer.channel_list_main_fragment_page_flip_animation_duration_ms)
        // Animates from 0 to the pager width in pixels, which is one page per cycle; the duration
        // comes from a resource.
        return ValueAnimator.ofInt(0, width).let { animator ->
            animator.apply {
                setDuration(duration.toLong())
                // With pageCount 1 there is no repeat.
                setRepeatCount(pageCount - 1)
                setInterpolator(DecelerateInterpolator())
                addUpdateListener { animation: ValueAnimator ->
                    (animation.animatedValue as? Int)?.let {
                        // For example, frame values 0, 120 and 300 give drags of 120 and 180.
                        // Forward drags are negative because moving the content left brings the
                        // next page in.
                        val delta = (it - mLastDragPosition).toFloat()
                        mLastDragPosition = it

                        if (delta > 0) {
                            fakeDragBy(delta * if (forward) -1 else 1)
                        }
                    }
                }

                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    // Ending the drag lets the pager settle on the page the drag reached.
                    override fun onAnimationEnd(animation: Animator) {
                        if (isFakeDragging) {
                            endFakeDrag()
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        if (isFakeDragging) {
                            endFakeDrag()
                        }
                    }

                    // Each repeat ends the current drag and starts a fresh one from 0, so every
                    // cycle moves one page.
                    override fun onAnimationRepeat(animation: Animator) {
                        if (isFakeDragging) {
                            endFakeDrag()
                        }

                        mLastDragPosition = 0
                        beginFakeDrag()
                    }
                })
            }
            animator
        }
    }

    /**
     * Returning true tells the pager the change was handled and must not be performed.
     */
    interface OnSetCurrentItemListener {
        fun onSetCurrentItem(item: Int): Boolean
    }
}
