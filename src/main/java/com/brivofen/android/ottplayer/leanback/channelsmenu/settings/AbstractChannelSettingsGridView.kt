/*
 * A ten-column leanback grid with one card per channel from ChannelController; each subclass
 * picks, through holderType, which channel setting the cards show. The adapter builds
 * ChannelSettingsCardView holders and forwards card clicks to channelSettingsCardListener. Each
 * bound card gets the channel's logo and name plus the chosen setting.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.model.ChannelItem

abstract class AbstractChannelSettingsGridView : VerticalGridView {
	/****************************************
	 * Abstract and protected fields
	 ****************************************/
	abstract val holderType: Int
	protected lateinit var baseAdapter: ChannelSettingsAdapter

	/****************************************
	 * Public fields
	 ****************************************/
	var channelSettingsCardListener: ChannelSettingsCardListener? = null
	/**
	 * Read once when the grid is built; a null list yields an empty grid.
	 */
	val channelList = ChannelController.getChannelsList()

	interface ChannelSettingsCardListener {
		// Receives the clicked card view itself, not its position or ChannelItem.
		fun onClickChannelSettings(view: View)
	}

	/****************************************
	 * Initialization
	 ****************************************/
	init {
		setNumColumns(10)
		setItemSpacing(20)
		// setItemSpacing sets both directions, so this line overrides the vertical gap to 30 and
		// leaves 20 between columns.
		verticalSpacing = 30
		baseAdapter = ChannelSettingsAdapter()
		adapter = baseAdapter
	}

	/****************************************
	 * Constructors
	 ****************************************/
	constructor(context: Context): super(context)

	/****************************************
	 * Inner classes
	 ****************************************/
	inner class ChannelSettingsAdapter : RecyclerView.Adapter<ChannelSettingsViewHolder>() {
		// Read when a card is made, after the subclass is constructed, not during the base init.
		val holderType: Int get() = this@AbstractChannelSettingsGridView.holderType

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelSettingsViewHolder {
			// viewType is ignored; every holder gets the same card class and the type read at
			// creation.
			val channelSettingsCardView = ChannelSettingsCardView(context)
			channelSettingsCardView.setOnClickListener {
				channelSettingsCardListener?.onClickChannelSettings(channelSettingsCardView)
			}
			val viewHolder = ChannelSettingsViewHolder(channelSettingsCardView)
			viewHolder.type = this.holderType
			return viewHolder
		}

		override fun onBindViewHolder(holder: ChannelSettingsViewHolder, position: Int) {
			channelList?.let {
				// The position indexes channelList directly, matching the size that getItemCount
				// reports.
				val channelItem = it[position]
				holder.update(channelItem)
			}
		}

		override fun getItemCount(): Int {
			return channelList?.size ?: 0
		}
	}

	inner class ChannelSettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		var type = 0
		private val cardView: ChannelSettingsCardView = itemView as ChannelSettingsCardView

		fun update(channelItem: ChannelItem) {
			// Type 1 shows the number, 2 the visibility with null treated as visible, and 3 the
			// locked state. Any other type, including the default 0, shows only the logo and name.
			when(type) {
				1 -> cardView.setChannelNumber(channelItem.channelNumber.toString())
				2 -> cardView.setChannelVisibility(channelItem.isVisible ?: true)
				3 -> cardView.setChannelLockedState(channelItem.isLocked)
			}
			cardView.setChannelLogo(channelItem.images)
			cardView.setChannelName(channelItem.name)

		}
	}
}
