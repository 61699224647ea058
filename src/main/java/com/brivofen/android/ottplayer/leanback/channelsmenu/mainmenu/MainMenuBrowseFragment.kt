/*
 * Builds a leanback main menu whose header column holds a username row, search, most watched, TV
 * channels, archive, EPG grid, settings, exit and a version label, and swaps in a content fragment
 * for whichever header is selected. The launching intent's "channels_menu_state" extra decides in
 * onCreate whether headers start shown or hidden, and createRows uses it to preselect a row while
 * recording each row's index for openMenu. PageRowFragmentFactory maps a row's
 * CategoriesHeaderItem id to a fragment, hands child browse fragments the shared innerObserver and
 * headersTransitionObserver LiveData, and refreshes the title, clock and logo. Header transition
 * callbacks cache the selected header, swap the title and repaint the tinted icon background
 * through setIconsBackground. An EventBus subscription that slides the branding logo is live only
 * between onResume and onPause.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.CustomBrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.DividerRow
import androidx.leanback.widget.FocusHighlightHelper
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.SectionRow
import androidx.lifecycle.MutableLiveData

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.epggrid.EpgGridFragment
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.leanback.categories.CategoriesBrowseFragment
import com.brivofen.android.ottplayer.leanback.categories.CategoryRowsFragment
import com.brivofen.android.ottplayer.leanback.categories.holder.CategoriesEpgHolder
import com.brivofen.android.ottplayer.leanback.channelsmenu.AbstractBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsListBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.AccountHeaderPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.CategoriesHeaderItem
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.ClickableIconHeaderPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.InvisibleDividerItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.TitleHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsRowFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.ChannelsBottomReached
import com.brivofen.android.ottplayer.search.SearchFragment
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper

import java.util.HashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Main menu fragment listing the app sections as header rows.
 */
@Suppress("DEPRECATION")
class MainMenuBrowseFragment : CustomBrowseSupportFragment() {

    // Data
    private var rowsAdapter: ArrayObjectAdapter? = null
    // One header presenter per row, so the headers list reuses its views.
    private val headerPresenters = HashMap<Row, IconHeaderItemPresenter>()
    /**
     * Requested start state from the intent, -1 when absent; createRows compares it with 1 to 5 to
     * pick the preselected row, and the channels branch of the factory resets it to -1 after using
     * it once.
     */
    private var initialState = -1
    /**
     * When true, back pressed while content is showing finishes the activity instead of returning
     * to the headers; the first headers transition start clears it.
     */
    private var disableHeadersTransitionOnBack = false

    // Rows positions
    private var searchPosition = 0
    /**
     * Each index is the adapter size read just before that row is added, giving search 1, channels
     * 3, recorded 4, grid 5 and settings 6 with the username row at 0.
     */
    private var channelsPosition = 0
    private var recordedPosition = 0
    private var settingsPosition = 0
    private var gridPosition = 0

    /**
     * Title of the current content fragment; it is shown once headers finish hiding and replaced
     * by an empty title while they show.
     */
    private var rowTitle = ""

    /**
     * Given to the channels and archive fragments; any value they post brings the headers back.
     */
    private val innerObserver = MutableLiveData<Unit>()
    /**
     * Each headers transition posts its start or stop and its direction here for
     * AbstractBrowseFragment children to observe.
     */
    private val headersTransitionObserver = MutableLiveData<HeadersTransitionEvent>()

    // for header transition focus
    private var selectedHeadersPositionCache = -1

