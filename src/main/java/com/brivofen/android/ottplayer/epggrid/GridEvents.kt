package com.brivofen.android.ottplayer.epggrid

import com.brivofen.android.ottplayer.backend.rest.model.EPG

/**
 * Minute tick and reminder toggles: grid cells recolour, or show the reminder flag of the
 * programme with the same channel and start.
 */
class UpdateEpgCurrentStatusEvent

/**
 * Cells match epg by channel and start, not by object identity.
 */
class UpdateEpgReminder(val epg: EPG)
