/*
 * A VerticalGridPresenter with no focus zoom and no focus dimming, whose grid view fills its
 * parent, aligned to the start edge, with shadows turned off. It keeps the grid ViewHolder it
 * created last so that callers can read it.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.VerticalGridPresenter

class  VerticalGridPresenterChannelList : VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false) {

    var gridViewHolder: ViewHolder? = null
        private set

    override fun createGridViewHolder(parent: ViewGroup?): ViewHolder {
        val vh = super.createGridViewHolder(parent)

        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        lp.gravity = Gravity.START
        vh.gridView.layoutParams = lp

        // Shadows are turned off each time a grid view holder is created.
        setShadowEnabled(false)

        // Replaced on every creation and settable only here, so it holds the most recent grid.
        gridViewHolder = vh

        return vh
    }
}
