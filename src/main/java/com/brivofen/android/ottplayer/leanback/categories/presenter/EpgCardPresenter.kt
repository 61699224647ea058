/*
 * Presents EPG items as focusable cards in a Leanback row, choosing card size and row background
 * from the type string given at construction. onCreateViewHolder builds each card with a selection
 * override that starts a delayed title marquee, and with a key listener that treats a held centre
 * key as a long press. On release of that press it closes the menu through closeListener and opens
 * ChannelsMenuActivity with the card's title. selectedEpg and scrollRunnable hold the latest
 * selected card and its pending scroll start, so clearTitleScrollingCallback can cancel it;
 * binding fills the card from an EPG and unbinding clears it.
 */
package com.brivofen.android.ottplayer.leanback.categories.presenter

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.Presenter

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.leanback.categories.holder.EpgCardView
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity

class EpgCardPresenter(private val type: String, private var context: Context) : Presenter() {
    /**
     * Pixel sizes are read once at construction; getLayoutParams uses the categories pair only
     * when type is exactly "categories", and the mini EPG pair for any other type.
     */
    private val typeCategoriesWidth = context.resources.getDimensionPixelSize(R.dimen.type_categories_width)
    private val typeCategoriesHeight = context.resources.getDimensionPixelSize(R.dimen.type_categories_height)
    private val typeMiniEpgWidth = context.resources.getDimensionPixelSize(R.dimen.type_mini_epg_width)
    private val typeMiniEpgHeight = context.resources.getDimensionPixelSize(R.dimen.type_mini_epg_height)

    fun interface ICloseMenu {
        fun closeMenu()
    }

    var closeListener: ICloseMenu? = null
    var selectedEpg: EpgCardView? = null // Store the selected card for cleanup
    /**
     * Holds only the most recently posted runnable; each new selection overwrites it, so an
     * earlier pending runnable can no longer be removed through this field.
     */
    private var scrollRunnable: Runnable? = null

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        setBackground(parent)

        val cardView = object : EpgCardView(context) {
            // Runs on both selection and deselection; beginScrolling always turns scrolling off
            // first, so losing selection stops the marquee and gaining it restarts the 2000 ms
            // delay.
            override fun setSelected(selected: Boolean) {
                setSelectedBackground(selected)
                super.setSelected(selected)
                beginScrolling(this) // Call scrolling logic here
            }
        }
        cardView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        // Captured by this card's key listener and kept across events; it holds the repeat count
        // of the previous key event, not the current one.
        var repeatCount = 0

        // Trace: a tap gives down(0) and up(0), so the branch never runs and the event is left
        // unhandled. Holding gives down(0), down(1), down(2)…; from the third down the stored
        // count is above 0, so the search icon shows, and the following up launches the menu and
        // consumes the event.
        cardView.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && repeatCount > 0) {
                cardView.updateSearchIconVisibility(true)
                if (event.action == KeyEvent.ACTION_UP) {
                    // Long press handling
                    repeatCount = 0
                    cardView.updateSearchIconVisibility(false)
                    closeListener?.closeMenu()
                    val epgTitle = cardView.getTitleView()?.text.toString()
                    val intent = Intent(context, ChannelsMenuActivity::class.java)
                    intent.putExtra("epgTitle", epgTitle)
                    intent.putExtra("channels_menu_state", 2)
                    ContextCompat.startActivity(context, intent, null)
                    return@setOnKeyListener true
                }
            }
            // Every event that is not consumed stores its own repeat count for the next check;
            // only the consumed long-press release resets it to 0.
            repeatCount = event.repeatCount
            false
        }


        cardView.rootView?.layoutParams = getLayoutParams()
        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true
        cardView.setSelectedBackground(false)
        return ViewHolder(cardView)
    }

    internal fun beginScrolling(cardView: EpgCardView) {
        // Resetting first means a card that is deselected before the delay ends never starts
        // scrolling from an old state.
        cardView.getTitleView()?.setHorizontallyScrolling(false)
        if (cardView.isSelected) {
            selectedEpg = cardView // Store the selected card

            cardView.getTitleView()?.let { titleView ->
                scrollRunnable = Runnable { titleView.setHorizontallyScrolling(true) }
                titleView.postDelayed(scrollRunnable, 2000) // Start scrolling after 2000ms
            }
        }
    }

    /**
     * Removes only the pending start on the last selected card's title; a marquee that has already
     * started keeps running.
     */
    fun clearTitleScrollingCallback() {
        selectedEpg?.getTitleView()?.let { titleView ->
            titleView.removeCallbacks(scrollRunnable) // Remove the pending scroll start
        }
    }

    private fun setBackground(parent: ViewGroup?) {
        // Only "mini_epg" gives the parent row a drawable background; every other type makes it
        // transparent.
        if (type == "mini_epg") {
            parent?.background = ContextCompat.getDrawable(context, R.drawable.mini_epg_epgs_row_background)
        } else {
            parent?.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        }
    }

    private fun getLayoutParams(): BaseCardView.LayoutParams {
        val (width, height) = if (type == "categories") {
            Pair(typeCategoriesWidth, typeCategoriesHeight)
        } else {
            Pair(typeMiniEpgWidth, typeMiniEpgHeight)
        }
        return BaseCardView.LayoutParams(width, height)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        // The adapter must hold EPG items only; the flag tells the card whether to lay itself out
        // for the categories type.
        val epg = item as EPG
        (viewHolder?.view as EpgCardView).update(epg, type == "categories")
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        (viewHolder?.view as EpgCardView).clear()
    }
}
