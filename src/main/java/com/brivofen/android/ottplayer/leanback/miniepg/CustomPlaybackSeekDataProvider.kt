/*
 * Gives leanback's seek bar evenly spaced seek positions and loads seek thumbnails through Glide.
 * The constructor builds the position table once from the interval and the duration. Thumbnails
 * are fetched per request from a URI the caller passes, and the bitmap goes back through the
 * callback with the index that was asked for.
 */
package com.brivofen.android.ottplayer.leanback.miniepg

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.leanback.widget.PlaybackSeekDataProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.brivofen.android.ottplayer.R

class CustomPlaybackSeekDataProvider : PlaybackSeekDataProvider {

    private lateinit var mSeekPositions: LongArray
    private var mVideoUrl: String? = null
    /**
     * Must be set before getThumbnail is called, and the no-argument constructor leaves it unset.
     */
    lateinit var mContext: Context

    constructor() {}

    constructor(mContext: Context, mVideoUrl: String, interval: Long, duration: Long) : this() {
        this.mContext = mContext
        this.mVideoUrl = mVideoUrl
        // There is one slot per whole interval plus position zero. For example, duration 10000 and
        // interval 3000 give 10000 / 3000 = 3, plus 1, so four positions: 0, 3000, 6000, 9000. The
        // interval must be nonzero, since the Long division would throw.
        val size = (duration / interval).toInt() + 1
        if (size >= 0) {
            mSeekPositions = LongArray(size)
            var i = 0
            while (i < mSeekPositions.size) {
                mSeekPositions[i] = i * interval
                i++
            }
        }
    }

    override fun getSeekPositions(): LongArray {
        return mSeekPositions
    }
    /**
     * This takes an extra URI argument, so it is an overload and not leanback's own thumbnail
     * hook.
     */
    fun getThumbnail(index: Int, callback: PlaybackSeekDataProvider.ResultCallback?, thumbUri: String) {
        val options = RequestOptions.skipMemoryCacheOf(false)
                .priority(Priority.IMMEDIATE)
                .error(R.drawable.no_info_thumbnail)
        Glide.with(mContext)
                .asBitmap()
                .load(thumbUri)
                .apply(options)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        callback?.onThumbnailLoaded(resource, index)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
    }
}
