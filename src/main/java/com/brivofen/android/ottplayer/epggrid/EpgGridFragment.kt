/*
 * Drives a TV program guide grid with three parts: a column of channels, a header of half-hour
 * time slots, and one row of programs per channel. All three read shared lists that this fragment
 * changes and then reports to their RecyclerView adapters. Rows are read from the local database
 * on background tasks, padded with generated filler programs so that every row covers the same
 * first-to-last time, and appended or prepended in batches as focus nears either end of the loaded
 * window. Only the channel list takes focus: its key listener passes every event to
 * dispatchKeyEvent, which moves a focus made of a row index, a program index and a focus time.
 * Horizontal moves shift the focus time and the grid's left edge together and announce the shift
 * with HorizontalScrollEvent, each selection is broadcast as EpgSelectedEvent, and a main-looper
 * tick redraws the current-time line every minute while the fragment is started.
 */
package com.brivofen.android.ottplayer.epggrid

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.dbupdateservice.mapEpgDbModel
import com.brivofen.android.ottplayer.epggrid.channels.ChannelGridModel
import com.brivofen.android.ottplayer.epggrid.channels.ChannelsGridAdapter
import com.brivofen.android.ottplayer.epggrid.epg.EpgGridAdapter
import com.brivofen.android.ottplayer.epggrid.epg.EpgModel
import com.brivofen.android.ottplayer.epggrid.epg.EpgSelectedEvent
import com.brivofen.android.ottplayer.epggrid.epg.HorizontalScrollEvent
import com.brivofen.android.ottplayer.epggrid.epg.UnlockChannelEvent
import com.brivofen.android.ottplayer.epggrid.epg.UnsubscribeEvent
import com.brivofen.android.ottplayer.epggrid.time.TimeAdapter
import com.brivofen.android.ottplayer.epggrid.time.TimeRange
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.categories.EpgInfoTitleView
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewKeyPressedListener
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewLongPressedListener
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import com.brivofen.android.ottplayer.utils.TimeUtil
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.utils.playEpg
import com.brivofen.android.ottplayer.views.MontserratTextView

import java.util.Calendar
import java.util.HashMap

import org.greenrobot.eventbus.EventBus

/**
 * Hosted inside a leanback BrowseSupportFragment through getMainFragmentAdapter, and acts as a
 * KeyEvent.Callback so KeyEvent.dispatch can route events to onKeyDown, onKeyUp and onKeyLongPress
 * below.
 */
class EpgGridFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider, KeyEvent.Callback {

    /**
     * Time in ms where focus sits horizontally. initTime rounds it down to a half hour and the
     * scroll methods move it by whole half hours. selectCurrentTimeEpg uses it to pick the program
     * in a newly focused row, so focus keeps its time when moving up or down.
     */
    private var currentFocusTimestamp = ServerTimeHelper.getCurrentTime()
    /**
     * Time in ms at the grid's left edge. After initTime it is one hour before the focus time, and
     * every scroll shifts it by the same amount as the focus. The header's first slots, each row's
     * startTime and the current-time line's offset are all measured from it.
     */
    private var firstShownTimestamp = ServerTimeHelper.getCurrentTime()

    /**
     * Half-hour header slots in ms, in ascending order, backing TimeAdapter. initTimeAdapter seeds
     * five of them and ensureTimeRanges grows the list at both ends.
     */
    private val timeRangeList = ArrayList<TimeRange>()
    /**
     * One EpgModel per loaded channel row, backing EpgGridAdapter. currentChannelIndex indexes it,
     * getDbEpgs appends rows or inserts them at 0, and its first element marks the top of the
     * loaded window.
     */
    private val epgGridInfoList = ArrayList<EpgModel>()
    /**
     * Channels shown in the left column, backing ChannelsGridAdapter. It grows with the same
     * batches as the rows, but its entries are added at other moments than the asynchronous row
     * loads.
     */
    internal val channelsDataList = ArrayList<ChannelGridModel>()
    /**
     * Full channel list. Every loaded window or batch is a slice of it, and number input addresses
     * it by position.
     */
    private val channelsList = ChannelController.channelsForChannelMenu

    /**
     * Focused row, compared against the row list's visible positions to decide when to scroll,
     * preload channels above or move the back hint. It moves in step with currentChannelIndex.
     */
    private var currentFocusPosition = 0
    /**
     * Index of the focused row in epgGridInfoList. Prepending rows raises it so it keeps pointing
     * at the same channel.
     */
    private var currentChannelIndex = 0
    /**
     * Index of the focused program within the focused row. The left and right handlers clamp it to
     * the row before use, since a change of row or a reload can leave it out of range.
     */
    private var currentEpgIndex = 0
    /**
     * Start, in epoch seconds, of the focused program. When it is set together with
     * currentEpgEndTime before the view is built, initTime starts the focus at that program unless
     * it is on air. getDbEpgs later selects the program that contains it.
     */
    var currentEpgStartTime: Long? = null
        set(value) {
            field = value
            // The new value is copied only while currentLocalStartTime is still null, so the first
            // non-null value set stays there.
            if (currentLocalStartTime == null) {
                currentLocalStartTime = value
            }
        }
    /**
     * End, in epoch seconds, of the focused program; only initTime reads it.
     */
    var currentEpgEndTime: Long? = null
    private var currentLocalStartTime: Long? = null
    /**
     * Channel the grid opens on. loadGridInfo centers the loaded window on it, getDbEpgs picks the
     * on-air program in its row, and goToChannel replaces it.
     */
    var currentChannelId: String? = null
        set(value) {
            field = value
            // The first non-null channel id stays in currentLocalChanId; later sets leave it
            // alone.
            if (currentLocalChanId == null) {
                currentLocalChanId = value
            }
        }

    private var currentLocalChanId: String? = null


    /**
     * Runs delayed selections and scroll events; onStop drops anything pending.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept apart from handler so the minute tick can be cancelled and restarted on its own.
     */
    private val timeHandler = Handler(Looper.getMainLooper())
    /**
     * Collects typed digits. Each new digit cancels the pending jump, so the jump runs 3 s after
     * the last key. onDestroyView drops a pending jump along with the view it rebuilds.
     */
    private var selectByNumberChannelMenuHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Earliest real program start, in seconds, among loaded rows; 0 means nothing is loaded yet.
     * Together with lastEpgEndtTime it is the span that every row and the header are padded to,
     * and once set it only moves earlier.
     */
    private var firstEpgStartTime: Long = 0
    /**
     * Latest real program stop, in seconds, among loaded rows; it only grows.
     */
    private var lastEpgEndtTime: Long = 0

    /**
     * Created on the first call to getMainFragmentAdapter and reused after that.
     */
    private var mainFragmentAdapter: MainFragmentAdapter? = null
    /**
     * When set, pressing center on a program that has started and is still valid passes that
     * program here, instead of starting playback with playEpg.
     */
    var onItemViewClickedListener: OnItemViewClickedListener? = null
    /**
     * Offered each non-cancelled key-up through onKeyUp.
     */
    var onItemViewKeyPressedListener: OnItemViewKeyPressedListener? = null
    /**
     * Receives a held center press together with the selected program.
     */
    var onItemViewLongPressedListener: OnItemViewLongPressedListener? = null
    /**
     * Expanded state reported by the host through MainFragmentAdapter.setExpand. selectEpg reads
     * it only while a host is attached.
     */
    private var isExpanded = false
    /**
     * True between the host's transition start and end. canPreformClick rejects every directional
     * key during that time.
     */
    private var mInTransition = false
    /**
     * Installed on the channel list in onStart and removed in onStop. It sends every key event
     * there to dispatchKeyEvent and returns its result.
     */
    private val mOnKeyListener = View.OnKeyListener { _, _, event -> dispatchKeyEvent(event) }

    /**
     * The PIN last entered correctly here, null before any. EpgModel.isLocked lambdas read it live
     * through shouldEnterPin, so locked channels sharing that PIN then show as unlocked (also once
     * their temporary unlock has run out), while channels locked with another PIN still show locked.
     */
    private var enteredPin: String? = null

    /** False once the PIN entered here is [channel]'s own. */
    private fun shouldEnterPin(channel: ChannelItem?) = enteredPin == null || channel?.lockedPin != enteredPin
    /**
     * Set after a correct PIN and cleared by each up or down move.
     */
    private var shouldUpdateThumbnailOfLockedChannel = false

