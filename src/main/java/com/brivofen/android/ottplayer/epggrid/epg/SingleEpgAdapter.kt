/*
 * Adapter of one channel row's programme cells. setItem and setStartTime have to be called before
 * binding, because onBindViewHolder copies the current values into each holder just before calling
 * its onBind.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The programmes of one row. Each holder gets the row's model, the grid's left edge (ms) and the
 * last selection, so holders bound later still show the focus.
 */
class SingleEpgAdapter(private val items: MutableList<EPG>) : RecyclerView.Adapter<SingleEpgViewHolder>() {
    private var item: EpgModel? = null
    private var startTime: Long? = null
    /**
     * The last EpgSelectedEvent received, or null until one arrives; it changes only while this
     * adapter is registered on the EventBus.
     */
    private var focusedEpg: EpgSelectedEvent? = null

    fun setItem(item: EpgModel?) {
        this.item = item
    }

    fun setStartTime(startTime: Long?) {
        this.startTime = startTime
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SingleEpgViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.grid_epg_cell, parent, false))

    /**
     * The fields are assigned before onBind so the holder sees them while binding. A later setItem
     * or setStartTime only reaches holders bound after it.
     */
    override fun onBindViewHolder(holder: SingleEpgViewHolder, position: Int) {
        holder.item = item
        holder.startTime = startTime
        holder.focusedEpg = focusedEpg
        holder.onBind(items[position])
    }

    override fun onViewRecycled(holder: SingleEpgViewHolder) = holder.onUnbind()

    override fun getItemCount() = items.size

    /**
     * Runs on the main thread, like binding. It only stores the event and does not redraw cells
     * that are already bound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEpgSelected(event: EpgSelectedEvent) {
        focusedEpg = event
    }
}
