package com.brivofen.android.ottplayer.databasemodule.model

/**
 * Declares no members or behaviour.
 */
class EmptyDbModel