    /**
     * Inflates logo_layout into the browse root so the brandingLogo view exists for
     * onBottomInChannels.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val parent = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup

        LayoutInflater.from(activity).inflate(R.layout.logo_layout, parent, true)

        return parent
    }

    /**
     * Both the headers state and the back flag are settled before super.onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // A missing intent or extra yields -1.
        initialState = activity?.takeIf { it.intent != null }?.intent?.getIntExtra(
            "channels_menu_state",
            -1
        ) ?: -1

        // With no requested state the menu opens on the headers; any requested state opens
        // straight into content with headers hidden.
        setHeadersState(
            if (initialState == -1) {
                BrowseSupportFragment.HEADERS_ENABLED
            } else {
                BrowseSupportFragment.HEADERS_HIDDEN
            }
        )

        // Example: state 3 gives true, so back from the archive content closes the activity;
        // states -1 and 5 keep the normal back to headers.
        disableHeadersTransitionOnBack =
            initialState != -1 && initialState != 5

        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.setPadding(resources.getDimension(R.dimen.main_menu_margin_start).toInt(), 0, 0, 0)

        setOnSearchClickedListener(null)

        // Observed with this fragment as lifecycle owner, so child posts only act while it is
        // active.
        innerObserver.observe(this, {
            startHeadersTransition(true)
        })

        setBrowseTransitionListener(object : BrowseTransitionListener() {
            // Once headers are back, the header cached when they hid (or chosen by openMenu) is
            // reselected; once hidden, the content title is shown.
            override fun onHeadersTransitionStop(withHeaders: Boolean) {
                super.onHeadersTransitionStop(withHeaders)

                headersTransitionObserver.value = HeadersTransitionEvent(false, withHeaders)

                if (withHeaders) {
                    if (selectedHeadersPositionCache != -1) {
                        selectedPosition = selectedHeadersPositionCache
                    }
                } else {
                    title = rowTitle
                }
            }

            // Hiding caches the current header and fades unselected icons; showing blanks the
            // title and uses the inactive tint.
            override fun onHeadersTransitionStart(withHeaders: Boolean) {
                super.onHeadersTransitionStart(withHeaders)

                headersTransitionObserver.value = HeadersTransitionEvent(true, withHeaders)

                if (!withHeaders) {
                    selectedHeadersPositionCache = selectedPosition
                    setIconsBackground(false)
                } else {
                    title = ""
                    setIconsBackground(true)
                }

                disableHeadersTransitionOnBack = false
            }
        })

        val frame = view.findViewById<View>(R.id.browse_frame)
        if (frame is BrowseFrameLayout) {
            // The frame's existing listener is kept and delegated to, so only the hidden-headers
            // case below changes behaviour.
            val previousListener = frame.onChildFocusListener
            frame.onChildFocusListener = object : BrowseFrameLayout.OnChildFocusListener {
                override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
                    // While headers are hidden and the content fragment has no view yet, the
                    // request is reported as handled so focus does not move into the hidden
                    // headers; otherwise the original listener decides, or false if there was
                    // none.
                    return if (headersState == BrowseSupportFragment.HEADERS_HIDDEN
                        && (mainFragment == null || mainFragment.view == null)
                    ) {
                        true
                    } else {
                        previousListener?.onRequestFocusInDescendants(direction, previouslyFocusedRect) ?: false
                    }
                }

                override fun onRequestChildFocus(child: View?, focused: View?) {
                    previousListener?.onRequestChildFocus(child, focused)
                }
            }
        }

        // Builds the rows and may set selectedPosition through setInitiallySelectedHeader.
        loadData()

        val backgroundManager = BackgroundManager.getInstance(activity)

        val activity = activity
        // Attaches BackgroundManager to the activity window only when it is not attached yet.
        if ((!backgroundManager.isAttached) && backgroundManager != null) {
            backgroundManager.attach(activity?.window)
        }

        // Every PageRow gets its content fragment from PageRowFragmentFactory.
        mainFragmentRegistry.registerFragment(PageRow::class.java, getFragmentFactory())

        // The version SectionRow uses the title presenter and DividerRow the invisible one; every
        // other item must be a Row whose header is a CategoriesHeaderItem, since
        // getHeaderPresenter casts it.
        setHeaderPresenterSelector(object : PresenterSelector() {
            private val titlePresenter = TitleHeaderItemPresenter()
            private val dividerPresenter = InvisibleDividerItemPresenter()

            override fun getPresenter(item: Any?): Presenter {
                return when (item) {
                    is SectionRow -> {
                        titlePresenter
                    }
                    is DividerRow -> {
                        dividerPresenter
                    }
                    else -> {
                        headerPresenters.getOrPut(item as Row) { getHeaderPresenter(item) }
                    }
                }
            }
        })
    }

    /**
     * Uses main_title_layout when both a parent context and inflater exist; mainMenuTitleView is
     * non-null only if this view is a MainMenuTitleView.
     */
    override fun onInflateTitleView(inflater: LayoutInflater?, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return if (parent?.context != null && inflater != null) {
            inflater.inflate(R.layout.main_title_layout, parent, false)
        } else {
            super.onInflateTitleView(inflater, parent, savedInstanceState)
        }
    }

