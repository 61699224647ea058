/*
 * A rows fragment whose only addition is the divider background: it remembers the requested
 * visibility and applies it when its view is created and whenever the visibility changes.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.RowsSupportFragment

class EmptyFragment: RowsSupportFragment(), DividerFragment {
	/****************************************
	 * Private properties
	 ****************************************/
	private var dividerVisibility: Boolean = false

	/****************************************
	 * RowsSupportFragment overrides
	 ****************************************/
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val view = super.onCreateView(inflater, container, savedInstanceState)
		DividerFragment.setBackground(dividerVisibility, view, context)
		return view
	}

	override fun setDividerVisibility(isVisible: Boolean) {
		// Before onCreateView the view is null and setBackground does nothing, so onCreateView
		// applies the stored value later.
		dividerVisibility = isVisible
		DividerFragment.setBackground(dividerVisibility, view, context)
	}
}
