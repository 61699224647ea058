package com.brivofen.android.ottplayer.epggrid.time

/**
 * One half-hour slot of the time header; startTime in epoch ms.
 */
class TimeRange(val startTime: Long)
