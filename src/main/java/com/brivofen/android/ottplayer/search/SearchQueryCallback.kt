/*
 * Turns one search response into the SearchFragment's single results row and, on request, moves
 * focus to it. On success or failure it clears the fragment's cancel handle, because the request
 * has ended.
 */
package com.brivofen.android.ottplayer.search

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.SearchBar
import androidx.leanback.widget.SearchEditText
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.categories.presenter.EpgCardPresenter
import retrofit2.Call

class SearchQueryCallback(private val fragment: SearchFragment, private val shouldFocusOnResults: Boolean) : ARestService.WrapperCallback<EPGResponseNew> {

    override fun success(response: EPGResponseNew?) {
        // Cleared before the context check, so even a detached fragment will not try to cancel a
        // finished request.
        fragment.cancelSearchListener = null
        val context = fragment.context ?: return

        // Earlier rows are removed, so the screen always holds just the latest result row.
        fragment.mRowsAdapter.clear()

        val adapter = ArrayObjectAdapter(fragment.itemPresenter ?: EpgCardPresenter("categories", context))

        val header = HeaderItem(3338, fragment.getString(R.string.results))
        val now = ServerTimeHelper.getCurrentTimeInSecconds()

        // A null response or null list still yields a header row with no cards.
        val shows = response?.epgs ?: emptyList()
        // Only shows that have already started
        val allowedShows = ChannelController.getVisibleAndUnlockedChannelsShows(shows).filterNot { it.start > now }

        adapter.addAll(0, allowedShows)
        val row = ListRow(header, adapter)

        fragment.mRowsAdapter.add(row)

        val searchTextEditor = fragment.view?.findViewById<SearchEditText>(R.id.lb_search_text_editor)
        val searchBar = fragment.view?.findViewById<SearchBar>(R.id.lb_search_bar)

        // The 100 ms delay lets the new row attach before focus moves, and the bar and editor
        // become focusable again so focusOnSearch can return to them.
        if (shouldFocusOnResults) {
            fragment.searchHandler.postDelayed({
                fragment.focusOnResults()

                searchTextEditor?.isFocusable = true
                searchBar?.isFocusable = true
            }, 100)
        }
    }

    override fun failure(call: Call<EPGResponseNew>, t: Throwable) {
        // A failed search leaves the earlier results on screen.
        fragment.cancelSearchListener = null
    }
}
