/*
 * Gives a view a divider background through a helper shared by all implementers. From API 23 the
 * resource is set whole. Below that, an InsetDrawable keeps a strip on the left edge and is
 * rebuilt on size changes by the companion, which is one layout listener shared across views.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat
import com.brivofen.android.ottplayer.R

interface DividerFragment {
	/****************************************
	 * Public functions
	 ****************************************/
	fun setDividerVisibility(isVisible: Boolean)

	companion object: View.OnLayoutChangeListener {
		/****************************************
		 * Static functions
		 ****************************************/
		fun setBackground(isVisible: Boolean, view: View?, context: Context?) {
			// With no view or context nothing happens, so callers may call this before the view
			// exists.
			view ?: return
			context ?: return

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				view.background = if (isVisible) ContextCompat.getDrawable(context, R.drawable.headers_background) else null
			} else {
				// Removing first leaves at most one registration per view when this call repeats.
				view.removeOnLayoutChangeListener(this)
				if (isVisible) { //Below M the background is an InsetDrawable that is rebuilt on every size change
					if (view.measuredWidth > 0 && view.measuredHeight > 0) {
						setBackgroundWithInsetDrawable(view)
					}
					view.addOnLayoutChangeListener(this)
				} else {
					view.background = null
				}
			}
		}

		private fun setBackgroundWithInsetDrawable(view:View) {
			val background = ContextCompat.getDrawable(view.context, R.drawable.headers_background)
			// A 400 px wide view with a 2 px dimension gives a right inset of 398, which leaves a
			// 2 px strip at the left.
			val inset = view.width - view.resources.getDimensionPixelSize(R.dimen.main_menu_divider_width)
			val drawable = InsetDrawable(background, 0, 0, inset, 0)
			view.background = drawable
			val padding = Rect()
			if (drawable.getPadding(padding)) {
				view.setPadding(0, 0, 0, 0)
			}
		}

		/****************************************
		 * View.OnLayoutChangeListener implementation
		 ****************************************/
		override fun onLayoutChange(
			view: View?, left: Int, top: Int, right: Int, bottom: Int,
			oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
			view ?: return

			// Moves that keep the same size skip the rebuild.
			if (right - left != oldRight - oldLeft || top - bottom != oldTop - oldBottom) {
				setBackgroundWithInsetDrawable(view)
			}
		}
	}
}
