/*
 * Base class for the channels menu browse fragments, where subclasses supply categories, UI setup,
 * the factory for PageRow content and the icon header presenter for each row. onViewCreated wires
 * focus handling, header presenter selection, an observer of main menu header transitions and a
 * browse transition listener that toggles the content fragment's divider and reports title text.
 * Icon presenters are cached per row so transition events and destroy can be forwarded to them,
 * and onDestroy clears the cache. onBack gives the content fragment the first chance to handle
 * back, then reopens the headers once a headers transition has run.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.app.Activity
import android.graphics.Rect
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.CustomBrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.DividerRow
import androidx.leanback.widget.FocusHighlightHelper
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.SectionRow
import androidx.lifecycle.MutableLiveData

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.InvisibleDividerItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.TitleHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.BackStackFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.DividerFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.HeadersTransitionEvent

abstract class AbstractBrowseFragment : CustomBrowseSupportFragment(), DividerFragment, BackStackFragment {
    /**
     * Stored so that onCreateView can reapply the divider background when the view is recreated
     * after setDividerVisibility was called.
     */
    private var dividerVisibility: Boolean = false
    var innerObserver: MutableLiveData<Unit>? = null
    var onTitleChangedListener: ((String) -> Unit)? = null
    var mainMenuHeadersTransitionObserver: MutableLiveData<HeadersTransitionEvent>? = null
    /**
     * Set to true at the start of any headers transition and never reset, so onBack only reopens
     * headers after at least one transition has happened.
     */
    private var showHeadersOnBack = false
    protected var rowTitle = ""
    /**
     * Passed to each icon header presenter when it is first created; later values reach existing
     * presenters only through onMainMenuHeadersTransition.
     */
    var focused = true

    private val iconPresenters = hashMapOf<Row, IconHeaderItemPresenter>()
    protected var rowsAdapter = ArrayObjectAdapter()

    protected abstract fun getFragmentFactory(): FragmentFactory<Fragment>
    protected abstract fun getCategories()
    protected abstract fun setupUi()
    /**
     * Default returns null for every position; subclasses override it to map a position to a
     * drawable.
     */
    protected open fun getCategoryDrawableId(currentPosition: Int): Int? { return null }

    protected abstract fun getHeaderPresenter(item: Row, focused: Boolean): IconHeaderItemPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        DividerFragment.setBackground(dividerVisibility, view, context)
        return view
    }

    override fun onResume() {
        super.onResume()
        setOnSearchClickedListener(null)
        // Search is turned off and the content fragment keeps its full size while the headers are
        // shown.
        enableMainFragmentScaling(false)

        // Aligns the headers list and disables the header focus highlight
        headersSupportFragment?.verticalGridView?.windowAlignment = BaseGridView.WINDOW_ALIGN_HIGH_EDGE
        // With the headers aligned to the high edge and the offset percentage disabled, the list
        // is not recentred on the focused header.
        headersSupportFragment?.verticalGridView?.windowAlignmentOffsetPercent = BaseGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED
        headersSupportFragment?.bridgeAdapter?.let {
            FocusHighlightHelper.setupHeaderItemFocusHighlight(it, false)
        }

        // Add fade-in animation to headers
        animateHeadersIn()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val parentView = view as ViewGroup
        // Descendants can't take focus until the posted reset runs 100 ms later, after which they
        // may take it only if the parent does not.
        parentView.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        view.postDelayed({
            parentView.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        }, 100)

        val frameLayout = view.findViewById<View?>(R.id.browse_frame) as? BrowseFrameLayout

        // Set OnChildFocusListener on BrowseFrameLayout
        val childFocusListener = frameLayout?.onChildFocusListener
        // Wraps the listener leaning back installed, delegating to it except in one case.
        frameLayout?.setOnChildFocusListener(object : BrowseFrameLayout.OnChildFocusListener {
            override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
                // With headers hidden and no content view yet, the request is reported as handled,
                // so focus stays where it is instead of entering the frame.
                if (headersState == HEADERS_HIDDEN && mainFragment?.view == null) {
                    return true
                } else {
                    return childFocusListener?.onRequestFocusInDescendants(direction, previouslyFocusedRect) ?: false
                }
            }

            override fun onRequestChildFocus(child: View?, focused: View?) {
                childFocusListener?.onRequestChildFocus(child, focused)
            }
        })


        val focusSearchListener = frameLayout?.onFocusSearchListener

        // The start direction is right in RTL layouts and left otherwise; moving toward it while
        // headers show emits Unit on innerObserver, and the result still comes from the original
        // listener.
        frameLayout?.setOnFocusSearchListener(BrowseFrameLayout.OnFocusSearchListener { focused, direction ->
            val focusToStart = if (ViewCompat.getLayoutDirection(
                    focused
                ) == ViewCompat.LAYOUT_DIRECTION_RTL
            ) View.FOCUS_RIGHT else View.FOCUS_LEFT

            if (isShowingHeaders && direction == focusToStart) {
                innerObserver?.value = Unit
            }
            focusSearchListener?.onFocusSearch(focused, direction)
        })

        // Removes the headers VerticalGridView background
        view.postDelayed({
            // Runs after the same 100 ms delay as the focus reset, once the headers grid exists.
            headersSupportFragment?.verticalGridView?.background = null
        }, 100)

        // UI setup runs before categories are requested, and both run before the fragment factory
        // and header presenters are registered below.
        setupUi()
        getCategories()

        val backgroundManager = BackgroundManager.getInstance(activity as Activity)

        if (!backgroundManager.isAttached) {
            backgroundManager?.attach(activity?.window)
        }

        val mainFragmentAdapterRegistry = getMainFragmentRegistry()

        val mainFragmentFactory: FragmentFactory<*> = getFragmentFactory()
        // Every PageRow's content fragment is created by the subclass factory.
        mainFragmentAdapterRegistry.registerFragment(PageRow::class.java, mainFragmentFactory)

        val headerPresenterSelector = object : PresenterSelector() {
            private val titlePresenter = TitleHeaderItemPresenter()
            private val dividerPresenter = InvisibleDividerItemPresenter()

            override fun getPresenter(item: Any?): Presenter {
                // A SectionRow gets a title header and a DividerRow an invisible divider; any
                // other item must be a Row, or the cast throws.
                return when (item) {
                    is SectionRow -> {
                        titlePresenter
                    }
                    is DividerRow -> {
                        dividerPresenter
                    }
                    else -> {
                        // One icon header presenter is created per row and kept, so menu
                        // transitions and destroy can be forwarded to it and its views are
                        // reused. The map is emptied in onDestroy.
                        iconPresenters.getOrPut(item as Row) { getHeaderPresenter(item, focused) }
                    }
                }
            }
        }
        headerPresenterSelector?.let {
            setHeaderPresenterSelector(it)
        }

        // Observe the headers transitions
        mainMenuHeadersTransitionObserver?.observe(viewLifecycleOwner) { event ->
            event?.let {
                // focused should be the opposite of withHeaders when transition ends
                this@AbstractBrowseFragment.focused = !it.withHeaders
                // Each cached presenter receives the transition's start flag and headers state,
                // for example start=true, withHeaders=false when headers begin closing.
                for (presenter in iconPresenters.values) {
                    presenter.onMainMenuHeadersTransition(it.start, it.withHeaders)
                }
            }
        }

        setBrowseTransitionListener(object : BrowseTransitionListener() {
            override fun onHeadersTransitionStart(withHeaders: Boolean) {
                val mainFragment = mainFragment
                // The content divider is shown as headers start opening and hidden only once they
                // have finished closing.
                if (withHeaders && mainFragment is DividerFragment) {
                    mainFragment.setDividerVisibility(true)
                }

                // Pass string to the callback when starting headers transition
                if (withHeaders) {
                    // The title is cleared while the headers open.
                    onTitleChangedListener?.invoke("")
                }

                showHeadersOnBack = true
            }

            override fun onHeadersTransitionStop(withHeaders: Boolean) {
                val mainFragment = mainFragment
                if (!withHeaders && mainFragment is DividerFragment) {
                    mainFragment.setDividerVisibility(false)
                }

                // Pass the string to the callback when stopping headers transition
                if (!withHeaders) {
                    // For example, a rowTitle of "Sports" is reported as "/ Sports" once the
                    // headers have closed.
                    onTitleChangedListener?.invoke("/ $rowTitle")
                }

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        for (presenter in iconPresenters.values) {
            presenter.onFragmentDestroy()
        }
        // Each presenter is notified before the cache is emptied, so a new view creates fresh
        // presenters.
        iconPresenters.clear()
    }

    // Function to animate the headers fade-in effect
    private fun animateHeadersIn() {
        val headersFragment = headersSupportFragment
        val headersView = headersFragment?.verticalGridView
        headersView?.let {
            // Initially set the alpha to 0 and then animate to full opacity
            it.visibility = View.GONE
            it.alpha = 0f
            it.visibility = View.VISIBLE

            // Apply fade-in animation
            it.animate()
                .alpha(1f)
                .setDuration(150)
                .setListener(null)
        }
    }

    override fun onBack(): Boolean {
        val mainFragment = mainFragment
        // Back returns true if the content fragment handles it or if the headers are reopened, and
        // returns false otherwise so the caller handles it.
        if (mainFragment is BackStackFragment && mainFragment.onBack()) {
        } else if(!isShowingHeaders && showHeadersOnBack){
            startHeadersTransition(true)
        } else {
            return false
        }
        return true
    }

    override fun createEntranceTransition(): Any? {
        // Entrance uses the fade transition inflated from resources.
        return TransitionInflater.from(context).inflateTransition(R.transition.fade)
    }

    override fun setDividerVisibility(isVisible: Boolean) {
        dividerVisibility = isVisible
        // The flag is stored even when view is still null, and onCreateView applies it later.
        DividerFragment.setBackground(isVisible, view, context)
    }

    override fun getOpenMargin(): Int {
        // Returns a fixed open margin of 1 for all subclasses.
        return 1
    }

}
