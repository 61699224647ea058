/*
 * Shows the current date and a clock that ticks every second, both read from ServerTimeHelper.
 * Binding sizes the view in its small or big form and writes the date once. It then starts a Timer
 * whose background thread posts each tick to a main-looper Handler, because views may only be
 * changed on the main thread. The timer and timeTextView are single fields, so one presenter
 * instance drives the clock of only the view bound most recently. Unbinding cancels that timer.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.DateTimeRow
import com.brivofen.android.ottplayer.views.ModifiedTextView
import com.brivofen.android.ottplayer.views.MontserratTextView
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class DateTimePresenter(val context: Context?) : Presenter() {

    private var timeTextView: TextView? = null
    var timer: Timer? = null

    /**
     * Reads the timeTextView field each time it runs, so a tick updates whichever view was bound
     * last, not the view that was bound when the timer started.
     */
    private val updateTime: (() -> Unit) =  {
        changeTime(timeTextView)
    }
    /**
     * Bound to the main looper so that work posted from the Timer thread runs where views can be
     * touched.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val inflater = parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // With a null parent, layout params from the XML root are not applied; onBindViewHolder
        // sets its own params instead.
        val view = inflater.inflate(R.layout.channel_list_date_time, null)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val dateTimeRow = item as DateTimeRow
        // Width is null only if the view or its resources are missing; the FrameLayout params
        // below then fall back to a width of 0.
        val dateTimeSize = if (dateTimeRow.isSmall) {
            viewHolder?.view?.resources?.getDimensionPixelSize(R.dimen.date_time_small)
        } else {
            viewHolder?.view?.resources?.getDimensionPixelSize(R.dimen.date_time_big)
        }
        val layoutParams = FrameLayout.LayoutParams(dateTimeSize ?: 0, FrameLayout.LayoutParams.WRAP_CONTENT)

        // Only the small form gets an end margin; the big form keeps the default of 0.
        if (dateTimeRow.isSmall) {
            val marginRight = context?.resources?.getDimensionPixelSize(R.dimen.date_time_margin) ?: 0
            layoutParams.marginEnd = marginRight
        }

        viewHolder?.view?.layoutParams = layoutParams

        // A fresh timer is created on every bind; the one it replaces is stopped first.
        timer?.cancel()
        timer = Timer()

        val dateTextView = viewHolder?.view?.rootView?.findViewById<ModifiedTextView>(R.id.channelsListDate)
        dateTextView?.text = FormatterHelper.formatDateDayOfWeek(ServerTimeHelper.getCurrentTime()).toUpperCase(Locale.getDefault())
        timeTextView = viewHolder?.view?.rootView?.findViewById<MontserratTextView>(R.id.channelListTime)

        // Fills the clock at once, because the timer's first tick comes only after a 1000 ms
        // delay.
        changeTime(timeTextView)

        timer?.schedule(object : TimerTask() {

            override fun run() {
                handler.post { updateTime.invoke() }
            }
        }, 1000, 1000)
    }

    private fun changeTime(timeTextView: TextView?) {
        val currentTime = ServerTimeHelper.getCurrentTime()
        timeTextView?.text = FormatterHelper.formatTime(currentTime)
    }

    /**
     * Cancel stops further ticks; purge drops any cancelled tasks still held in the timer's queue.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        timer?.cancel()
        timer?.purge()
    }
}
