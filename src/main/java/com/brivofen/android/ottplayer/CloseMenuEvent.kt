package com.brivofen.android.ottplayer

/**
 * EventBus event posted when a menu screen closes; MainActivity stamps its Back-key time on it.
 */
class CloseMenuEvent
