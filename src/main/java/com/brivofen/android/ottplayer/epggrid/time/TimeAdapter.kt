/*
 * Binds each TimeRange to a grid_time_item view that shows its slot start formatted by
 * TimeUtil.formatDateHHmm.
 */
package com.brivofen.android.ottplayer.epggrid.time

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.utils.TimeUtil

/**
 * The time header: one half_hour_width wide "HH:mm" item per half hour.
 */
class TimeAdapter(private val items: ArrayList<TimeRange>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The holder needs no fields, because the inflated root view is the label itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.grid_time_item, parent, false)) {}

    /**
     * The root of grid_time_item has to be a TextView, or this cast fails when the item is bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = TimeUtil.formatDateHHmm(items[position].startTime)
    }

    override fun getItemCount() = items.size
}