    /**
     * The EPG grid never gets a title, CategoryRowsFragment always does, and any other content
     * follows the requested value.
     */
    override fun showTitle(show: Boolean) {
        super.showTitle(
            when {
                mainFragment is EpgGridFragment && show -> {
                    false
                }
                mainFragment is CategoryRowsFragment -> {
                    true
                }
                else -> {
                    show
                }
            }
        )
    }

    /**
     * Maps menu ids 1 to 5 to recorded row indexes, falling back to channels for unknown ids. It
     * returns true only when that row is already selected; otherwise it selects it, caches it for
     * the next headers transition and returns false. Example: openMenu(3) while channels (3) is
     * selected sets position 4 and returns false.
     */
    fun openMenu(menuId: Int): Boolean {
        val position = when (menuId) {
            1 -> {
                channelsPosition
            }
            3 -> {
                recordedPosition
            }
            4 -> {
                settingsPosition
            }
            2 -> {
                searchPosition
            }
            5 -> {
                gridPosition
            }
            else -> {
                channelsPosition
            }
        }

        return if (selectedPosition != position) {
            selectedPosition = position
            selectedHeadersPositionCache = position
            false
        } else {
            true
        }
    }

    /**
     * Rebuilds main_menu_background with its icons layer replaced by main_menu_icons, where layer
     * i is tinted and inset to sit over header row i. Returns early without a context or when the
     * icons drawable is not a LayerDrawable.
     */
    private fun setIconsBackground(isHeadersShowing: Boolean) {
        val context = context ?: return

        val drawableFromResource = ContextCompat.getDrawable(context, R.drawable.main_menu_icons)
        val iconsDrawable = drawableFromResource as? LayerDrawable ?: return

        for (i in 0 until iconsDrawable.numberOfLayers) {
            // Below API 23 each bitmap layer is replaced by a copy scaled to the header icon
            // dimensions, keeping its gravity.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                (iconsDrawable.getDrawable(i) as? BitmapDrawable)?.let { layerDrawable ->
                    val targetWidth = resources.getDimensionPixelSize(R.dimen.main_menu_header_icon_width)
                    val targetHeight = resources.getDimensionPixelSize(R.dimen.main_menu_header_icon_height)
                    val bitmap = Bitmap.createScaledBitmap(layerDrawable.bitmap, targetWidth, targetHeight, true)
                    val bitmapDrawable = BitmapDrawable(resources, bitmap)
                    bitmapDrawable.gravity = layerDrawable.gravity
                    iconsDrawable.setDrawableByLayerId(iconsDrawable.getId(i), bitmapDrawable)
                }
            }

            // The selected row's icon gets the app colour; others fade while headers are hidden or
            // use the inactive colour while they show.
            val tintColor = if (i == selectedPosition) {
                ContextCompat.getColor(context, R.color.main_app_color)
            } else {
                if (!isHeadersShowing) {
                    ContextCompat.getColor(context, R.color.menu_icon_fade_out)
                } else {
                    ContextCompat.getColor(context, R.color.menu_icon_inactive)
                }
            }
            iconsDrawable.getDrawable(i)?.setTint(tintColor)

            // The tint is set before this check, so a layer at or past the header item count is
            // tinted but never inset, and the loop stops at it.
            val itemCount = headersSupportFragment?.verticalGridView?.adapter?.itemCount ?: 0
            if (i >= itemCount) {
                break
            }