    /**
     * Shows or hides the details panel. Before the view exists only the field is stored, and
     * onViewCreated applies it later. It also gates the populateEpgInfo calls from selectEpg and
     * from the minute tick.
     */
    var showDetailsEnabled = true
        set(value) {
            if (field == value) return
            field = value
            if (view != null) {
                setDetailsEnabled(value)
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_epg, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the channel list may hold focus. The header and the program rows are made
        // unfocusable for themselves and their children, so every key reaches the channel list's
        // listener.
        requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).setFocusable(false)
        requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).setFocusableInTouchMode(false)
        requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).setFocusable(false)
        requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).setFocusableInTouchMode(false)
        requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        setDetailsEnabled(showDetailsEnabled)

        // Must come before loadGridInfo: initTimeAdapter seeds the header from the left edge
        // computed here, and each new row stores that edge as its startTime.
        initTime()
        EventBus.getDefault().post(HandleClockEvent(0))
        requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).layoutManager = LinearLayoutManager(context)

        // With item animators off, rows inserted at either end during paging appear at once
        // instead of animating in.
        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).itemAnimator = null

        // Centers the loaded window on currentChannelId; the rows arrive later from the background
        // load.
        loadGridInfo(currentChannelId)
        // Draws the current-time line now, because the first tick only comes at the next whole
        // minute.
        updateHourLine()

        // Lines the first tick up with the next whole minute of the device clock.
        val msLeftTillNextMinute = getMillisTillNextMinute()

        triggerTimeHandler(msLeftTillNextMinute)
    }

    /**
     * Runs when the channel list gains or loses focus. It is posted so the view can settle first,
     * then it re-selects the current program so the date, the details and EpgSelectedEvent match
     * the focus state. The bounds checks skip it while rows are still loading or the index is past
     * the row's end.
     */
    private val onFocusChangeListener = View.OnFocusChangeListener { view, _ ->
        view.post {
            if (epgGridInfoList.size > currentChannelIndex) {
                val epgGridModel = epgGridInfoList[currentChannelIndex]
                if (epgGridModel.epgItem.size > currentEpgIndex) {
                    selectEpg(epgGridModel, epgGridModel.epgItem[currentEpgIndex])
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).setOnKeyListener(mOnKeyListener)
        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).onFocusChangeListener = onFocusChangeListener
        // The minute tick that onStop cancelled starts again; the chain armed by onViewCreated is
        // replaced, so only one runs.
        timeHandler.removeCallbacksAndMessages(null)
        triggerTimeHandler(getMillisTillNextMinute())
    }

    /**
     * Returns one cached adapter, so the host always talks to the same instance, whose callbacks
     * set mInTransition and isExpanded.
     */
    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        val fragmentAdapter = mainFragmentAdapter ?: MainFragmentAdapter(this)
        mainFragmentAdapter = fragmentAdapter

        return fragmentAdapter
    }

    /**
     * Reads the seconds of the device clock, not server time. At second 0 it returns a full 60000
     * rather than 0, so a tick never fires at once.
     */
    private fun getMillisTillNextMinute(): Long {
        // For example, at second 42 it returns (60 - 42) * 1000 = 18000.
        val secs = 60 - Calendar.getInstance().get(Calendar.SECOND)
        return secs * 1000L
    }

    /**
     * Picks up to 16 consecutive channels around firstChannelId, with the chosen one about four
     * rows from the top. It builds the header and the channel column at once and starts the
     * asynchronous row load. For 100 channels with the chosen one at index 50, the window is
     * 46..61 and focus starts at row 4. At index 98 the index is clamped to 92, so the window is
     * 88..99 and focus lands on row 10.
     */
    private fun loadGridInfo(firstChannelId: String?) {
        // A null or unknown id falls back to the first channel.
        val currentChannelIndexInFullChannelList = channelsList.indexOfFirst { it.id == firstChannelId }.let { if (it < 0) 0 else it }
        val clampCurrentChannelIndex = currentChannelIndexInFullChannelList.let {
            // Indexes within the last eight channels are pulled back to size - 8, so the window
            // starts at most 12 channels before the end of the list.
            if (it > channelsList.size - VISIBLE_CHANNELS_COUNT / 2) {
                channelsList.size - VISIBLE_CHANNELS_COUNT / 2
            } else {
                it
            }
        }
        // Starts four channels above, but never before the first channel.
        val firstVisibleItemIndex = clampCurrentChannelIndex.minus(VISIBLE_CHANNELS_COUNT / 4).let { if (it < 0) 0 else it }
        val lastElementIndex = firstVisibleItemIndex + VISIBLE_CHANNELS_COUNT
        val lastVisibleItemIndex = if (lastElementIndex > channelsList.size) channelsList.size else lastElementIndex
        val channelListSubset = channelsList.subList(firstVisibleItemIndex, lastVisibleItemIndex)
        // Focus starts at the channel's position in the window; both focus counters can use it
        // because rows are appended in window order.
        val currentChannelIndexInSubList = channelListSubset.indexOfFirst { it.id == firstChannelId }.let { if (it < 0) 0 else it }
        currentFocusPosition = currentChannelIndexInSubList
        currentChannelIndex = currentChannelIndexInSubList

        if (requireView().findViewById<RecyclerView>(R.id.timeRecyclerView) != null) {
            val timeRecyclerView = requireView().findViewById<RecyclerView>(R.id.timeRecyclerView)
            initTimeAdapter(timeRecyclerView)
        }
        val channelsRecyclerView = requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView)
        // The column is filled now. The program rows fill later, and InitEpgAdapterLoadFinished
        // then scrolls them to the same position.
        initChannelsAdapter(channelsRecyclerView, channelListSubset, currentChannelIndexInSubList)
        val epgRecycler = requireView().findViewById<RecyclerView>(R.id.epgRecyclerView)
        initEpgAdapter(epgRecycler, channelListSubset, currentChannelIndexInSubList)
    }

    /**
     * Runs on the main looper. Each tick refreshes live status, the hour line and the details
     * panel, then re-arms itself for 60 s later. onStop cancels the chain, and onStart starts it
     * again.
     */
    private fun triggerTimeHandler(delay: Long) {
        timeHandler.postDelayed({
            EventBus.getDefault().post(UpdateEpgCurrentStatusEvent())
            updateHourLine()
            // Skips the panel once detached or while details are hidden.
            if (context != null && showDetailsEnabled) {
                getSelectedEpg()?.let {
                    populateEpgInfo(it)
                }
            }
            // Re-arms itself, so the chain ends only when onStop clears timeHandler.
            triggerTimeHandler(60000)
        }, delay)
    }

    /**
     * Places the current-time line and its label by server time. One minute's width is the
     * half-hour width divided by 30 and truncated, and only whole elapsed minutes count. With a
     * half-hour width of 300 px and now 47 min 50 s after the left edge, the line sits 470 px in.
     * When now lies before the left edge, both views are hidden.
     */
    private fun updateHourLine() {
        // Returns when detached, since resources and requireView need an attached fragment.
        context ?: return
        val timestamp = ServerTimeHelper.getCurrentTime()
        val constraintSet = ConstraintSet().apply {
            clone(requireView().findViewById<ConstraintLayout>(R.id.epgFragmentParent))
        }
        // The grid has scrolled past now, so the line has no place on screen.
        if (timestamp < firstShownTimestamp) {

            constraintSet.setVisibility(
                    R.id.hourLineView,
                    View.GONE
            )
            constraintSet.setVisibility(
                    R.id.currentHourTextView,
                    View.GONE
            )

            requireView().findViewById<ConstraintLayout>(R.id.epgFragmentParent).setConstraintSet(constraintSet)
        } else {
            requireView().findViewById<View>(R.id.hourLineView).visibility = View.VISIBLE
            requireView().findViewById<MontserratTextView>(R.id.currentHourTextView).visibility = View.VISIBLE
            val widthOfMinute = resources.getDimension(R.dimen.half_hour_width).toInt() / 30
            val marginPixels = ((timestamp - firstShownTimestamp) / 60000 * widthOfMinute).toInt()
            // While the margin is under half the label's width, the label's start is pinned to
            // timeLayout's end and its end constraint is dropped. Further right, the label is
            // centered on the line by joining both of its sides to the line's sides.
            if (marginPixels < resources.getDimension(R.dimen.current_hour_text_view_width) / 2) {
                constraintSet.apply {
                    connect(
                            R.id.currentHourTextView,
                            ConstraintSet.START,
                            R.id.timeLayout,
                            ConstraintSet.END
                    )
                    clear(
                            R.id.currentHourTextView,
                            ConstraintSet.END
                    )
                }
            } else {
                constraintSet.apply {
                    connect(
                            R.id.currentHourTextView,
                            ConstraintSet.START,
                            R.id.hourLineView,
                            ConstraintSet.START
                    )
                    connect(
                            R.id.currentHourTextView,
                            ConstraintSet.END,
                            R.id.hourLineView,
                            ConstraintSet.END
                    )
                }
            }

            constraintSet.setVisibility(
                    R.id.hourLineView,
                    View.VISIBLE
            )
            constraintSet.setVisibility(
                    R.id.currentHourTextView,
                    View.VISIBLE
            )
            // The line's start margin is its distance in pixels from the left edge's time.
            constraintSet.setMargin(
                    R.id.hourLineView,
                    ConstraintSet.START,
                    marginPixels
            )
            requireView().findViewById<ConstraintLayout>(R.id.epgFragmentParent).setConstraintSet(constraintSet)

            val currentTime = TimeUtil.formatDateHHmm(timestamp)
            requireView().findViewById<MontserratTextView>(R.id.currentHourTextView).text = currentTime

            requireView().findViewById<View>(R.id.hourLineView).requestLayout()
        }
    }

    /**
     * Key entry point from the channel list. KeyEvent.dispatch first hands the event to this
     * fragment's KeyEvent.Callback methods, using the list's dispatcher state so held center
     * presses can be tracked. For key-ups that result decides: cancelled ups return false and
     * handled ups return true. A key-down result is ignored, so navigation below still runs.
     * Key-ups then handle digits, center and guide, key-downs handle directional and page keys,
     * and anything else returns false.
     */
    fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            val keyListener = requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).keyDispatcherState
            val handled = event.dispatch(this, keyListener, this)
            if (event.action == KeyEvent.ACTION_UP) {
                if (event.isCanceled) {
                    return false
                }

                if (handled) {
                    return handled
                }
            }
        }

        if (event != null && event.action == KeyEvent.ACTION_UP) {
            val code = event.keyCode
            // Digits are acted on at release, and each one restarts the 3 s channel-jump timer.
            if (DPadKeyHelper.isNumberKeyEvent(event.keyCode)) {
                handleNumberEvent(event)
                return true
            } else if (code == KeyEvent.KEYCODE_DPAD_CENTER) {
                // Center acts on release, because onKeyDown tracks the press to detect a long
                // press.
                handleCenterBtnClicked()

                return true
            } else if (code == KeyEvent.KEYCODE_GUIDE || code == KeyEvent.KEYCODE_PROG_GREEN) {
                // Guide or the green key closes the grid the way a back press would.
                activity?.onBackPressedDispatcher?.onBackPressed()
                return true
            }
        }

        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
            val code = event.keyCode
            if (DPadKeyHelper.isLeftNavigationEvent(code)) {
                // Left and right accept one press per 150 ms and none during a host transition; a
                // rejected press is still consumed.
                if (!canPreformClick(150)) {
                    return true
                }

                handleLeftBtnClicked()

                return true
            } else if (DPadKeyHelper.isRightNavigationEvent(code)) {
                if (!canPreformClick(150)) {
                    return true
                }

                handleRightBtnClicked()

                return true
            } else if (DPadKeyHelper.isUpNavigationEvent(code)) {
                // Up and down accept one press per 70 ms.
                if (!canPreformClick(70)) {
                    return true
                }

                // False means focus is at the top of the loaded rows, and the event goes on to the
                // host.
                return handleUpBtnClicked()

            } else if (DPadKeyHelper.isDownNavigationEvent(code)) {
                if (!canPreformClick(70)) {
                    return true
                }

                // False means focus is on the column's last entry, and the event goes on.
                return handleDownBtnClicked()
            } else if (DPadKeyHelper.isPageDownNavigationEvent(code)) {
                // On a locked row paging is consumed but does nothing. Otherwise the grid moves a
                // day forward, capped by validateScrollRight, and the row's program at the new
                // focus time is selected.
                if (epgGridInfoList.isNotEmpty() && epgGridInfoList[currentChannelIndex].isLocked()) {
                    return true
                }

                scrollGridRight(GO_TO_NEXT_DAY_STEP)
                selectCurrentTimeEpg(currentChannelIndex)

                return true
            } else if (DPadKeyHelper.isPageUpNavigationEvent(code)) {
                if (epgGridInfoList.isNotEmpty() && epgGridInfoList[currentChannelIndex].isLocked()) {
                    return true
                }

                // A day back. With the flag set, a backward move that validateScrollLeft has to
                // cap below two half hours is dropped entirely.
                scrollGridLeft(GO_TO_NEXT_DAY_STEP, true)
                selectCurrentTimeEpg(currentChannelIndex)

                return true
            }
        }

        return false
    }

    /**
     * Shows each digit in ToastUtil's dialog and restarts a 3 s timer. When the timer fires,
     * ToastUtil.selectedChannelNumber is read as a 1-based position in channelsList: 12 goes to
     * index 11, while 0 or a number past the end only closes the dialog.
     */
    private fun handleNumberEvent(event: KeyEvent?) {
        if (event == null) {
            return
        }
        // Turns KEYCODE_0..KEYCODE_9 and KEYCODE_NUMPAD_0..KEYCODE_NUMPAD_9 into the digit typed.
        val number = DPadKeyHelper.getDigit(event.keyCode).toString()
        context?.let {
            ToastUtil.showRectangularDialogChangingText(number, it)
        }
        selectByNumberChannelMenuHandler.removeCallbacksAndMessages(null)
        selectByNumberChannelMenuHandler.postDelayed({
            val selectedChannelNumber = ToastUtil.selectedChannelNumber.toInt() - 1
            if (channelsList.isNotEmpty() && selectedChannelNumber >=0 && selectedChannelNumber < channelsList.size) {
                goToChannel(selectedChannelNumber)
            }
            ToastUtil.dismissDialog()
        }, 3000)

    }

    /**
     * Rebuilds the grid around the chosen channel. All three lists are emptied, and loadGridInfo
     * reloads a window with that channel as currentChannelId.
     */
    private fun goToChannel(number: Int) {
        currentChannelId = channelsList[number].id
        timeRangeList.clear()
        epgGridInfoList.clear()
        channelsDataList.clear()
        loadGridInfo(currentChannelId)
    }

    /**
     * Stops pending selections, scroll events and the minute tick, and detaches the key and focus
     * listeners, so nothing acts on the grid while it is stopped; onStart restores them.
     */
    override fun onStop() {
        super.onStop()
        handler.removeCallbacksAndMessages(null)
        timeHandler.removeCallbacksAndMessages(null)
        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).setOnKeyListener(null)
        requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).onFocusChangeListener = null

    }

    /**
     * Acts on the selected program, checking in this order. A locked channel without full access
     * asks for its PIN, unless that PIN was already entered here. A program that has not started
     * toggles a reminder. A program whose valid time has passed does nothing. Any other program is
     * played, through onItemViewClickedListener when set, or else playEpg from the program's
     * start. All times are compared in server seconds.
     */
    private fun handleCenterBtnClicked() {
        if (epgGridInfoList.isNotEmpty() && channelsList.isNotEmpty() && currentChannelIndex < epgGridInfoList.size) {
            val chanData = epgGridInfoList[currentChannelIndex]
            // When several channels share the id, the last one is used.
            val chanItem = channelsList.lastOrNull { it.id == chanData.chanId }
            val chanIsLocked = chanData.gridVisibleIsLocked

            // Access 0 counts as full access and skips the PIN even on a locked channel.
            val hasFullAccess = (chanData.access == 0)
            // With no program selected there is nothing to act on.
            val epgItem: EPG = getSelectedEpg() ?: return
            // A locked channel asks for the PIN before anything else. On success, every channel
            // sharing that PIN is temporarily unlocked, and later locked checks of those channels
            // pass because shouldEnterPin is false for them.
            if (chanIsLocked && !hasFullAccess && shouldEnterPin(chanItem)) {
                val pinPassFragment = ChannelPasswordDialogFragment.newInstance(chanItem)
                // Back and outside touches don't dismiss the dialog.
                pinPassFragment.isCancelable = false
                pinPassFragment.setOnPasswordCheckListener { result ->
                    if (result) {
                        enteredPin = chanItem?.lockedPin
                        shouldUpdateThumbnailOfLockedChannel = true
                        ChannelController.temporaryUnlockChannelsWithSamePin(chanItem?.id)
                        // The details panel is refreshed with shouldEnterPin now false for this
                        // channel.
                        populateEpgInfo(epgItem)
                        chanItem?.let {
                            EventBus.getDefault().post(UnlockChannelEvent(it))
                        }
                    }
                }
                pinPassFragment.show(parentFragmentManager, "")
            } else {
                val currentTimestamp = ServerTimeHelper.getCurrentTimeInSecconds()
                // Program not yet started: the reminder helper toggles the reminder, and the
                // callbacks store the new flag on the program and broadcast UpdateEpgReminder.
                if (epgItem.start > currentTimestamp) {
                    activity?.let {
                        ReminderHelper.handleReminderClick(
                            epgItem,
                            it,
                            { epgItem.isHasReminder = true; EventBus.getDefault().post(UpdateEpgReminder(epgItem)) },
                            { epgItem.isHasReminder = false; EventBus.getDefault().post(UpdateEpgReminder(epgItem)) }
                        )
                    }
                } else if (epgItem.valid < currentTimestamp) {
                    return
                } else {
                    // Playing a locked channel also calls temporaryUnlockChannelsWithSamePin for
                    // it, just as a correct PIN entry does.
                    if (chanItem != null && chanItem.isLocked) {
                        ChannelController.temporaryUnlockChannelsWithSamePin(chanItem.id)
                    }
                    context?.let {context ->
                        if (onItemViewClickedListener != null) {
                            onItemViewClickedListener?.onItemClicked(null, epgItem, null, null)
                        } else {
                            playEpg(context, epgItem.chan_id, epgItem.start)
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves focus one row down. It returns false only when focus is on the column's last entry; if
     * the next row has not loaded yet, the key is consumed and nothing moves. Near the bottom of
     * the visible rows the back hint slides away. Once focus reaches the last fully visible row
     * while more rows follow, both lists scroll and, if any channels remain, the next four after
     * the column's last one are loaded.
     */
    private fun handleDownBtnClicked(): Boolean {
        shouldUpdateThumbnailOfLockedChannel = false
        val epgManager = requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).layoutManager as LinearLayoutManager
        val lastCompletelyVisibleItemPosition = epgManager.findLastCompletelyVisibleItemPosition()

        if (currentFocusPosition >= channelsDataList.size - 1) {
            return false
        }
        if (!selectCurrentTimeEpg(currentChannelIndex + 1)) {
            return true
        }
        currentChannelIndex++
        if (currentFocusPosition >= lastCompletelyVisibleItemPosition - 1) {
            handleBackVisibility(false)
        }
        if (currentFocusPosition >= lastCompletelyVisibleItemPosition && lastCompletelyVisibleItemPosition < channelsDataList.size - 1) {

            requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).scrollToPosition(currentChannelIndex)
            requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).scrollToPosition(currentChannelIndex)

            // Finds the column's last channel in the full list by channel number, not by id.
            val lastLoadedChannelIndex = channelsList.indexOfFirst { it.channelNumber == channelsDataList.last().channelNumber }
            val firstIndexAfter = lastLoadedChannelIndex + 1
            if (firstIndexAfter < channelsList.size) {
                val lastElementIndex = firstIndexAfter + VISIBLE_CHANNELS_COUNT / 4
                val lastIndexAfter = if (lastElementIndex > channelsList.size) channelsList.size else lastElementIndex
                val nextSubsetChannels = channelsList.subList(firstIndexAfter, lastIndexAfter)

                // Rows for the batch load in the background and are appended when done, while the
                // column entries are appended at once.
                getDbEpgs(
                    requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).adapter,
                    nextSubsetChannels
                )

                for (channel in nextSubsetChannels) {
                    channelsDataList.add(ChannelGridModel(channel.channelNumber, channel))
                }
                requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).adapter?.notifyItemRangeInserted(channelsDataList.size - nextSubsetChannels.size, nextSubsetChannels.size)
            }
        }

        currentFocusPosition += 1
        return true
    }

    /**
     * Moves focus one row up. At focus position 2, with channels above the loaded window, up to
     * four of them are loaded and prepended first. It returns false at the top so the event goes
     * on, and when the row above has not loaded the key is consumed without moving. When focus
     * reaches the first fully visible row, the lists scroll to keep it in view.
     */
    private fun handleUpBtnClicked(): Boolean {
        val epgManager = requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).layoutManager as LinearLayoutManager
        val firstCompletelyVisibleItemPosition = epgManager.findFirstCompletelyVisibleItemPosition()
        shouldUpdateThumbnailOfLockedChannel = false
        val hasChannelsAbove = hasPreviousChannels()
        if (currentFocusPosition == 2 && hasChannelsAbove) {
            // The first row's channel marks where the loaded window begins in the full list.
            val currentChannelInFullChannelsList = channelsList.indexOfFirst { it.id == epgGridInfoList[0].chanId }
            val epgRecycler = requireView().findViewById<RecyclerView>(R.id.epgRecyclerView)
            preloadChannels(currentChannelInFullChannelsList, epgRecycler)
        }

        // Stops at the first row, or when row 0 is fully visible with focus on it.
        if (currentChannelIndex != 0 && !(firstCompletelyVisibleItemPosition == 0 && currentFocusPosition == 0)) {
            if (!selectCurrentTimeEpg(currentChannelIndex - 1)) {
                return true
            }
            currentChannelIndex--
            if (currentFocusPosition < epgManager.findLastCompletelyVisibleItemPosition() + 1) {
                handleBackVisibility(true)
            }
            if (currentFocusPosition <= firstCompletelyVisibleItemPosition && epgManager.findFirstCompletelyVisibleItemPosition() > 0) {
                val channelsManager = requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).layoutManager as LinearLayoutManager
                val epgSize = epgManager.itemCount
                val channelsSize = channelsManager.itemCount
                // The column is scrolled to the row index plus the amount by which its item count
                // exceeds the row list's.
                val firstPosition = channelsSize - epgSize
                channelsManager.scrollToPositionWithOffset(currentChannelIndex + firstPosition, 0)
                epgManager.scrollToPosition(currentChannelIndex)
            }
            currentFocusPosition -= 1
            return true
        }
        return false
    }

    /**
     * True when the first loaded row is not the full list's first channel; false when either list
     * is empty.
     */
    private fun hasPreviousChannels(): Boolean =
        channelsList.isNotEmpty() && epgGridInfoList.isNotEmpty() && channelsList[0].id != epgGridInfoList[0].chanId

    /**
     * Selects, in the given row, the first program that ends at or after the focus time. It
     * returns false only when that row has not loaded, which callers treat as "don't move". With
     * focus at 20:00 and programs 19:00-19:45 and 19:45-20:30, the second is chosen, and a program
     * ending exactly at 20:00 would win. If all programs end earlier, the first is chosen. An
     * empty row returns true without selecting anything, and the selection itself runs 50 ms later
     * through handler.
     */
    private fun selectCurrentTimeEpg(channelIndex: Int): Boolean {
        if (channelIndex < epgGridInfoList.size && epgGridInfoList.isNotEmpty()) {
            val channelEpgModel = epgGridInfoList[channelIndex]
            if (channelEpgModel.epgItem.isEmpty()) {
                return true
            }
            // stop is in seconds and the focus time in ms, hence the factor of 1000.
            var epgIndex = channelEpgModel.epgItem.indexOfFirst { currentFocusTimestamp <= it.stop * 1000 }.let {
                if (it < 0) {
                    0
                } else {
                    it
                }
            }
            val epgItem = channelEpgModel.epgItem[epgIndex]
            currentEpgIndex = epgIndex
            currentEpgStartTime = epgItem.start

            if (currentEpgStartTime != null) {

                handler.postDelayed({
                    selectEpg(channelEpgModel, epgItem)
                }, 50)
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Handles right by comparing against focus + 30 min, with next being the following program, or
     * the current one when it is the last. If the current program still runs at that time, only
     * the grid scrolls; if next ends by then, only focus moves to it; otherwise both happen. With
     * focus at 20:00, current 19:45-20:15 and next 20:15-21:00 give scroll and move. A generated
     * filler as next blocks the move.
     */
    private fun handleRightBtnClicked() {
        if (epgGridInfoList.isNotEmpty() && currentChannelIndex < epgGridInfoList.size && epgGridInfoList[currentChannelIndex].epgItem.isNotEmpty()) {
            val epgGridModel = epgGridInfoList[currentChannelIndex]
            // Clamps an index that may be stale after reloads. Empty rows are skipped above.
            if (currentEpgIndex < 0) {
                currentEpgIndex = 0
            }
            if (currentEpgIndex >= epgGridModel.epgItem.size) {
                currentEpgIndex = epgGridModel.epgItem.size - 1
            }
            val currentEpgItem = epgGridModel.epgItem[currentEpgIndex]
            val nextEpgItem = if (currentEpgIndex + 1 >= epgGridModel.epgItem.size) {
                currentEpgItem
            } else {
                epgGridModel.epgItem[currentEpgIndex + 1]
            }
            val nextFocusTimestamp = currentFocusTimestamp + HALF_HOUR
            if (!nextEpgItem.isGenerated) {
                if (currentEpgItem.stop * 1000 >= nextFocusTimestamp) {
                    scrollGridRight(HALF_HOUR)
                } else if (nextEpgItem.stop * 1000 <= nextFocusTimestamp) {
                    moveFocusRight(epgGridInfoList[currentChannelIndex], nextEpgItem)
                } else {
                    scrollGridRight(HALF_HOUR)
                    moveFocusRight(epgGridInfoList[currentChannelIndex], nextEpgItem)
                }
            }
        }
    }

    /**
     * Changes only the selection and the index; the focus time and the grid stay where they are.
     */
    private fun moveFocusRight(epgGridModel: EpgModel, nextSelectedEpg: EPG) {
        selectEpg(epgGridModel, nextSelectedEpg)
        currentEpgStartTime = nextSelectedEpg.start
        currentEpgIndex += 1
    }

    /**
     * Mirror of moveFocusRight that never lets the index go below 0.
     */
    private fun moveFocusLeft(epgGridModel: EpgModel, previousSelectedEpg: EPG) {
        selectEpg(epgGridModel, previousSelectedEpg)
        currentEpgStartTime = previousSelectedEpg.start
        currentEpgIndex -= 1
        if (currentEpgIndex < 0) {
            currentEpgIndex = 0
        }
    }

    /**
     * Moves the grid forward by the capped amount. Focus time, left edge and every row's startTime
     * shift together, and the header scrolls half_hour_width pixels per half hour.
     * HorizontalScrollEvent then tells the rows the pixel shift and the new left edge. A day is 48
     * half hours, so an uncapped day jump scrolls 48 widths with the reload flag set, while a
     * single half-hour step leaves the flag clear.
     */
    private fun scrollGridRight(scrollCandidate: Long) {
        if (epgGridInfoList.isEmpty()) return
        val scroll: Long = validateScrollRight(scrollCandidate)
        val halfHourCount = (scroll / HALF_HOUR).toInt()
        currentFocusTimestamp += scroll
        firstShownTimestamp += scroll
        for (epgGridModel in epgGridInfoList) {
            epgGridModel.startTime += scroll
        }
        updateHourLine()

        context?.let { context ->
            val dx: Int = resources.getDimension(R.dimen.half_hour_width).toInt() * halfHourCount
            requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).scrollBy(dx, 0)

            val shouldReloadChannelInfo = halfHourCount > 1
            EventBus.getDefault().post(HorizontalScrollEvent(dx, firstShownTimestamp, shouldReloadChannelInfo))
        }
    }

    /**
     * Mirror of handleRightBtnClicked against focus - 30 min, using the previous program, or the
     * current one at index 0. If the current program started before that time, only the grid
     * scrolls; if the previous one starts after it, only focus moves; otherwise both happen. With
     * focus at 20:00, a current program 19:00-20:30 starts before 19:30, so only the grid scrolls.
     * Rows that are not loaded or are empty are ignored.
     */
    private fun handleLeftBtnClicked() {
        if (currentChannelIndex >= epgGridInfoList.size) {
            return
        }
        if (currentEpgIndex < 0) {
            currentEpgIndex = 0
        }
        if (epgGridInfoList.isNotEmpty() && epgGridInfoList[currentChannelIndex].epgItem.isNotEmpty()) {
            if (currentEpgIndex >= epgGridInfoList[currentChannelIndex].epgItem.size) {
                currentEpgIndex = epgGridInfoList[currentChannelIndex].epgItem.size - 1
            }
            val epgCurrent = epgGridInfoList[currentChannelIndex].epgItem[currentEpgIndex]
            val epgNext = if (currentEpgIndex == 0) {
                epgCurrent
            } else {
                epgGridInfoList[currentChannelIndex].epgItem[currentEpgIndex - 1]
            }

            val nextFocusTimestamp = currentFocusTimestamp - HALF_HOUR
            if (!epgNext.isGenerated) {
                if (epgCurrent.start * 1000 < nextFocusTimestamp) {
                    scrollGridLeft(HALF_HOUR)
                } else if (epgNext.start * 1000 > nextFocusTimestamp) {
                    moveFocusLeft(epgGridInfoList[currentChannelIndex], epgNext)
                } else {
                    scrollGridLeft(HALF_HOUR)
                    moveFocusLeft(epgGridInfoList[currentChannelIndex], epgNext)
                }
            }
        }
    }

    /**
     * Moves the grid back by the amount validateScrollLeft allows, and does nothing when that is
     * under half an hour. Timestamps and header move at once. HorizontalScrollEvent follows
     * through handler: 50 ms later for multi-slot jumps, otherwise on the next pass of the main
     * loop.
     */
    private fun scrollGridLeft(scrollCandidate: Long, ignorePreviousDay: Boolean = false) {
        if (epgGridInfoList.isEmpty()) return
        var scroll = validateScrollLeft(scrollCandidate, ignorePreviousDay)
        if (scroll < HALF_HOUR) {
            return
        }

        val halfHourCount = (scroll / HALF_HOUR).toInt()
        currentFocusTimestamp -= scroll
        firstShownTimestamp -= scroll
        for (epgGridModel in epgGridInfoList) {
            epgGridModel.startTime -= scroll
        }
        updateHourLine()
        context?.let { context ->
            val dx: Int = resources.getDimension(R.dimen.half_hour_width).toInt() * halfHourCount
            val recycler = requireView().findViewById<RecyclerView>(R.id.timeRecyclerView)
            val shouldReloadChannelInfo = halfHourCount > 1
            recycler.scrollBy(-dx, 0)

            val postDelay: Long = if (shouldReloadChannelInfo) {
                50
            } else {
                0
            }
            handler.postDelayed({
                EventBus.getDefault().post(HorizontalScrollEvent(-dx, firstShownTimestamp, shouldReloadChannelInfo))
            }, postDelay)
        }
    }

    /**
     * Caps a backward move so the left edge doesn't go far before the current row's first real
     * program, or before now when the row has none. If the requested edge is before that start,
     * the cap is the whole half hours from that start to the current edge, at least one. The cap
     * is zero when that start lies after focus - 30 min. Example: edge 18:00, focus 19:00, first
     * real start 17:00 and a day requested give two half hours, so the edge moves to 17:00, and
     * the previous-day flag keeps that.
     */
    private fun validateScrollLeft(scroll: Long, ignorePreviousDay: Boolean): Long {
        val timestampOfFirstVisibleTime = firstShownTimestamp - scroll
        val firstRealEpgStartTime = epgGridInfoList[currentChannelIndex].epgItem.firstOrNull { it.isGenerated.not() }?.start
                ?: ServerTimeHelper.getCurrentTimeInSecconds()
        if (firstRealEpgStartTime * 1000 > timestampOfFirstVisibleTime) {
            var maxGridScroll = (firstShownTimestamp - (firstRealEpgStartTime * 1000)) / HALF_HOUR
            if (maxGridScroll <= 0L) {
                maxGridScroll = 1
            }
            if (firstRealEpgStartTime * 1000 > currentFocusTimestamp - HALF_HOUR) {
                maxGridScroll = 0
            }
            if (ignorePreviousDay && maxGridScroll < 2) {
                maxGridScroll = 0
            }
            return maxGridScroll * HALF_HOUR
        }
        return scroll
    }

    /**
     * Caps a forward move when the current row's last real program, or now when the row has none,
     * stops before the requested left edge. The edge then goes to 1.5 h before that program's
     * start, in whole half hours counted toward the current edge. Example: with the edge at 18:00,
     * a day requested and the last real program at 22:00-23:00, the move is (22:00 - 19:30) / 30
     * min = 5 half hours, so the edge moves to 20:30.
     */
    private fun validateScrollRight(scroll: Long): Long {
        val timestampOfLastVisibleTime = firstShownTimestamp + scroll
        val epgItems = epgGridInfoList[currentChannelIndex].epgItem
        val lastRealEpgStopTime = epgItems.lastOrNull { it.isGenerated.not() }?.stop
                ?: ServerTimeHelper.getCurrentTimeInSecconds()
        val lastRealEpgStartTime = epgItems.lastOrNull { it.isGenerated.not() }?.start
                ?: ServerTimeHelper.getCurrentTimeInSecconds()
        if (lastRealEpgStopTime * 1000 < timestampOfLastVisibleTime) {
            val maxGridScroll = ((lastRealEpgStartTime * 1000 - (firstShownTimestamp + 3 * HALF_HOUR)) / HALF_HOUR) * HALF_HOUR
            return maxGridScroll
        }

        return scroll
    }

    /**
     * Appends the window's channels to the column list, binds an adapter over that shared list,
     * and scrolls so the focused channel is at the top.
     */
    private fun initChannelsAdapter(channelsRecyclerView: RecyclerView, channelsList: List<ChannelItem>, position: Int) {
        channelsDataList.addAll(channelsList.map {
            ChannelGridModel(it.channelNumber, it)
        })
        channelsRecyclerView.adapter = ChannelsGridAdapter(channelsDataList)
        val channels = channelsRecyclerView.layoutManager as LinearLayoutManager
        channels.scrollToPositionWithOffset(position, 0)
    }

    /**
     * Binds the rows adapter over the shared row list, which stays empty until getDbEpgs appends
     * the window's rows in order. The scroll to the focused row waits until the load ends.
     */
    private fun initEpgAdapter(epgRecycler: RecyclerView, channelsList: List<ChannelItem>, position: Int) {
        epgRecycler.adapter = EpgGridAdapter(epgGridInfoList)
        getDbEpgs(epgRecycler.adapter, channelsList, false, InitEpgAdapterLoadFinished(epgRecycler, position))
    }

    /**
     * Prepends up to four channels before the given full-list index. They are reversed because
     * getDbEpgs and the column callback insert each one at 0: for index 20, the order 19, 18, 17,
     * 16 ends up as 16, 17, 18, 19 in both lists.
     */
    private fun preloadChannels(currentChannelIndex: Int, epgRecycler: RecyclerView)  {
        val firstElementIndex = currentChannelIndex - VISIBLE_CHANNELS_COUNT / 4
        val firstLeftIndex = if (firstElementIndex < 0) {
            0
        } else {
            firstElementIndex
        }
        val leftNeighbours = channelsList.subList(firstLeftIndex, currentChannelIndex).asReversed()

        getDbEpgs(epgRecycler.adapter, leftNeighbours, true) {
            for (channel in leftNeighbours) {
                channelsDataList.add(0, ChannelGridModel(channel.channelNumber, channel))
                requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).adapter?.notifyItemInserted(0)
            }
        }
    }

    /**
     * Loads rows for the given channels on a background AsyncTask and adds them on the main
     * thread. The background part reads each channel's sorted programs from the database and fills
     * every gap over 10 s between neighbours with a no-info entry. On the main thread each row is
     * padded with generated fillers to the shared span, added at the end (or, with
     * loadInTheBegining, at the start) and reported to the adapter. onLoadFinished runs after all
     * rows are added, and 50 ms later the focused row's program is selected.
     */
    private fun getDbEpgs(adapter: RecyclerView.Adapter<*>?,
                          channelsList: List<ChannelItem>,
                          loadInTheBegining: Boolean = false,
                          onLoadFinished: (() -> Unit)? = null) {
        @SuppressLint("StaticFieldLeak")
        val asyncTask = object : AsyncTask<Void, Void, Map<String, List<EpgDbModel>>>() {
            override fun doInBackground(vararg param: Void): Map<String, List<EpgDbModel>> {
                // Without a context nothing is read, and the empty result makes onPostExecute do
                // nothing.
                context?.let {
                    val dbInstance = DBManager.getInstance(it)
                    val channelIds = channelsList.mapNotNull { it.id }
                    val channelIdsToEpgMap = dbInstance.getSortedEpgsAsc(channelIds, ServerTimeHelper.getCurrentTimeInSecconds())

                    // A detached fragment also yields an empty result.
                    if (!(isAdded || activity != null)) {
                        return HashMap()
                    }

                    for (epgItemList in channelIdsToEpgMap.values) {
                        if (epgItemList.size > 1) {
                            // The size is read on every pass, and an inserted filler is stepped
                            // over, so every original pair is checked.
                            var i = 1
                            while (i < epgItemList.size) {
                                val epgBefore = epgItemList[i - 1]
                                val epgAfter = epgItemList[i]
                                val difference = epgAfter.start - epgBefore.stop
                                // Example: one program stops at 20:00 and the next starts at
                                // 20:30, so a filler for 20:00-20:30 goes in between. Gaps of 10 s
                                // or less are left as they are.
                                if (difference > 10) {
                                    val epgItem = EpgDbModel(epgAfter.start,
                                        "",
                                        context?.applicationContext?.getString(R.string.no_info),
                                        epgBefore.stop,
                                        epgBefore.channelName,
                                        epgBefore.channelId,
                                        null,
                                        epgBefore.valid,
                                        null, null, null, null, null, null, null,
                                        null, null, null, null, null, null)

                                    epgItemList.add(i, epgItem)
                                    i++
                                }
                                i++
                            }
                        }
                    }
                    return channelIdsToEpgMap
                }
                return emptyMap()
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun onPostExecute(channelIdsToEpgMap: Map<String, List<EpgDbModel>>?) {
                // A null or empty result, or a detached fragment, adds nothing and skips
                // onLoadFinished.
                if (channelIdsToEpgMap != null && activity != null && isAdded && channelIdsToEpgMap.isNotEmpty()) {
                    val channelIds = channelsList.mapNotNull { it.id }
                    for (channelId in channelIds) {
                        // A channel with no entry gets an empty row, keeping rows in step with the
                        // channel column.
                        val epgItemsList = channelIdsToEpgMap[channelId]?.let { mapEpgDbModel(it) }?.toMutableList() ?: mutableListOf()
                        if (epgItemsList.isNotEmpty()) {

                            // Read before the fillers are added, so the shared span follows real
                            // programs only.
                            val startTimeOfFirstEpgItem = epgItemsList.first().start
                            val endTimeOfLastEpgItem = epgItemsList.last().stop
                            // Adds one-hour fillers at both ends of the row; for example, a first
                            // program at 18:00 gets a filler for 17:00-18:00.
                            addGeneratedEpgs(epgItemsList.first(), epgItemsList, epgItemsList.last())

                            // True on the first load or when this row starts before the known
                            // span; a row that starts later leaves the start alone.
                            var oldSizeChanged = !(firstEpgStartTime != 0L && firstEpgStartTime <= startTimeOfFirstEpgItem)
                            if (oldSizeChanged) {
                                firstEpgStartTime = startTimeOfFirstEpgItem
                            }
                            if (endTimeOfLastEpgItem > lastEpgEndtTime) {
                                lastEpgEndtTime = endTimeOfLastEpgItem
                                oldSizeChanged = true
                            }
                            if (oldSizeChanged) {
                                // When the span widens, every row loaded so far is padded to it
                                // and the header grows to cover it.
                                ensureEqualTimeRange(epgGridInfoList, firstEpgStartTime, lastEpgEndtTime)
                                ensureTimeRanges(firstEpgStartTime, lastEpgEndtTime)
                            }
                        }

                        // Pads this row to the span; empty rows stay empty.
                        addMissingTimeRange(epgItemsList, firstEpgStartTime, lastEpgEndtTime)
                        ensureTimeRanges(firstEpgStartTime, lastEpgEndtTime)

                        val channelItem = channelsList.firstOrNull { it.id == channelId }
                        // A prepended row shifts every index by one, so both focus counters move
                        // with it and keep pointing at the same row.
                        if (loadInTheBegining) {
                            epgGridInfoList.add(
                                    0,
                                    EpgModel(
                                            epgItemsList,
                                            firstShownTimestamp,
                                            channelId,
                                            isLocked = {
                                                channelItem != null && channelItem.isLocked && shouldEnterPin(channelItem)
                                            },
                                            access = channelItem?.access ?: 0
                                    )
                            )
                            adapter?.notifyItemInserted(0)
                            currentFocusPosition++
                            currentChannelIndex++
                        } else {
                            epgGridInfoList.add(
                                    EpgModel(
                                            epgItemsList,
                                            firstShownTimestamp,
                                            channelId,
                                            isLocked = {
                                                channelItem != null && channelItem.isLocked && shouldEnterPin(channelItem)
                                            },
                                            access = channelItem?.access ?: 0
                                    )
                            )
                            adapter?.notifyItemInserted(epgGridInfoList.size - 1)
                        }

                        // For the channel the grid opened on, focus goes to its on-air program, or
                        // else to index 0, which in a non-empty row is the leading filler.
                        if (channelId == (currentChannelId ?: "")) {
                            currentEpgIndex = epgItemsList.indexOfFirst { it.isCurrent() }
                            if (currentEpgIndex < 0) {
                                currentEpgIndex = 0
                            }
                        }
                    }
                    onLoadFinished?.invoke()

                    // In seconds: the focused program's start, or the focus time when none is set.
                    val timestamp = currentEpgStartTime ?: (currentFocusTimestamp / 1000)
                    handler.postDelayed({
                        if (currentChannelIndex >= 0 && epgGridInfoList.isNotEmpty() && currentChannelIndex < epgGridInfoList.size) {
                            val currentChannelEpgModel = epgGridInfoList[currentChannelIndex]
                            if (currentChannelEpgModel.epgItem.isEmpty()) {
                                return@postDelayed
                            }
                            // Picks the program containing that time in the current row. When none
                            // matches, nothing is selected and the index chosen above stays.
                            val epgIndex = currentChannelEpgModel.epgItem.indexOfFirst { timestamp >= it.start && timestamp < it.stop }
                            if (epgIndex < 0) {
                                return@postDelayed
                            }
                            currentEpgIndex = epgIndex
                            val epgItem = currentChannelEpgModel.epgItem[currentEpgIndex]
                            selectEpg(currentChannelEpgModel, epgItem)
                        }
                    }, 50)
                }
            }
        }
        asyncTask.execute()
    }

    /**
     * Adds a one-hour generated filler before the first program and after the last, both tagged
     * with the first program's channel. A row running 18:00-23:00 becomes 17:00-24:00.
     */
    private fun addGeneratedEpgs(firstEpg: EPG, epgItemsList: MutableList<EPG>, lastEpg: EPG) {
        val oneHour = 3600
        val generatedEpgBefore = EPG(
            firstEpg.start,
            "",
            getString(R.string.no_program_string),
            firstEpg.start - oneHour,
            firstEpg.chan_name,
            firstEpg.chan_id,
            null,
            null
        )
        generatedEpgBefore.isGenerated = true
        epgItemsList.add(0, generatedEpgBefore)

        val generatedEpgAfter = EPG(
            lastEpg.stop + oneHour,
            "",
            getString(R.string.no_program_string),
            lastEpg.stop,
            firstEpg.chan_name,
            firstEpg.chan_id,
            null,
            null
        )
        generatedEpgAfter.isGenerated = true
        epgItemsList.add(generatedEpgAfter)
    }

    /**
     * Grows the header until it covers the span; the span is in seconds while the slots hold ms.
     * Backward it adds (gap / 30 min + 1) + 1 slots: with the first slot at 19:00 and the span
     * starting at 17:10, that is 5 slots, from 18:30 down to 16:30. Forward works the same way
     * once the last slot ends before the span's end: a last slot at 21:00 and an end at 23:10 give
     * 6 slots, 21:30 to 00:00. Each insert is reported to the adapter.
     */
    private fun ensureTimeRanges(firstEpgStartTime: Long, lastEpgEndTime: Long) {
        // There is nothing to extend before the header is seeded.
        if (timeRangeList.isEmpty()) {
            return
        }
        val currentFirstTime = timeRangeList.first().startTime / 1000
        val currentLastTime = timeRangeList.last().startTime / 1000
        val calendar = Calendar.getInstance()
        if (firstEpgStartTime < currentFirstTime) {
            calendar.timeInMillis = currentFirstTime * 1000
            calendar.add(Calendar.MINUTE, -30)
            val range = ((currentFirstTime - firstEpgStartTime) / (60 * 30) + 1)
            for (i in 0..range) {
                timeRangeList.add(0, TimeRange(calendar.timeInMillis))
                calendar.add(Calendar.MINUTE, -30)
            }
            requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).adapter?.notifyItemRangeInserted(0, range.toInt() + 1)
            // Keeps the slot of the grid's left edge first: slots inserted before the header's
            // first layout would otherwise show from the earliest one.
            (requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(timeRangeList.indexOfFirst { it.startTime / 1000 == firstShownTimestamp / 1000 }, 0)
        }
        if (lastEpgEndTime > currentLastTime + 60 * 30) {
            calendar.timeInMillis = currentLastTime * 1000
            calendar.add(Calendar.MINUTE, 30)
            val range = ((lastEpgEndTime - currentLastTime) / (60 * 30) + 1)
            val listIndexToInsert = timeRangeList.size - 1
            for (i in 0..range) {
                timeRangeList.add(TimeRange(calendar.timeInMillis))
                calendar.add(Calendar.MINUTE, 30)
            }
            requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).adapter?.notifyItemRangeInserted(listIndexToInsert + 1, range.toInt() + 1)
        }
    }

    /**
     * Pads every non-empty row in the list to the given span.
     */
    private fun ensureEqualTimeRange(epgInfo: ArrayList<EpgModel>, firstEpgStartTime: Long, lastEpgEndtTime: Long) {
        for (epgGridModel in epgInfo) {
            val epgItemList = epgGridModel.epgItem
            if (epgItemList.isEmpty()) {
                continue
            }
            addMissingTimeRange(epgItemList, firstEpgStartTime, lastEpgEndtTime)
        }
    }

    /**
     * Makes one row reach the span's start and end. A leading generated filler just has its start
     * moved earlier, while a real first program gets a new filler placed before it; the end is
     * handled the same way. With a span of 17:00-24:00 and a row whose real programs run
     * 18:00-23:00, fillers for 17:00-18:00 and 23:00-24:00 are added.
     */
    private fun addMissingTimeRange(epgItemList: MutableList<EPG>, firstEpgStartTime: Long, lastEpgEndtTime: Long) {
        if (epgItemList.isEmpty()) {
            return
        }
        val firstEpgInCurrentList = epgItemList.first()
        val lastEpgInCurrentList = epgItemList.last()

        val firstEpgIndex = 0
        val lastEpgIndex = epgItemList.size - 1

        val currentEpgStartTime = firstEpgInCurrentList.start
        if (currentEpgStartTime > firstEpgStartTime) {
            if (firstEpgInCurrentList.isGenerated) {
                epgItemList[firstEpgIndex].start = firstEpgStartTime
            } else {
                val epg = EPG(
                    firstEpgInCurrentList.start,
                    "",
                    getString(R.string.no_program_string),
                    firstEpgStartTime,
                    firstEpgInCurrentList.chan_name,
                    firstEpgInCurrentList.chan_id,
                    null,
                    null
                )
                epg.isGenerated = true
                epgItemList.add(firstEpgIndex, epg)
            }
        }
        val currentEpgEndTime = lastEpgInCurrentList.stop
        if (currentEpgEndTime < lastEpgEndtTime) {
            if (lastEpgInCurrentList.isGenerated) {
                epgItemList[lastEpgIndex].stop = lastEpgEndtTime
            } else {
                val epg = EPG(
                    lastEpgEndtTime,
                    "",
                    getString(R.string.no_program_string),
                    lastEpgInCurrentList.stop,
                    lastEpgInCurrentList.chan_name,
                    lastEpgInCurrentList.chan_id,
                    null,
                    null
                )
                epg.isGenerated = true
                epgItemList.add(epg)
            }
        }
    }

    /**
     * Seeds the header with five slots 30 min apart, starting at the left edge (for example 19:30
     * to 21:30), and binds TimeAdapter over the shared list that ensureTimeRanges later grows.
     */
    private fun initTimeAdapter(timeRecyclerView: RecyclerView) {

        val calendar = Calendar.getInstance().also {
            it.timeInMillis = firstShownTimestamp
        }
        timeRangeList.add(TimeRange(calendar.timeInMillis))
        calendar.add(Calendar.MINUTE, 30)
        timeRangeList.add(TimeRange(calendar.timeInMillis))
        calendar.add(Calendar.MINUTE, 30)
        timeRangeList.add(TimeRange(calendar.timeInMillis))
        calendar.add(Calendar.MINUTE, 30)
        timeRangeList.add(TimeRange(calendar.timeInMillis))
        calendar.add(Calendar.MINUTE, 30)
        timeRangeList.add(TimeRange(calendar.timeInMillis))
        timeRecyclerView.adapter = TimeAdapter(timeRangeList)
    }

    /**
     * Sets the focus time and the left edge. If both program times are set and that program is not
     * on air by the device clock, focus starts at its start; otherwise focus keeps its value. The
     * minutes are then rounded down to a half hour with the seconds left as they are, and the left
     * edge goes one hour earlier: 20:47:13 becomes a focus of 20:30:13 and an edge of 19:30:13.
     */
    private fun initTime() {
        val currentCalendar = Calendar.getInstance()

        if (currentEpgStartTime != null && currentEpgEndTime != null) {
            val cur = System.currentTimeMillis() / 1000
            val isCurrentEpg = currentEpgStartTime!! < cur && currentEpgEndTime!! > cur
            if (!isCurrentEpg) {
                currentFocusTimestamp = (currentEpgStartTime!!) * 1000
            }
        }
        currentCalendar.timeInMillis = currentFocusTimestamp
        roundCalendarMinutes(currentCalendar)

        currentFocusTimestamp = currentCalendar.timeInMillis
        currentCalendar.add(Calendar.HOUR_OF_DAY, -1)

        firstShownTimestamp = currentCalendar.timeInMillis
    }

    /**
     * Subtracts the minute mod 30: minute 47 loses 17 and becomes 30, minute 29 becomes 0, and
     * minute 0 stays. Seconds and milliseconds are untouched.
     */
    private fun roundCalendarMinutes(calendar: Calendar) {
        val currentMinute = calendar.get(Calendar.MINUTE)
        val adjustedMinute = 30 - currentMinute.rem(30)

        calendar.add(Calendar.MINUTE, -(30 - adjustedMinute))
    }

    /**
     * Shows the program in the details view, passing whether its channel still needs the PIN here.
     */
    private fun populateEpgInfo(epgItem: EPG) {
        val details = requireView().findViewById<EpgInfoTitleView>(R.id.details)
        details.setEPG(epgItem, shouldEnterPin(ChannelController.getChannelItemByID(epgItem.chan_id)))
    }

    /**
     * Makes the program the visible selection. The header date shows its weekday and date,
     * EpgSelectedEvent carries the row, the program and the expanded state, and the details panel
     * refreshes when enabled. Without a host, expanded means the fragment's view contains the
     * focused view.
     */
    private fun selectEpg(epgGridModel: EpgModel, epgItem: EPG) {
        val startTimestamp = epgItem.start * 1000
        val currentFormatted = "${TimeUtil.getDayOfWeek(BaseApplication.getAppContext(), startTimestamp)} ${TimeUtil.formatDateddMMyy(startTimestamp)}"

        requireView().findViewById<TextView>(R.id.currentEpgDateTextView).text = currentFormatted
        val isExpanded = if (mainFragmentAdapter?.fragmentHost != null) {
            isExpanded
        } else {
            view?.hasFocus() ?: false
        }

        EventBus.getDefault().post(EpgSelectedEvent(epgGridModel, epgItem, isExpanded))

        if (showDetailsEnabled) {
            populateEpgInfo(epgItem)
        }
    }

    /**
     * Program under focus, or null when the row is not loaded or the program index is past the
     * row's end.
     */
    private fun getSelectedEpg(): EPG? = if (
        epgGridInfoList.isNotEmpty()
        && currentChannelIndex < epgGridInfoList.size
        && currentEpgIndex < epgGridInfoList[currentChannelIndex].epgItem.size
    ) {
        epgGridInfoList[currentChannelIndex].epgItem[currentEpgIndex]
    } else {
        null
    }

    /**
     * Slides the back image and text down by four image heights to hide them, or back to 0 to show
     * them, over 100 ms. Only the image's current offset is checked, and nothing starts when it
     * already matches the target, so repeated presses don't restart the animation.
     */
    private fun handleBackVisibility(show: Boolean) {
        val height = requireView().findViewById<ImageView>(R.id.backImage).height.times(4).toFloat()
        val targetTranslationY = if (show) {
            0f
        } else {
            height
        }
        if (targetTranslationY != requireView().findViewById<ImageView>(R.id.backImage).translationY) {
            val animatorSet = AnimatorSet()

            val backImageAnimator = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.backImage), "translationY", targetTranslationY)
            val backTextAnimator = ObjectAnimator.ofFloat(requireView().findViewById<TextView>(R.id.backText), "translationY", targetTranslationY)
            animatorSet.playTogether(backImageAnimator, backTextAnimator)
            animatorSet.duration = 100
            animatorSet.start()
        }
    }

    /**
     * Limits how often presses are accepted. A press is rejected during a host transition or
     * within the interval after the last accepted press, and only accepted presses reset the
     * clock. With an interval of 150 ms and the last press accepted at 1000, a press at 1100 is
     * dropped and one at 1160 goes through.
     */
    private fun canPreformClick(restrictInterval: Long): Boolean {
        if (mInTransition) {
            return false
        }
        if (SystemClock.elapsedRealtime() - lastClickTime < restrictInterval) {
            return false
        }
        lastClickTime = SystemClock.elapsedRealtime()
        return true
    }

    private fun setDetailsEnabled(enabled: Boolean) {
        requireView().findViewById<EpgInfoTitleView>(R.id.details).visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * Time from elapsedRealtime, in ms, of the last accepted directional press; all four
     * directions share it.
     */
    private var lastClickTime: Long = 0

    /**
     * Broadcasts UnsubscribeEvent once the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        selectByNumberChannelMenuHandler.removeCallbacksAndMessages(null)
        EventBus.getDefault().post(UnsubscribeEvent())
    }

    /**
     * Tracking a center press lets the framework deliver onKeyLongPress when the key is held;
     * dispatchKeyEvent ignores the returned true for key-downs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            event.startTracking()
            return true
        }
        return false
    }

    /**
     * A held center passes the selected program, which may be null, to the long-press listener;
     * without a listener it reports not handled.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            return onItemViewLongPressedListener?.onItemLongPressed(null, getSelectedEpg(), null, null)
                    ?: false
        }

        return false
    }

    /**
     * The key listener sees each non-cancelled key-up first; if it returns true, dispatchKeyEvent
     * skips its own digit, center and guide handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (event.isCanceled) {
            return false
        }

        return onItemViewKeyPressedListener?.onItemKeyPressed(keyCode, null, getSelectedEpg(), null, null)
                ?: false
    }

    override fun onKeyMultiple(keyCode: Int, count: Int, event: KeyEvent): Boolean {
        return false
    }

    /**
     * Host callbacks: a transition blocks directional keys until it ends, the end re-selects the
     * current program, and setExpand records the state that selectEpg reports.
     */
    inner class MainFragmentAdapter(fragment: EpgGridFragment) : BrowseSupportFragment.MainFragmentAdapter<EpgGridFragment>(fragment) {
        override fun onTransitionStart() {
            mInTransition = true
        }

        override fun onTransitionEnd() {
            mInTransition = false

            if (epgGridInfoList.size > currentChannelIndex) {
                val epgGridModel = epgGridInfoList[currentChannelIndex]
                if (epgGridModel.epgItem.size > currentEpgIndex) {
                    selectEpg(epgGridModel, epgGridModel.epgItem[currentEpgIndex])
                }
            }
        }

        override fun setExpand(expand: Boolean) {
            super.setExpand(expand)
            isExpanded = expand
        }
    }

    /**
     * Callback for the first row load: once the rows exist, it scrolls them to the focused
     * position, matching the channel column that was scrolled earlier.
     */
    inner class InitEpgAdapterLoadFinished(private val epgRecycleView: RecyclerView,
                                           private val position: Int) : () -> Unit {
        override fun invoke() {
            (epgRecycleView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
        }
    }

    companion object {
        // Number of channels loaded around the selected one
        private const val VISIBLE_CHANNELS_COUNT = 16
        /**
         * Half an hour in ms: one header slot and one horizontal step.
         */
        private const val HALF_HOUR = 1800000L
        /**
         * 24 hours in ms: the page up/down step before any cap is applied.
         */
        private const val GO_TO_NEXT_DAY_STEP = 86400000L
    }
}
