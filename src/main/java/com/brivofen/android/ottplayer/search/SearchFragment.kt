/*
 * Runs an EPG show search inside a leanback search screen. The screen can open with a preset query
 * taken from the launching intent's programme title. Typed or submitted text of at least three
 * characters goes through loadQuery, which debounces on the main-thread handler and cancels any
 * earlier request before asking MHApi. SearchQueryCallback then fills mRowsAdapter with one row of
 * results and, when asked, moves focus to them. Focus moves between the search bar and the results
 * through the keyboard-dismiss listener, the activity's up-key events, and the focus helpers.
 */
package com.brivofen.android.ottplayer.search

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.SearchBar
import androidx.leanback.widget.SearchEditText
import androidx.lifecycle.Observer
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.service.EPGService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.leanback.categories.presenter.CategoriesRowSelector
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.DividerFragment
import com.brivofen.android.ottplayer.utils.playEpg

// Query taken from the launching intent; shared across instances and cleared in onStop
private var searchWord: String? = null

class SearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider,
    BrowseSupportFragment.MainFragmentAdapterProvider, DividerFragment {

    /**
     * Created lazily by getMainFragmentAdapter; when set and hosted, onCreateView treats the
     * fragment as embedded in a browse screen.
     */
    private var mainFragmentAdapter: BrowseSupportFragment.MainFragmentAdapter<SearchFragment>? = null
    private var searchTextEditor: SearchEditText? = null
    /**
     * Set by loadQuery to the running request's cancel handle and cleared by SearchQueryCallback
     * on success or failure, so only an unfinished request gets cancelled.
     */
    var cancelSearchListener: EPGService.CancelSearchListener? = null
    private var dividerVisibility = false

    /**
     * Returned as the results adapter and rebuilt by SearchQueryCallback on each successful
     * search.
     */
    val mRowsAdapter = ArrayObjectAdapter(ListRowPresenter())
    /**
     * Runs every delayed step on the main thread, so loadQuery can drop all of them at once.
     */
    val searchHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Optional overrides; when null, onViewCreated uses CategoriesRowSelector and the callback
     * uses EpgCardPresenter.
     */
    var rowPresenterSelector: PresenterSelector? = null
    var itemPresenter: Presenter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        val searchBar = rootView?.findViewById<SearchBar>(R.id.lb_search_bar)
        searchTextEditor = rootView?.findViewById(R.id.lb_search_text_editor)
        // The voice-search orb is hidden, so the text field is the only input.
        searchBar?.findViewById<View>(R.id.lb_search_bar_speech_orb)?.visibility = View.GONE

        activity?.let { activity ->
            activity.intent?.let { intent ->
                val epgTitle = intent.getStringExtra("epgTitle")
                epgTitle?.let {
                    // The title is wrapped in quotes, so a title such as News becomes a
                    // six-character query and passes the three-character minimum.
                    searchWord = "\"$it\""
                    // Posted so the focus request runs after the view has been attached and laid
                    // out.
                    rootView?.post { focusOnSearch() }
                }
            }
        }

        // With no preset query and a browse host attached, the editor stays disabled for 100 ms
        // after creation, so it cannot take focus or input during that time.
        if (searchWord == null && mainFragmentAdapter != null && mainFragmentAdapter!!.fragmentHost != null) {
            searchTextEditor?.isEnabled = false
            searchTextEditor?.postDelayed({
                searchTextEditor?.isEnabled = true
            }, 100)
        }

        // Reapplies the divider state stored by setDividerVisibility, since the view may be
        // created after that call.
        DividerFragment.setBackground(dividerVisibility, rootView, context)
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only a fresh start clears the query; a restored fragment keeps the text the framework
        // saved.
        if (savedInstanceState == null) {
            setSearchQuery("", false)
        }
        setSearchResultProvider(this)

        context?.let {
            setBadgeDrawable(ContextCompat.getDrawable(it, R.drawable.ic_search_sm))
        }

        setOnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            if (item is EPG) {
                activity?.let { activity ->
                    playEpg(activity, item.chan_id, item.start)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // searchWord is file-level, so it is cleared here to keep a later instance opened without
        // a title from reloading an old query.
        searchWord = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fragment = rowsSupportFragment
        fragment.presenterSelector = rowPresenterSelector ?: CategoriesRowSelector()

        val searchBar = view.findViewById<SearchBar>(R.id.lb_search_bar)
        val searchEditText = view.findViewById<SearchEditText>(R.id.lb_search_text_editor)

        searchEditText.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The IME search action submits after 500 ms and then hides the keyboard; the
                // listener returns true only for that action, so other actions keep their default
                // handling.
                searchHandler.postDelayed({
                    onQueryTextSubmit(textView.text.toString())

                    hideNativeKeyboard()
                }, 500)
            }

            actionId == EditorInfo.IME_ACTION_SEARCH
        }

        // A preset query is shown in the field and loaded with focus on the results.
        searchWord?.let {
            searchEditText.setText(it, TextView.BufferType.EDITABLE)
            loadQuery(it, true)
        }

        searchBar.setSearchBarListener(object : SearchBar.SearchBarListener {
            override fun onSearchQuerySubmit(query: String?) {
                onQueryTextSubmit(query)
            }

            override fun onSearchQueryChange(query: String?) {
                onQueryTextChange(query)
            }

            override fun onKeyboardDismiss(query: String?) {
                // After the keyboard closes, the results get focus 200 ms later; a new loadQuery
                // clears this pending post.
                searchHandler.postDelayed({
                    focusOnResults()
                }, 200)
            }
        })

        (activity as? ChannelsMenuActivity)?.keyEventObserver?.observe(this, Observer { keyEvent ->
            keyEvent ?: return@Observer

            // Only the key release of an up press moves focus back to the search field, and only
            // when there are result rows to leave.
            if (keyEvent.action == KeyEvent.ACTION_UP && DPadKeyHelper.isUpNavigationEvent(keyEvent.keyCode) && hasResults()) {
                focusOnSearch()
            }
        })
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        if (query != null && query.length < 3) {
            loadQuery(query, true)
        } else {
            focusOnResults()
        }

        return true
    }

    private fun hideNativeKeyboard() {
        // A detached fragment has no context, and then there is no keyboard to hide.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    override fun getResultsAdapter(): ObjectAdapter {
        return mRowsAdapter
    }

    override fun onQueryTextChange(newQuery: String?): Boolean {
        if (newQuery == null) return false

        // Queries shorter than three characters start no search: "ab" returns false, while "abc"
        // loads.
        if (newQuery.length < 3) {
            return false
        } else {
            // The preset title set in onViewCreated comes back here from the search bar and
            // replaces that load, so it keeps the focus on results.
            loadQuery(newQuery, newQuery == searchWord)
            return true
        }
    }

    fun hasResults(): Boolean {
        return mRowsAdapter.size() > 0
    }

    fun focusOnSearch() {
        // The bar is focused first and then its editor, which is made focusable again because it
        // may have been set unfocusable.
        view?.findViewById<View>(R.id.lb_search_bar)?.requestFocus()

        view?.findViewById<SearchEditText>(R.id.lb_search_text_editor)?.let {
            it.isFocusable = true
            it.requestFocus()
        }
    }

    fun focusOnResults() {
        // Does nothing while the rows fragment has no grid view.
        rowsSupportFragment.verticalGridView?.requestFocus()
    }

    // Debounces the search: any pending or running request is cancelled first
    private fun loadQuery(query: String, shouldFocusOnResults: Boolean = false) {
        // Clears every pending post on the handler, including delayed focus moves and submits, so
        // an old step cannot act after a new query.
        searchHandler.removeCallbacksAndMessages(null)

        cancelSearchListener?.onCancelSearch()

        // Each call restarts the 900 ms wait: if "abc" is typed at 0 ms and "abcd" at 300 ms, the
        // first post is removed and only "abcd" is sent, at 1200 ms.
        searchHandler.postDelayed({
            // The returned handle is kept so the next loadQuery can cancel this request.
            cancelSearchListener =
                MHApi.getInstance().search(query, SearchQueryCallback(this, shouldFocusOnResults))
        }, 900)
    }

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        // Built once, so every caller gets the same adapter instance.
        if (mainFragmentAdapter == null) {
            mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter(this)
        }

        return mainFragmentAdapter!!
    }

    override fun setDividerVisibility(visible: Boolean) {
        // Stored so a view created later gets the same background in onCreateView.
        dividerVisibility = visible
        DividerFragment.setBackground(visible, view, context)
    }
}
