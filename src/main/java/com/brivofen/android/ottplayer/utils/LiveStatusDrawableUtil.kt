/*
 * Draws the label text into a bitmap sized to fit it and wraps that as a drawable, so the label
 * can go wherever an image is expected.
 */
package com.brivofen.android.ottplayer.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG

/**
 * The label of a programme, drawn from the card label texts: a red LIVE while it runs, otherwise a
 * white NEXT.
 */
@Suppress("UNUSED_PARAMETER")
fun getLiveStatusDrawable(epg: EPG, context: Context, flag: Boolean): Drawable? {
    val live = epg.isCurrent
    val text = context.getString(if (live) R.string.epg_card_live_label else R.string.epg_card_next_label)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Scaled by scaledDensity, so it follows the user's font size; a scaledDensity of 2 gives 28
    // px.
    paint.textSize = 14 * context.resources.displayMetrics.scaledDensity
    paint.typeface = Typeface.DEFAULT_BOLD
    paint.color = if (live) Color.RED else Color.WHITE
    // The width is the measured text width and the height runs from ascent to descent, each plus
    // one pixel, so truncation to Int does not cut off the last pixel.
    val bitmap = Bitmap.createBitmap(paint.measureText(text).toInt() + 1, (paint.descent() - paint.ascent()).toInt() + 1, Bitmap.Config.ARGB_8888)
    // The baseline at -ascent puts the top of the glyphs at the bitmap's top edge.
    Canvas(bitmap).drawText(text, 0f, -paint.ascent(), paint)
    return BitmapDrawable(context.resources, bitmap)
}
