package com.brivofen.android.ottplayer.leanback.miniepg;

import android.content.Context;
import android.util.AttributeSet;

import androidx.leanback.widget.ThumbsBar;

/**
 * Thumbnail strip of the mini EPG seek: always 5 slots, the hero in slot 2.
 */
public class CustomThumbsBar extends ThumbsBar {
    private static final int NUMBER_OF_THUMBS = 5;

    public CustomThumbsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A fixed count stops ThumbsBar deriving it from its width; with five, slot 2 is the
        // middle.
        setNumberOfThumbs(NUMBER_OF_THUMBS);
    }
}
