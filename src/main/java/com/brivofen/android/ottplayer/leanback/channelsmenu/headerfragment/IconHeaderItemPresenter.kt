/*
 * Draws leanback row headers as an icon plus a label and colours them by focus and by whether the
 * header list has parent focus. New views start with the inactive tint, or the fade-out tint when
 * parent focus is absent. Binding sets the drawable, the label and the top padding, and it marks
 * selectedCategory in the no-focus case. Focus changes recolour a view directly.
 * onMainMenuHeadersTransition recolours the views held in iconView and headerLabel, which
 * onFragmentDestroy clears.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.utils.CategoriesUtil

open class IconHeaderItemPresenter
@JvmOverloads constructor(
    private val showIcons: Boolean = true,
    private val hasParentFocus: Boolean = true,
    private val selectedCategory: String = ""
): RowHeaderPresenter() {
    // Overwritten by each onCreateViewHolder, so these refer only to the most recently created
    // header view.
    private var iconView: ImageView? = null
    private var headerLabel: TextView? = null
    // Updated by whichever header view last gained or lost focus.
    private var isFocused: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // Inflated without a parent, so layout params from the XML root are not applied.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.icon_header_item, null)
            .apply {
                isFocusable = true
                setOnFocusChangeListener { v, hasFocus -> onFocusChange(v, hasFocus) }
            }
        iconView = view.findViewById(R.id.headerIcon)
        headerLabel = view.findViewById(R.id.headerLabel)

        val context = view.context
        val color = ContextCompat.getColor(context, if (hasParentFocus) R.color.menu_icon_inactive else R.color.menu_icon_fade_out)

        iconView?.imageTintList = ColorStateList.valueOf(color)
        headerLabel?.setTextColor(color)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        val row = item as PageRow
        val headerItem = row.headerItem as CategoriesHeaderItem
        // Maps the category string to a drawable resource or null; null makes updateUI hide the
        // icon with GONE.
        val imageId = CategoriesUtil.getChannelsCategoriesDrawable(headerItem.imageId)
        val name = headerItem.name
        updateUI(viewHolder, imageId, name, headerItem.topOffset)
        // Runs after updateUI so the selection colour overrides the fade-out colour from creation.
        indicateSelection(headerItem.imageId, viewHolder)
    }

    protected fun indicateSelection(imageId: String, viewHolder: Presenter.ViewHolder) {
        // Acts only when parent focus is absent and the ids match. For example, with
        // selectedCategory "5", only the header whose imageId is "5" gets menu_icon_inactive; the
        // others keep their creation colour.
        if (hasParentFocus || selectedCategory != imageId) return

        @ColorInt val color = ContextCompat.getColor(viewHolder.view.context, R.color.menu_icon_inactive)
        viewHolder.view.findViewById<ImageView>(R.id.headerIcon)?.imageTintList = ColorStateList.valueOf(color)
        viewHolder.view.findViewById<TextView>(R.id.headerLabel)?.setTextColor(color)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        // Clears the label and icon of the unbound holder.
        viewHolder.view.findViewById<TextView>(R.id.headerLabel)?.text = ""
        viewHolder.view.findViewById<ImageView>(R.id.headerIcon)?.setImageDrawable(null)
    }

    protected open fun updateUI(viewHolder: Presenter.ViewHolder, imageId: Int?, name: String, topOffset: Int) {
        val root = viewHolder.view
        val iconView: ImageView? = root.findViewById(R.id.headerIcon)
        root.setPadding(0, topOffset, 0, 0)
        // INVISIBLE keeps the icon's space when icons are off. A missing drawable uses GONE and
        // removes the space.
        when (showIcons) {
            false -> iconView?.visibility = View.INVISIBLE
            else -> {
                imageId?.let {
                    iconView?.apply {
                        visibility = View.VISIBLE
                        setImageDrawable(ContextCompat.getDrawable(root.context, imageId))
                    }
                }
                    ?: run {
                        iconView?.visibility = View.GONE
                    }
            }
        }
        root.findViewById<TextView>(R.id.headerLabel).apply {
            text = name
            setTextSize(TypedValue.COMPLEX_UNIT_PX, root.resources.getDimension(R.dimen.header_item_text_size))
        }
    }

    // A focused view gets a white label and a main_app_color icon, and an unfocused one gets
    // menu_icon_inactive for both.
    private fun onFocusChange(v: View, hasFocus: Boolean) {
        this.isFocused = hasFocus
        val headerLabel: TextView? = v.findViewById(R.id.headerLabel)
        val iconView: ImageView? = v.findViewById(R.id.headerIcon)
        v.context.let {
            headerLabel?.setTextColor(if (hasFocus) ContextCompat.getColor(it, R.color.white) else ContextCompat.getColor(it, R.color.menu_icon_inactive))
        }
        v.context.let {
            @ColorInt val iconColor = if (hasFocus) ContextCompat.getColor(it, R.color.main_app_color) else ContextCompat.getColor(it, R.color.menu_icon_inactive)
            iconView?.imageTintList = ColorStateList.valueOf(iconColor)
        }
    }

    private fun applyInactiveIcons() {
        // Returns early when no view was created or after onFragmentDestroy. A focused header gets
        // menu_icon_inactive; otherwise it gets menu_icon_fade_out.
        val context = iconView?.context ?: return
        val colorId = if (isFocused) R.color.menu_icon_inactive else R.color.menu_icon_fade_out
        @ColorInt val iconColor = ContextCompat.getColor(context, colorId)
        iconView?.imageTintList = ColorStateList.valueOf(iconColor)
        headerLabel?.setTextColor(iconColor)
    }

    private fun applyActiveIcons() {
        // Returns early without a view. A focused header gets a main_app_color icon and a white
        // label; otherwise both get menu_icon_inactive.
        val iconView = iconView ?: return
        @ColorInt val iconColor =
            if (isFocused) ContextCompat.getColor(iconView.context, R.color.main_app_color)
            else ContextCompat.getColor(iconView.context, R.color.menu_icon_inactive)
        this.iconView?.imageTintList = ColorStateList.valueOf(iconColor)
        @ColorInt val labelColor =
            if (isFocused) ContextCompat.getColor(iconView.context, R.color.white)
             else ContextCompat.getColor(iconView.context, R.color.menu_icon_inactive)
        headerLabel?.setTextColor(labelColor)
    }

    // Overridden with no body, so the base class's select-level handling is skipped.
    override fun onSelectLevelChanged(vh: ViewHolder) {
        return
    }

    fun onMainMenuHeadersTransition(start: Boolean, withHeaders: Boolean) {
        // Only the start of a transition recolours: true with headers gives inactive colours, and
        // false gives active ones.
        if (start) {
            if (withHeaders) {
                applyInactiveIcons()
            } else {
                applyActiveIcons()
            }
        }
    }

    // Drops the view references so the transition methods return early afterwards.
    fun onFragmentDestroy() {
        iconView = null
        headerLabel = null
    }
}
