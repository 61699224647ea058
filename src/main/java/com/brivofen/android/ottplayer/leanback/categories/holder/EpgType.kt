package com.brivofen.android.ottplayer.leanback.categories.holder

/**
 * Kind of programme on an EPG card: running now, not started yet, or past (catch-up).
 */
sealed class EpgType

/**
 * The subtypes are objects of a sealed class, so a when over EpgType needs no else.
 */
object Current : EpgType()
object Future : EpgType()
object Vod : EpgType()
