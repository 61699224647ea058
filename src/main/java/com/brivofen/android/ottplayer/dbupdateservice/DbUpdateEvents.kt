package com.brivofen.android.ottplayer.dbupdateservice

/** EventBus events of the EPG database update; posted only when the service was asked for events. */
class DbUpdateFinishedEvent

/**
 * Carries the throwable that stopped the update.
 */
class DbUpdateFailedEvent(val throwable: Throwable)

/** Advance the progress bar by progress percent over duration ms. */
class DbUpdateProgressEvent(val progress: Int, val duration: Long)
