/*
 * Fallback zone ID and date patterns used by TimeUtil's formatters.
 */
package com.brivofen.android.ottplayer.utils

const val EUROPE_SOFIA = "Europe/Sofia"
const val DATEFORMAT = "yyyy-MM-dd HH:mm:ss"
const val HH_MM = "HH:mm"
const val HH_MM_SS = "HH:mm:ss"
const val DD_MM_YY = "dd.MM.yy"
