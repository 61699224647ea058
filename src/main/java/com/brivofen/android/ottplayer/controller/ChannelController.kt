/*
 * Single shared instance of BaseChannelController, with nothing added or overridden.
 */
package com.brivofen.android.ottplayer.controller

object ChannelController : BaseChannelController()
