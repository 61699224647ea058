/*
 * A leanback title view that shows the selected category, with its last path segment highlighted,
 * and a clock fed from ServerTimeHelper. While the view is attached, a java.util.Timer ticks once
 * per minute. Each tick posts updater to a main-looper Handler, which writes the time and date
 * text. Attaching starts the timer if none is running and detaching cancels it. Of the adapter
 * calls, only setTitle changes the display.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.TitleViewAdapter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class MainMenuTitleView : FrameLayout, TitleViewAdapter.Provider {
	/****************************************
	 * Private properties
	 ****************************************/
	private var timeHandler: Handler? = null
	private var timer: Timer? = null
	/**
	 * Runs on the main thread through timeHandler; the date is upper-cased in the device's default
	 * locale.
	 */
	private val updater: () -> Unit = {
		val currentTime = ServerTimeHelper.getCurrentTime()
		val date = FormatterHelper.formatDateDayOfWeek(currentTime, context).uppercase(Locale.getDefault())
		val time = FormatterHelper.formatTime(currentTime)
		timeTextView.text = time
		dateTextView.text = date
	}
	/**
	 * TimerTask runs on the Timer's own thread, so the update is posted to the main looper, which
	 * is the only thread allowed to touch the text views. A cancelled TimerTask cannot be scheduled
	 * again, so each read gives a new one.
	 */
	private val timerTask get() = object: TimerTask() {
		override fun run() {
			timeHandler?.post(updater)
		}
	}

	/****************************************
	 * Constructors
	 ****************************************/
	@JvmOverloads
	constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attributeSet, defStyleAttr) {
		init()
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attributeSet, defStyleAttr, defStyleRes) {
		init()
	}

	/****************************************
	 * Private functions
	 ****************************************/
	private fun init() {
		inflate(context, R.layout.main_title_view, this)
		// The handler must exist before updateTime starts the timer, because the safe call drops a
		// tick while the handler is null.
		timeHandler = Handler(Looper.getMainLooper())
		updateTime()
	}

	/**
	 * The null check means the calls from the constructor and from onAttachedToWindow start only
	 * one timer.
	 */
	fun updateTime() {
		if (timer == null) {
			clearTimeTask()
			timer = Timer()
			// A delay of 0 fills the clock at once; later ticks are 60 000 ms apart counted from
			// this call, not aligned to the minute.
			timer?.scheduleAtFixedRate(timerTask, 0, 60 * 1000)
		}
	}

	fun clearTimeTask() {
		timer?.cancel()
		// cancel stops the timer thread and purge drops its tasks; setting null lets the next
		// updateTime create a fresh timer.
		timer?.purge()
		timer = null
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		updateTime()
	}

	// The timer's thread would otherwise keep running and hold this view once it leaves the window.
	override fun onDetachedFromWindow() {
		clearTimeTask()
		super.onDetachedFromWindow()
	}

	/**
	 * Each read looks the view up again; nothing is cached.
	 */
	private val titleTextView get() = findViewById<TextView>(R.id.titleTextView)
	private val timeTextView get() = findViewById<TextView>(R.id.timeTextView)
	private val dateTextView get() = findViewById<TextView>(R.id.dateTextView)

	/****************************************
	 * TitleViewAdapter.Provider overrides
	 ****************************************/
	override fun getTitleViewAdapter(): TitleViewAdapter {
		// A new adapter is built on each call; the search view and the visibility flags are
		// ignored.
		return object : TitleViewAdapter() {
			override fun getSearchAffordanceView(): View? = null

			override fun setTitle(titleText: CharSequence?) {
				setSelectedCategory(titleText)
			}

			override fun setOnSearchClickedListener(listener: View.OnClickListener?) {}

			override fun updateComponentsVisibility(flags: Int) {}
		}
	}

	private fun setSelectedCategory(selectedCategory: CharSequence?) {
		if (selectedCategory.isNullOrEmpty()) {
			titleTextView.text = ""
		} else {
			val parts = selectedCategory.split("/")
			// "Movies/Action" shows "Movies/" plain and "Action" in the highlight colour, and
			// "A/B/C" colours only "C". One part, or four or more, is shown unchanged.
			when (parts.size) {
				2 -> {
					val sb = SpannableStringBuilder()
					sb.append(parts[0]).append("/")
					sb.append(parts[1], ForegroundColorSpan(ContextCompat.getColor(context, R.color.epg_grid_color_highlight)), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
					titleTextView.text = sb
				}
				3 -> {
					val sb = SpannableStringBuilder()
					sb.append(parts[0]).append("/").append(parts[1]).append("/")
					sb.append(parts[2], ForegroundColorSpan(ContextCompat.getColor(context, R.color.epg_grid_color_highlight)), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
					titleTextView.text = sb
				}
				else -> {
					titleTextView.text = selectedCategory
				}
			}
		}
	}

	/****************************************
	 * Public functions
	 ****************************************/
	fun toggleClock(isVisible: Boolean) {
		// GONE takes the clock out of the layout, but the timer keeps ticking.
		val visibility = if (isVisible) View.VISIBLE else View.GONE
		timeTextView.visibility = visibility
		dateTextView.visibility = visibility
	}
}
