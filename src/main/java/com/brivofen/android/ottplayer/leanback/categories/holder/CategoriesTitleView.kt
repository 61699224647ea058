/*
 * Custom Leanback title bar that shows a server-time clock, a date, a title and a search orb.
 * Leanback reaches it through the TitleViewAdapter returned by getTitleViewAdapter, which forwards
 * the title, the search listener and the visibility flags to this view's own methods. The clock
 * runs on a java.util.Timer that fires once a minute, and each tick posts updater to a main-looper
 * Handler. The view never starts or cancels the timer by itself, so callers must call updateTime
 * to start the clock and clearTimeTask to stop it.
 */
package com.brivofen.android.ottplayer.leanback.categories.holder

import android.annotation.TargetApi
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.SearchOrbView
import androidx.leanback.widget.TitleViewAdapter

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class CategoriesTitleView : RelativeLayout, TitleViewAdapter.Provider {

    internal var headerTime: TextView? = null
    internal var headerDate: TextView? = null
    private var headerTitle: TextView? = null
    private var searchOrbView: SearchOrbView? = null

    private var timeHandler: Handler? = null
    private var timer: Timer? = null

    /**
     * Works together with mFlags to decide whether the search orb is shown; both must allow it.
     */
    private var mHasSearchListener: Boolean = false

    /**
     * Holds the last visibility flags from Leanback and starts with every component visible.
     */
    private var mFlags = TitleViewAdapter.FULL_VIEW_VISIBLE

    private val titleViewAdapter = object : TitleViewAdapter() {
        override fun getSearchAffordanceView(): View? = searchOrbView
        override fun setTitle(titleText: CharSequence?) = this@CategoriesTitleView.setTitle(titleText)
        override fun setOnSearchClickedListener(listener: View.OnClickListener?) = this@CategoriesTitleView.setOnSearchClickedListener(listener)
        override fun updateComponentsVisibility(flags: Int) = this@CategoriesTitleView.updateComponentsVisibility(flags)
    }

    /**
     * Reads server time once, so the date and the time text come from the same instant; the date
     * is upper-cased in the default locale.
     */
    private val updater: () -> Unit = {
        val currentDate = ServerTimeHelper.getCurrentTime()
        val parsedDate = FormatterHelper.formatDateDayOfWeek(currentDate).toUpperCase(Locale.getDefault())
        val parsedTime = FormatterHelper.formatTime(currentDate)
        headerDate?.text = parsedDate
        headerTime?.text = parsedTime
    }

    /**
     * The task runs on the Timer thread, so it posts to the main-looper handler because the
     * TextViews may only be touched on the UI thread. A cancelled TimerTask cannot be scheduled
     * again, so each read gives a new one.
     */
    private val timerTask get() = object : TimerTask() {
        override fun run() {
            timeHandler?.post(updater)
        }
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    /**
     * Inflates into this layout and caches the child views. It also creates the Handler on the
     * main looper, so ticks from the Timer thread can be posted to the UI thread.
     */
    private fun init() {
        val root = View.inflate(context, R.layout.categories_title_view, this)
        headerTime = findViewById<TextView>(R.id.header_time)
        headerDate = findViewById<TextView>(R.id.header_date)
        headerTitle = findViewById<TextView>(R.id.header_title)
        timeHandler = Handler(Looper.getMainLooper())

        searchOrbView = root.findViewById<SearchOrbView>(R.id.searchView)
        searchOrbView?.orbIcon = ContextCompat.getDrawable(context, R.drawable.ic_search)
        searchOrbView?.setOrbColor(ContextCompat.getColor(context, R.color.transparent))
    }

    fun updateTime() {
        // The null check makes repeated calls do nothing while a timer runs, so only one schedule
        // exists. The first tick comes at once (delay 0), then one every 60 000 ms.
        if (timer == null) {
            clearTimeTask()
            timer = Timer()
            timer?.scheduleAtFixedRate(timerTask, 0, 60_000)
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so timer is reset to null and a later
     * updateTime call starts a new one.
     */
    fun clearTimeTask() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    fun setTitle(title: CharSequence?) {
        // A null or empty title is ignored, so the previous title stays on screen.
        if (TextUtils.isEmpty(title)) {
            return
        }
        headerTitle?.text = title
    }

    override fun getTitleViewAdapter(): TitleViewAdapter {
        return titleViewAdapter
    }

    fun setOnSearchClickedListener(listener: View.OnClickListener?) {
        mHasSearchListener = listener != null
        searchOrbView?.setOnOrbClickedListener(listener)
        updateSearchOrbViewVisibility()
    }

    fun updateComponentsVisibility(flags: Int) {
        mFlags = flags
        updateSearchOrbViewVisibility()
    }

    /**
     * For example, a set listener plus flags with the SEARCH_VIEW_VISIBLE bit gives VISIBLE. A
     * null listener or a cleared bit gives INVISIBLE, which keeps the orb's layout space.
     */
    private fun updateSearchOrbViewVisibility() =
            searchOrbView?.setVisibility(if (mHasSearchListener && mFlags and TitleViewAdapter.SEARCH_VIEW_VISIBLE == TitleViewAdapter.SEARCH_VIEW_VISIBLE) View.VISIBLE else View.INVISIBLE)

}
