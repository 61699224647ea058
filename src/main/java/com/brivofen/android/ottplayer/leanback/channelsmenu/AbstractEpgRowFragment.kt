/*
 * Shows EPG entries as horizontal card rows in a leanback rows list and handles what happens when
 * a card is selected or clicked. Rows are appended through createRow into the single adapter built
 * in init. Selecting a card shows that entry in infoHeader. Clicking an entry that starts later
 * than the current server time toggles a reminder and reports the change through
 * onReminderChangeListener. Clicking any other entry starts playback.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.os.Bundle
import android.view.View
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.categories.EpgInfoTitleView
import com.brivofen.android.ottplayer.leanback.categories.holder.EpgCardView
import com.brivofen.android.ottplayer.leanback.categories.presenter.CategoriesRowSelector
import com.brivofen.android.ottplayer.leanback.categories.presenter.EpgCardPresenter
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import com.brivofen.android.ottplayer.utils.playEpg

abstract class AbstractEpgRowFragment : RowsSupportFragment() {

    /**
     * Holds one ListRow per createRow call, in call order; it is set as the fragment adapter
     * during construction, so rows added later appear without rebinding.
     */
    protected var mRowsAdapter: ArrayObjectAdapter
    var infoHeader: EpgInfoTitleView? = null
    var onReminderChangeListener: ((add: Boolean, epg: EPG) -> Unit)? = null

    init {
        presenterSelector = CategoriesRowSelector()
        mRowsAdapter = ArrayObjectAdapter(presenterSelector)
        // Only EPG items update the header. The update is posted, so it runs after the selection
        // callback returns; with no view, the header is not updated.
        onItemViewSelectedListener = OnItemViewSelectedListener { _: Presenter.ViewHolder?, item: Any?, _: RowPresenter.ViewHolder?, _: Row? ->
            if (item is EPG) {
                view?.post {
                    infoHeader?.setEPG(item, false)
                }
            }
        }
        adapter = mRowsAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onItemViewClickedListener = OnItemViewClickedListener { itemViewHolder: Presenter.ViewHolder, item: Any?, _: RowPresenter.ViewHolder?, _: Row? ->
            val epg = item as EPG
            // Both values are in seconds. For example, with start 1000 and server time 900 the
            // reminder path runs, while start 900 or earlier plays the entry.
            if (epg.start > ServerTimeHelper.getCurrentTimeInSecconds()) {
                val activity = activity ?: return@OnItemViewClickedListener
                val epgCardView = itemViewHolder.view as? EpgCardView
                // The first callback reports a reminder added and the second a reminder removed;
                // both redraw the clicked card before notifying the listener.
                ReminderHelper.handleReminderClick(
                    epg, activity,
                    {
                        epgCardView?.invalidate()
                        onReminderChangeListener?.invoke(true, epg)
                    },
                    {
                        epgCardView?.invalidate()
                        onReminderChangeListener?.invoke(false, epg)
                    }
                )
            } else {
                context?.let {
                    playEpg(it, epg.chan_id, epg.start)
                }
            }
        }
    }

    fun createRow(title: String, list: List<EPG>, rowIndex: Long) {
        val activity = activity ?: return
        // Every row gets the same header id; rows are told apart by the ListRow id taken from
        // rowIndex.
        val headerItem = HeaderItem(3338, title)
        val epgCardPresenter = EpgCardPresenter("categories", activity)
        // Closing the card menu finishes the whole hosting activity, not just this fragment.
        epgCardPresenter.closeListener = EpgCardPresenter.ICloseMenu { activity.finish() }
        val listRowAdapter = ArrayObjectAdapter(epgCardPresenter)
        listRowAdapter.addAll(0, list)
        val listRow = ListRow(headerItem, listRowAdapter)
        listRow.id = rowIndex
        mRowsAdapter.add(listRow)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The header is revealed only if rows were already added before the view existed;
        // otherwise its visibility is left unchanged here.
        if (mRowsAdapter.size() != 0)
            infoHeader?.visibility = View.VISIBLE
    }
}
