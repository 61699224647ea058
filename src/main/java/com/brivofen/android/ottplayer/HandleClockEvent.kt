package com.brivofen.android.ottplayer

/**
 * EventBus event for MainActivity's clock: 0 hides it, 2 shows it if "clock always on" is set, 3 shows it.
 */
class HandleClockEvent(val toggleState: Int)
