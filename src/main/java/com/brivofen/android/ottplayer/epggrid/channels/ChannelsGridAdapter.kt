/*
 * Binds ChannelGridModel items to inflated grid_channel_item views, filling the number, name and
 * logo on every bind. The holders keep no state or cached views, so each bind looks its three
 * views up by id again.
 */
package com.brivofen.android.ottplayer.epggrid.channels

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper

/**
 * The channel column: number, logo and name; rows as tall as the programme rows, not focusable.
 */
class ChannelsGridAdapter(private val items: ArrayList<ChannelGridModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * An anonymous holder that does nothing beyond wrapping the inflated view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.grid_channel_item, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = items[position]
        // A null channel number is written as empty text, so a recycled view never shows the
        // number of the row it held before.
        holder.itemView.findViewById<TextView>(R.id.gridChannelNumber).text = model.channelNumber?.toString() ?: ""
        holder.itemView.findViewById<TextView>(R.id.gridChannelName).text = model.channel.name
        // The logo is loaded from the channel's image set through ThumbnailLoadingHelper each time
        // the row is bound.
        ThumbnailLoadingHelper.loadCenterLogo(holder.itemView.findViewById<ImageView>(R.id.gridChannelLogo), model.channel.images)
    }

    override fun getItemCount() = items.size
}
