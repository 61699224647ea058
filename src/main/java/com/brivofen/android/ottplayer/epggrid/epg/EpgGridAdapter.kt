/*
 * Creates one EpgGridViewHolder per channel row and hands it the shared pool at creation. The row
 * holders do their own binding, and the adapter only forwards bind and recycle calls to them.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R

/**
 * One programme row per channel. The rows' inner lists share one view pool.
 */
class EpgGridAdapter(private val items: ArrayList<EpgModel>) : RecyclerView.Adapter<EpgGridViewHolder>() {
    private val sharedPool = RecyclerView.RecycledViewPool()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpgGridViewHolder {
        val holder = EpgGridViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.grid_epg_row, parent, false))
        // The pool is set once, when the holder is created, before any bind, so every row draws on
        // the same cells from the start.
        holder.setViewPool(sharedPool)
        return holder
    }

    override fun onBindViewHolder(holder: EpgGridViewHolder, position: Int) = holder.onBind(items[position])

    /**
     * Lets the row undo its onBind before the holder is reused for another channel.
     */
    override fun onViewRecycled(holder: EpgGridViewHolder) = holder.onUnbind()

    override fun getItemCount() = items.size
}
