/*
 * Loads channel logos into image views with Glide, falling back to a fixed default logo when the
 * chosen logo cannot be loaded. The three public entry points differ only in which logo path
 * ChannelLogosUtil picks from the Images and which default path is joined to its base URL; all
 * funnel into loadLogo. loadLogo starts the primary request against the application context and,
 * from its failure listener, posts a second request for the default URL to the main thread, which
 * shows a transparent drawable if that also fails.
 */
package com.brivofen.android.ottplayer.helper

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.utils.ChannelLogosUtil

object ThumbnailLoadingHelper {
    /**
     * Paths appended to Images.baseURL to form the fallback logo URL; the big center logo reuses
     * the center one.
     */
    const val DEFAULT_CENTER_LOGO = "png/350w/white/test.png"
    const val DEFAULT_LEFT_LOGO = "png/350w/left-white/test.png"

    fun loadCenterLogo(imageView: ImageView, images: Images?) {
        val errorUrl = images?.baseURL + DEFAULT_CENTER_LOGO
        val imagePath = ChannelLogosUtil.extractWhiteLogo(images)
        loadLogo(imagePath, errorUrl, imageView)
    }

    fun loadLeftLogo(imageView: ImageView, images: Images?) {
        val errorUrl = images?.baseURL + DEFAULT_LEFT_LOGO
        val imagePath = ChannelLogosUtil.extractLeftWhiteLogo(images)
        loadLogo(imagePath, errorUrl, imageView)
    }

    fun loadBigCenterLogo(imageView: ImageView, images: Images?) {
        val errorUrl = images?.baseURL + DEFAULT_CENTER_LOGO
        val imagePath = ChannelLogosUtil.extractBigWhiteLogo(images)
        loadLogo(imagePath, errorUrl, imageView)
    }

    private fun loadLogo(url: String, errorUrl: String, imageView: ImageView) {
        val context = imageView.context

        // The primary load may use the memory cache; fit-center scaling keeps the whole logo
        // visible inside the view.
        val primaryOptions: RequestOptions = RequestOptions.skipMemoryCacheOf(false)
                .fitCenter()
                .priority(Priority.LOW)

        // The fallback bypasses both caches and ends in a bundled error drawable, so a second
        // failure still leaves a drawable in the view.
        val fallbackOptions: RequestOptions = RequestOptions.skipMemoryCacheOf(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .fitCenter()
                .priority(Priority.LOW)
                .error(R.drawable.tv_icons_transparent_test)

        if (context != null && context.applicationContext != null) {
            // A destroyed Activity is skipped, since Glide rejects it; a non-Activity context
            // always proceeds.
            if (context !is Activity || !context.isDestroyed) {
                // The primary request is tied to the application context, so it is not cancelled
                // with the screen's lifecycle, unlike the retry below, which uses the view's own
                // context.
                Glide.with(context.applicationContext)
                        .load(url)
                        .apply(primaryOptions)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                // The retry is posted to the main thread because starting a load
                                // with into(ImageView) must happen there; by then the Activity may
                                // be destroyed, and Glide rejects it, so it is checked again.
                                val handler = Handler(Looper.getMainLooper())
                                handler.post {
                                    if (context !is Activity || !context.isDestroyed) {
                                        Glide.with(context).load(errorUrl).apply(fallbackOptions).into(imageView)
                                    }
                                }
                                // Returning false lets Glide carry on with its own failure
                                // handling on the target.
                                return false
                            }

                            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                // Returning false lets Glide set the loaded drawable on the view
                                // itself.
                                return false
                            }
                        })
                        .into(imageView)
            }
        }
    }
}
