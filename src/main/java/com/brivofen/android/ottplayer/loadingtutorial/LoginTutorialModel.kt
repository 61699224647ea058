/*
 * Builds one tutorial line from string resources: a bold opening, an optional button label and a
 * description, joined by single spaces. The result is null when there is no description.
 */
package com.brivofen.android.ottplayer.loadingtutorial

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import androidx.annotation.StringRes

class LoginTutorialModel(
        @StringRes private val startId: Int,
        @StringRes private val buttonId: Int? = null,
        @StringRes private val descriptionTextId: Int? = null
) {
    fun getTutorialText(context: Context): Spannable? {
        descriptionTextId?.let { descriptionId ->
            val builder = SpannableStringBuilder()
            // The inclusive-exclusive span covers just the opening text, so text appended after it
            // does not turn bold.
            builder.append(context.getString(startId), StyleSpan(Typeface.BOLD), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            builder.append(" ")
            // Without a button the line still holds two spaces between opening and description.
            builder.append(if (buttonId != null) context.getString(buttonId) else "")
            builder.append(" ")
            builder.append(context.getString(descriptionId))
            return builder
        }
        return null
    }
}
