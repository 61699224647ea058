package com.brivofen.android.ottplayer.databasemodule.model

/**
 * Declares no members or behaviour; the name is used as it stands.
 */
class `EpgFavoriteInfoDbModel$$ExternalSyntheticBackport0`
