/*
 * Extends the leanback browse fragment so that hiding or showing the headers column also shifts
 * the scale_frame container. showHeaders toggles the headers, expands the main fragment through
 * reflection and then calls overrideMarginStart. setSelection applies the same margin rule again
 * after each selection, so the layout stays in step with the header state. The two margins come
 * from overridable getters, so subclasses can change the open and closed offsets.
 */
package androidx.leanback.app

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.leanback.preference.R
import androidx.leanback.widget.ScaleFrameLayout

open class CustomBrowseSupportFragment : BrowseSupportFragment() {
    private var mScaleFrameLayout: ScaleFrameLayout? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stays null if the layout has no scale_frame view, and overrideMarginStart then does
        // nothing.
        mScaleFrameLayout = view.findViewById<ScaleFrameLayout>(R.id.scale_frame)
    }

    override fun showHeaders(show: Boolean) {
        mHeadersSupportFragment.setHeadersEnabled(show)
        try {
            // expandMainFragment is private in BrowseSupportFragment, so it is reached via reflection
            val expandMethod = BrowseSupportFragment::class.java.getDeclaredMethod("expandMainFragment", Boolean::class.java)
            expandMethod.isAccessible = true
            expandMethod.invoke(this, !show)
            // Runs only if the reflective call succeeded, so a failed method lookup leaves the
            // margin unchanged even though the headers were already toggled.
            overrideMarginStart(!show)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    override fun setSelection(position: Int, smooth: Boolean) {
        super.setSelection(position, smooth)
        // Expanded when headers can never show or are currently hidden, which is the same value
        // showHeaders passes as !show.
        overrideMarginStart(!mCanShowHeaders || !mShowingHeaders)
    }


    private fun overrideMarginStart(expand: Boolean) {
        mScaleFrameLayout?.run {
            val params: ViewGroup.LayoutParams? = layoutParams
            if (params is ViewGroup.MarginLayoutParams) {
                // When expanded, the start margin and the end padding both take the open margin.
                // When collapsed, the start margin takes the closed margin and the end padding
                // drops to 0.
                val marginOpen = if (expand) getOpenMargin() else getClosedMargin()

                var padding = if (expand) marginOpen else 0

                params.marginStart = marginOpen
                layoutParams = params

                setPaddingRelative(paddingStart, paddingTop, padding, paddingBottom)
            }
        }
    }

    protected open fun getOpenMargin() = context?.resources?.getDimension(com.brivofen.android.ottplayer.R.dimen.channel_list_background_offset)?.toInt() ?: 0

    protected open fun getClosedMargin() = context?.let {
        val styledAttributes = it.obtainStyledAttributes(com.brivofen.android.ottplayer.R.styleable.LeanbackTheme)
        // Reads the theme attribute at index 6 of LeanbackTheme and falls back to
        // lb_browse_rows_margin_start in pixels, or to 0 without resources. The TypedArray is
        // recycled before the value is returned.
        val result = styledAttributes.getDimension(6,
                it.resources?.getDimensionPixelSize(R.dimen.lb_browse_rows_margin_start)?.toFloat() ?: 0f).toInt()
        styledAttributes.recycle()
        result
    } ?: 0


}
