/*
 * A FrameLayout base for change dialogs. initialize inflates the shared layout and fills it
 * through the subclass's abstract members. Key handling blocks moving down while the password
 * field is empty.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.brivofen.android.ottplayer.R

abstract class AbstractChangeChooser(context: Context) : FrameLayout(context) {
	/****************************************
	 * Abstract functions
	 ****************************************/
	abstract fun initInputFields(rootView: View)
	abstract val viewTitle: String
	abstract val viewImage: Drawable?
	abstract fun setTitles(rootView: View)
	abstract fun isPasswordFieldEmpty(): Boolean
	abstract fun handleChangeButtonPressed()

	/****************************************
	 * Protected functions
	 ****************************************/
	protected fun initialize() {
		// initialize reads abstract members, so it has to run after the subclass's own state is
		// set; nothing here calls it.
		val rootView = LayoutInflater.from(context).inflate(R.layout.change_pin_view, this)

		setTitles(rootView)
		initInputFields(rootView)
		findViewById<TextView>(R.id.subtitle_title).text = viewTitle
		findViewById<ImageView>(R.id.subtitle_image).setImageDrawable(viewImage)
		findViewById<Button>(R.id.changePinViewButton).setOnClickListener { handleChangeButtonPressed() }
	}

	/****************************************
	 * View overrides
	 ****************************************/
	override fun dispatchKeyEvent(event: KeyEvent): Boolean {
		// Only the press is consumed; the matching ACTION_UP still goes to super.
		if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
			&& event.action == KeyEvent.ACTION_DOWN
			&& isPasswordFieldEmpty()) {
			// Returning true swallows the key, so focus cannot move down.
			return true
		}
		return super.dispatchKeyEvent(event)
	}
}