            // Left inset is the header child's x minus main_menu_icon_offset; top is the child's y
            // plus its headerIcon view's y, or 0 without that view.
            headersSupportFragment?.verticalGridView?.getChildAt(i)?.let { item ->
                val offset = resources.getDimension(R.dimen.main_menu_icon_offset).toInt()
                iconsDrawable.setLayerInset(
                    i,
                    item.x.toInt() - offset,
                    (item.y + (item.findViewById<View>(com.brivofen.android.ottplayer.msatpro.R.id.headerIcon)?.y ?: 0f)).toInt(),
                    0,
                    0
                )
            }
        }

        // A fresh background is loaded on every call and set on the root view.
        val background = context.getDrawable(R.drawable.main_menu_background) as? LayerDrawable

        background?.setDrawableByLayerId(R.id.icons, iconsDrawable)

        view?.background = background
    }

    /**
     * Uses browse_container_margin_start when resources are available, otherwise the base margin.
     */
    override fun getClosedMargin(): Int {
        return context?.takeIf { it.resources != null }?.resources?.let {
            it.getDimension(R.dimen.browse_container_margin_start).toInt()
        } ?: super.getClosedMargin()
    }

    private fun getFragmentFactory(): PageRowFragmentFactory {
        return PageRowFragmentFactory()
    }

    /**
     * Slides the logo down by its own height when event.atBottom, or back to 0, over 100 ms,
     * skipping when it is already there. It dereferences view with !!, so it must run only while
     * the view exists.
     */
    @Subscribe
    fun onBottomInChannels(event: ChannelsBottomReached) {
        val logo = view!!.findViewById<ConstraintLayout>(R.id.brandingLogo)
        val to = if (event.atBottom) logo.height.toFloat() else 0f
        if (to == logo.translationY) return
        val animation = ObjectAnimator.ofFloat(logo, "translationY", to)
        animation.duration = 100
        animation.start()
    }

    /**
     * Each branch sets rowTitle and usually the clock; ids with no branch, such as the username
     * row (6) and exit (3336), get an EmptyFragment. The grid branch leaves rowTitle and the clock
     * as they were.
     */
    inner class PageRowFragmentFactory : BrowseSupportFragment.FragmentFactory<Fragment>() {
        override fun createFragment(rowObj: Any): Fragment {
            val row = rowObj as PageRow

            // Casts rely on every PageRow carrying a CategoriesHeaderItem.
            return when ((row.headerItem as CategoriesHeaderItem).id) {
                4L -> {
                    val fragment = CategoriesBrowseFragment()
                    fragment.innerObserver = innerObserver

                    rowTitle = context?.resources?.getString(R.string.main_menu_category_archive) ?: ""

                    mainMenuTitleView?.toggleClock(false)

                    fragment
                }
                1L -> {
                    rowTitle = ""
                    mainMenuTitleView?.toggleClock(true)
                    SearchFragment()
                }
                2L -> {
                    val fragment = ChannelsListBrowseFragment()
                    fragment.innerObserver = innerObserver

                    // Start state 1 opens the channels fragment with its own headers hidden;
                    // resetting to -1 keeps later channels fragments on their default.
                    if (initialState == 1) {
                        fragment.setHeadersState(BrowseSupportFragment.HEADERS_HIDDEN)
                        initialState = -1
                    }

                    rowTitle = context?.resources?.getString(R.string.main_menu_category_tv_channels) ?: ""

                    mainMenuTitleView?.toggleClock(true)

                    fragment
                }
                3342L -> {
                    val fragment = EpgGridFragment()
                    // The grid is pointed at the current channel, and the intent's EPG start and
                    // end are applied only when both are present.
                    fragment.currentChannelId = ChannelController.currentChannel?.channelInfo?.id

                    val startTime = activity?.takeIf { it.intent != null }?.intent?.getLongExtra(
                        "current_epg_start", -1L
                    ) ?: -1L

                    val endTime = activity?.takeIf { it.intent != null }?.intent?.getLongExtra(
                        "current_epg_end", -1L
                    ) ?: -1L

                    if (startTime != -1L && endTime != -1L){
                        fragment.currentEpgStartTime = startTime
                        fragment.currentEpgEndTime = endTime
                    }

                    fragment
                }
                5L -> {
                    rowTitle = context?.resources?.getString(R.string.main_menu_category_vod) ?: ""
                    EmptyFragment()
                }
                3L -> {
                    rowTitle = context?.resources?.getString(R.string.main_menu_category_most_watched) ?: ""
                    mainMenuTitleView?.toggleClock(false)
                    CategoryRowsFragment().apply {
                        categoryId = 99
                        categoriesHelper = CategoriesEpgHolder(HashMap())
                    }
                }
                3335L -> {
                    rowTitle = context?.resources?.getString(R.string.settings) ?: ""
                    mainMenuTitleView?.toggleClock(true)
                    SettingsRowFragment()
                }
                else -> {
                    rowTitle = ""
                    EmptyFragment()
                }
            }.also {
                if (it is DividerFragment) {
                    it.setDividerVisibility(true)
                }
                if (it is AbstractBrowseFragment) {
                    it.mainMenuHeadersTransitionObserver = headersTransitionObserver
                    // The child starts focused only when this menu's headers are hidden.
                    it.focused = headersState == BrowseSupportFragment.HEADERS_HIDDEN
                    // With headers showing the title is applied later by the transition-stop
                    // callback.
                    if (!isShowingHeaders) {
                        title = rowTitle
                    }
                    it.onTitleChangedListener = { newTitle ->
                        title = newTitle
                    }
                }
                // Lowers the logo for the EPG grid and raises it for all other content.
                onBottomInChannels(ChannelsBottomReached(it is EpgGridFragment))

                // Repaints icons so the tint follows the newly selected row.
                setIconsBackground(isShowingHeaders)
            }
        }
    }

    /**
     * Null when titleView is not a MainMenuTitleView, which turns the clock calls into no-ops.
     */
    private val mainMenuTitleView: MainMenuTitleView?
        get() {
            return titleView as? MainMenuTitleView
        }

    /**
     * Repaints icons, turns off content scaling, aligns the headers list and starts the clock
     * before registering for EventBus events; onPause undoes the clock and registration.
     */
    override fun onResume() {
        super.onResume()
        setIconsBackground(isShowingHeaders)
        enableMainFragmentScaling(false)

        headersSupportFragment?.verticalGridView?.apply {
            // Aligns the focused header using a fixed offset of 30 pixels from the high edge and
            // no percentage part.
            windowAlignment = BaseGridView.WINDOW_ALIGN_HIGH_EDGE
            windowAlignmentOffset = 30
            windowAlignmentOffsetPercent = 0.0f
        }
        // Passing false turns off the scale effect on focused header items.
        FocusHighlightHelper.setupHeaderItemFocusHighlight(headersSupportFragment?.bridgeAdapter, false)

        mainMenuTitleView?.updateTime()

        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        // Stops the clock task before the base pause and drops the EventBus registration after it.
        mainMenuTitleView?.clearTimeTask()
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The adapter is filled before it is set, so the header list first sees the complete set of
     * rows.
     */
    private fun loadData() {
        rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        createRows()
        adapter = rowsAdapter
    }

    /**
     * Each position field and setInitiallySelectedHeader call happens right before its row is
     * added, so both equal that row's index. Example: initialState 3 selects index 4, the archive
     * row.
     */
    private fun createRows() {
        // Reads the login username from secure prefs, falling back to "username" without a
        // context.
        val username = context?.let { context ->
            SecuredSharedPrefsHelper.getSecureString(
                "loginUsername",
                "username",
                context,
                SharedPreferencesHelper.getAppPrefs()
            )
        } ?: "username"

        val headerMargin = context?.resources?.getDimension(R.dimen.activity_vertical_margin)?.toInt() ?: 0

        // Image id "6" makes getHeaderPresenter use AccountHeaderPresenter for this row.
        val accountHeaderItem = CategoriesHeaderItem(6L, username, "6", headerMargin)
        val accountRow = PageRow(accountHeaderItem)
        rowsAdapter?.add(accountRow)

        val marginBottom = context?.resources?.getDimension(R.dimen.headers_center_item_margin)?.toInt() ?: 0

        searchPosition = rowsAdapter?.size() ?: 0
        if (initialState == 2) {
            setInitiallySelectedHeader()
        }
        val searchHeaderItem = CategoriesHeaderItem(1L, getString(R.string.main_menu_category_search), "1", marginBottom)
        val searchRow = PageRow(searchHeaderItem)
        rowsAdapter?.add(searchRow)

        val mostWatchedHeaderItem = CategoriesHeaderItem(3L, getString(R.string.main_menu_category_most_watched), "3")
        val mostWatchedRow = PageRow(mostWatchedHeaderItem)
        rowsAdapter?.add(mostWatchedRow)

        channelsPosition = rowsAdapter?.size() ?: 0
        // Both a missing state and state 1 preselect the channels row.
        if (initialState == 1 ||
            initialState == -1
            ) {
            setInitiallySelectedHeader()
        }
        val marginTop = context?.resources?.getDimension(R.dimen.channels_top_offset)?.toInt() ?: 0
        val tvHeaderItem = CategoriesHeaderItem(2L, getString(R.string.main_menu_category_tv_channels), "2", marginTop)
        val tvRow = PageRow(tvHeaderItem)
        rowsAdapter?.add(tvRow)

        recordedPosition = rowsAdapter?.size() ?: 0
        if (initialState == 3) {
            setInitiallySelectedHeader()
        }
        val archiveHeaderItem = CategoriesHeaderItem(4L, getString(R.string.main_menu_category_archive), "4")
        val archiveRow = PageRow(archiveHeaderItem)
        rowsAdapter?.add(archiveRow)

        gridPosition = rowsAdapter?.size() ?: 0
        if (initialState == 5) {
            setInitiallySelectedHeader()
        }
        val gridHeaderItem = CategoriesHeaderItem(3342L, getString(R.string.tutorial_button_grid), "21")
        val gridRow = PageRow(gridHeaderItem)
        rowsAdapter?.add(gridRow)

        settingsPosition = rowsAdapter?.size() ?: 0
        if (initialState == 4) {
            setInitiallySelectedHeader()
        }
        val marginTopSettings = context?.resources?.getDimension(R.dimen.settings_top_offset)?.toInt() ?: 0
        val settingsHeaderItem = CategoriesHeaderItem(3335L, resources.getString(R.string.settings), "18", marginTopSettings)
        val settingsRow = PageRow(settingsHeaderItem)
        rowsAdapter?.add(settingsRow)

        // Image id "17" makes getHeaderPresenter use ClickableIconHeaderPresenter.
        val exitHeaderItem = CategoriesHeaderItem(3336L, resources.getString(R.string.exit), "17")
        val exitRow = PageRow(exitHeaderItem)
        rowsAdapter?.add(exitRow)

        // The version label is a SectionRow, so it gets the title presenter and no content
        // fragment; "DEV" is appended when the IS_DEV pref is set.
        val isDev = if (SharedPreferencesHelper.getAppPrefs().getBoolean("IS_DEV", false)) "DEV" else ""
        val versionHeaderItem = HeaderItem(3337L, resources.getString(R.string.version) + "  4.0.7 $isDev")
        rowsAdapter?.add(SectionRow(versionHeaderItem))
    }

    /**
     * Uses the current size, which is the index of the row appended next, so it must be called
     * before that add.
     */
    private fun setInitiallySelectedHeader() {
        selectedHeadersPositionCache = rowsAdapter?.size() ?: 0
        selectedPosition = rowsAdapter?.size() ?: 0
    }

    /**
     * Chooses the presenter from the header's image id; every other id gets a plain
     * IconHeaderItemPresenter.
     */
    private fun getHeaderPresenter(item: Row): IconHeaderItemPresenter {
        val headerItem = item.headerItem as CategoriesHeaderItem
        return when (headerItem.imageId) {
            "17" -> {
                ClickableIconHeaderPresenter(false)
            }
            "6" -> {
                AccountHeaderPresenter(false)
            }
            else -> {
                IconHeaderItemPresenter(false)
            }
        }
    }

    /**
     * Handles back only while headers are hidden: a BackStackFragment content first gets to handle
     * it, then the finish flag closes the activity. Returning false leaves handling to the caller.
     */
    fun onBack(): Boolean {
        val mainFragment = mainFragment
        if (!isShowingHeaders) {
            return if (mainFragment is BackStackFragment && mainFragment.onBack()) {
                true
            } else if (disableHeadersTransitionOnBack) {
                activity?.finish()
                true
            } else {
                false
            }
        }
        return false
    }
}
