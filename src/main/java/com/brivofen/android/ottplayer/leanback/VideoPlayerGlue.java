package com.brivofen.android.ottplayer.leanback;

import android.content.Context;
import android.util.SparseBooleanArray;

import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.PlaybackRowPresenter;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlaybackRowPresenter;
import com.brivofen.android.ottplayer.model.ChannelItem;

/**
 * Glue between the player adapter and the mini EPG row. It carries the programmes and channel
 * that CustomPlaybackRowPresenter binds, and the listeners for previous/next and track buttons.
 * Play/pause stays with the inherited onActionClicked.
 */
public class VideoPlayerGlue extends PlaybackTransportControlGlue<LeanbackPlayerAdapter> {

    /**
     * Both listeners are fixed at construction; the row presenter reaches them through the
     * getters.
     */
    private final OnActionClickedListener mActionListener;
    private final OnMultilanguageClickedListener mMultilanguageListener;
    private EPG currentEpg;
    private EPG nextEpg;
    private EPG previousEpg;
    private ChannelItem currentChannel;
    /** Keyed by C.TRACK_TYPE_*: whether a choice between tracks exists; null until tracks are known. */
    private SparseBooleanArray trackConstantEnableArray;

    public VideoPlayerGlue(Context context, LeanbackPlayerAdapter playerAdapter,
                           OnActionClickedListener actionListener,
                           OnMultilanguageClickedListener multilanguageListener) {
        super(context, playerAdapter);
        mActionListener = actionListener;
        mMultilanguageListener = multilanguageListener;
    }

    @Override
    protected PlaybackRowPresenter onCreateRowPresenter() {
        // Replaces the default row presenter so the playback row shows the mini EPG bound from
        // this glue's fields.
        return new CustomPlaybackRowPresenter();
    }

    /** Re-binds the playback row so the presenter shows the current fields. */
    public void notifyDataHasChanged() {
        // Before the glue has a host nothing happens, and the values show at the next bind.
        if (getHost() != null) getHost().notifyPlaybackRowChanged();
    }

    public OnActionClickedListener getActionListener() {
        return mActionListener;
    }

    public OnMultilanguageClickedListener getMultilanguageListener() {
        return mMultilanguageListener;
    }

    public EPG getCurrentEpg() {
        return currentEpg;
    }

    /**
     * The setters only store. Call notifyDataHasChanged afterwards, or the row keeps showing the
     * old values.
     */
    public void setCurrentEpg(EPG currentEpg) {
        this.currentEpg = currentEpg;
    }

    public EPG getNextEpg() {
        return nextEpg;
    }

    public void setNextEpg(EPG nextEpg) {
        this.nextEpg = nextEpg;
    }

    public EPG getPreviousEpg() {
        return previousEpg;
    }

    public void setPreviousEpg(EPG previousEpg) {
        this.previousEpg = previousEpg;
    }

    public ChannelItem getCurrentChannel() {
        return currentChannel;
    }

    public void setCurrentChannel(ChannelItem currentChannel) {
        this.currentChannel = currentChannel;
    }

    public SparseBooleanArray getTrackConstantEnableArray() {
        return trackConstantEnableArray;
    }

    /**
     * Pass null while the tracks are not known yet.
     */
    public void setTrackConstantEnableArray(SparseBooleanArray trackConstantEnableArray) {
        this.trackConstantEnableArray = trackConstantEnableArray;
    }

    /** Programme navigation and hover hints of the mini EPG. */
    public interface OnActionClickedListener {
        void onPrevious();

        void onNext();

        void onViewHovered(String tag);
    }

    /** Track buttons of the mini EPG; trackType is C.TRACK_TYPE_AUDIO (1), _VIDEO (2) or _TEXT (3). */
    public interface OnMultilanguageClickedListener {
        void onActionViewClicked(int trackType);
    }
}
