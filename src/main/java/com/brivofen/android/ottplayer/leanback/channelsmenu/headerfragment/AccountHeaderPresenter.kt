package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

/**
 * Header presenter of the account row, drawn like any icon header.
 */
class AccountHeaderPresenter(showIcons: Boolean) : IconHeaderItemPresenter(showIcons)
