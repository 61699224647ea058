package com.brivofen.android.ottplayer.utils

import com.brivofen.android.ottplayer.backend.rest.model.Images

/**
 * Logo URLs: the images' base URL followed by the path of the logo; "" parts when missing, so the
 * load fails over to the default logo.
 */
object ChannelLogosUtil {

    fun extractWhiteLogo(images: Images?): String = logoUrl(images, images?.png350White)

    fun extractLeftWhiteLogo(images: Images?): String = logoUrl(images, images?.png350LeftWhite)

    fun extractBigWhiteLogo(images: Images?): String = logoUrl(images, images?.png700White)

    /**
     * Plain concatenation, with no separator added; a missing base leaves just the path.
     */
    private fun logoUrl(images: Images?, path: String?): String = (images?.baseURL ?: "") + (path ?: "")
}
