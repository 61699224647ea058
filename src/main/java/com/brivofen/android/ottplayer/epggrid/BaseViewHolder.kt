package com.brivofen.android.ottplayer.epggrid

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * The grid adapters call onBind when binding and onUnbind when the holder is recycled.
 */
abstract class BaseViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun onBind(model: T)

    /**
     * Empty by default; override it to undo what onBind set up.
     */
    open fun onUnbind() {}
}
