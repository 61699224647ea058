package com.brivofen.android.ottplayer.leanback.miniepg;

import android.view.SurfaceHolder;

import androidx.leanback.app.PlaybackSupportFragmentGlueHost;
import androidx.leanback.media.SurfaceHolderGlueHost;

import com.brivofen.android.ottplayer.leanback.PlaybackFragment;

/**
 * Glue host for PlaybackFragment that also hands the video surface callback to the fragment, as
 * leanback's VideoSupportFragmentGlueHost does for a VideoSupportFragment.
 */
public class VideoFragmentGlueHostCustom extends PlaybackSupportFragmentGlueHost implements SurfaceHolderGlueHost {
    /**
     * Kept typed as PlaybackFragment, because the base host does not offer
     * setSurfaceHolderCallback.
     */
    private final PlaybackFragment mFragment;

    public VideoFragmentGlueHostCustom(PlaybackFragment fragment) {
        super(fragment);
        mFragment = fragment;
    }

    @Override
    public void setSurfaceHolderCallback(SurfaceHolder.Callback callback) {
        mFragment.setSurfaceHolderCallback(callback);
    }
}
