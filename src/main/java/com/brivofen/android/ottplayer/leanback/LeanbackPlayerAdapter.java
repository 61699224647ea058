/*
 * Connects an ExoPlayer to Leanback's PlayerAdapter. ExoPlayer state events and surface lifecycle
 * events from a SurfaceHolderGlueHost both arrive at one inner ComponentListener and become
 * PlayerAdapter.Callback notifications. The adapter caches initialized, isBuffering and
 * hasSurface, and isPrepared combines them. A self-reposting runnable on a Handler reports
 * position and buffered position while progress updates are enabled. onAttachedToHost registers
 * the listeners and onDetachedFromHost removes them and resets the cached state.
 */
package com.brivofen.android.ottplayer.leanback;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.media.SurfaceHolderGlueHost;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.brivofen.android.ottplayer.R;

/**
 * A {@link PlayerAdapter} implementation which uses an {@link ExoPlayer} to play media.
 */
public class LeanbackPlayerAdapter extends PlayerAdapter {

    static {
        // Runs once when the class loads, recording the module name in ExoPlayer's library info.
        ExoPlayerLibraryInfo.registerModule("goog.exo.leanback");
    }

    private final Context context;
    private final ExoPlayer player;
    private final Handler handler;
    private final ComponentListener componentListener;
    private final Runnable updatePlayerRunnable;

    private SurfaceHolderGlueHost surfaceHolderGlueHost;
    private boolean initialized;
    private boolean isBuffering;
    private boolean hasSurface;
    private ErrorMessageProvider<? super PlaybackException> errorMessageProvider;

    /**
     * Creates a new instance.
     *
     * @param context The context.
     * @param player A {@link ExoPlayer} instance to use during playback.
     * @param updatePeriodMs The delay between player position updates, in milliseconds.
     */
    public LeanbackPlayerAdapter(Context context, ExoPlayer player, int updatePeriodMs) {
        this.context = context;
        this.player = player;
        // A Handler built without a Looper uses the constructing thread's Looper, so the adapter
        // must be created on a thread that has one.
        this.handler = new Handler();
        this.componentListener = new ComponentListener();
        // Each run reposts itself after updatePeriodMs, so the loop runs until
        // setProgressUpdatingEnabled removes it.
        this.updatePlayerRunnable =
                new Runnable() {
                    @Override
                    public void run() {
                        PlayerAdapter.Callback callback = getCallback();
                        callback.onCurrentPositionChanged(LeanbackPlayerAdapter.this);
                        callback.onBufferedPositionChanged(LeanbackPlayerAdapter.this);
                        handler.postDelayed(this, updatePeriodMs);
                    }
                };
    }

    @Override
    public void onAttachedToHost(PlaybackGlueHost host) {
        // Only surface-holder hosts get surface callbacks; for other hosts surfaceHolderGlueHost
        // stays null, and isPrepared then needs no surface.
        if (host instanceof SurfaceHolderGlueHost) {
            surfaceHolderGlueHost = (SurfaceHolderGlueHost) host;
            surfaceHolderGlueHost.setSurfaceHolderCallback(componentListener);
        }
        // Pushes the player's present state to the callback before listening, so the UI does not
        // wait for the next player event.
        notifyListeners();
        player.addListener(componentListener);
    }

    private void notifyListeners() {
        // Read before the fields change, so a prepared-state change can be detected and reported
        // once.
        boolean wasPrepared = isPrepared();
        int playbackState = player.getPlaybackState();
        boolean initialized = playbackState != Player.STATE_IDLE;
        boolean isBuffering = playbackState == Player.STATE_BUFFERING;
        boolean isEnded = playbackState == Player.STATE_ENDED;
        this.initialized = initialized;
        this.isBuffering = isBuffering;
        PlayerAdapter.Callback callback = getCallback();
        if (wasPrepared != isPrepared()) {
            callback.onPreparedStateChanged(this);
        }
        callback.onPlayStateChanged(this);
        // Idle also counts as buffering; for STATE_IDLE, initialized is false, so true is
        // reported.
        callback.onBufferingStateChanged(this, isBuffering || !initialized);
        // Runs on every notify while the state is ENDED, including play-when-ready changes, so
        // onPlayCompleted can fire more than once.
        if (isEnded) {
            callback.onPlayCompleted(this);
        }
    }

    /** Sets the error message provider to use for {@link Callback#onError(PlayerAdapter, int, String)}.*/
    public void setErrorMessageProvider(
            ErrorMessageProvider<? super PlaybackException> errorMessageProvider) {
        this.errorMessageProvider = errorMessageProvider;
    }

    @Override
    public void onDetachedFromHost() {
        // Removed first so that no player event can re-set the flags reset below.
        player.removeListener(componentListener);
        if (surfaceHolderGlueHost != null) {
            surfaceHolderGlueHost.setSurfaceHolderCallback(null);
            surfaceHolderGlueHost = null;
        }
        // isBuffering is left as is, but buffering is reported as false directly below.
        initialized = false;
        hasSurface = false;
        PlayerAdapter.Callback callback = getCallback();
        callback.onBufferingStateChanged(this, false);
        callback.onPlayStateChanged(this);
        callback.onPreparedStateChanged(this);
    }

    @Override
    public void setProgressUpdatingEnabled(boolean enabled) {
        // Removing before posting keeps repeated enable calls from starting a second update loop.
        handler.removeCallbacks(updatePlayerRunnable);
        if (enabled) {
            handler.post(updatePlayerRunnable);
        }
    }

    @Override
    public boolean isPlaying() {
        // Reflects the requested play-when-ready, so a buffering player with playWhenReady true
        // counts as playing.
        return initialized && player.getPlayWhenReady();
    }

    @Override
    public long getDuration() {
        long durationMs = player.getDuration();
        // An unknown duration is reported as -1.
        return durationMs == C.TIME_UNSET ? -1 : durationMs;
    }

    @Override
    public long getCurrentPosition() {
        // Returns -1 until the player leaves STATE_IDLE.
        return initialized ? player.getCurrentPosition() : -1;
    }

    @Override
    public void play() {
        // After the end, play first seeks to the default position, so playback restarts instead of
        // staying at the end.
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekToDefaultPosition();
        }
        player.setPlayWhenReady(true);
        getCallback().onPlayStateChanged(this);
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
        getCallback().onPlayStateChanged(this);
    }

    @Override
    public void seekTo(long positionMs) {
        // No callback here; the new position is reported through onPositionDiscontinuity.
        player.seekTo(positionMs);
    }

    @Override
    public long getBufferedPosition() {
        return player.getBufferedPosition();
    }

    @Override
    public boolean isPrepared() {
        // With a surface-holder host, both a non-idle player and a live surface are needed; with
        // other hosts the player state alone decides.
        return initialized && (surfaceHolderGlueHost == null || hasSurface);
    }

    private void setVideoSurface(Surface surface) {
        // Set before the callback, so listeners that call isPrepared see the new surface state.
        hasSurface = surface != null;
        player.setVideoSurface(surface);
        getCallback().onPreparedStateChanged(this);
    }

    private final class ComponentListener implements Player.Listener, SurfaceHolder.Callback {

        // SurfaceHolder.Callback methods.
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            setVideoSurface(holder.getSurface());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            setVideoSurface(null);
        }

        // Player.Listener methods.

        @Override
        public void onPlaybackStateChanged(@Player.State int playbackState) {
            notifyListeners();
        }

        @Override
        public void onPlayWhenReadyChanged(
                boolean playWhenReady, @Player.PlayWhenReadyChangeReason int reason) {
            notifyListeners();
        }

        @Override
        public void onPlayerError(PlaybackException e) {
            PlayerAdapter.Callback callback = getCallback();
            // A provider supplies both code and message; without one, the fallback message is
            // built from the error code and the renderer index.
            if (errorMessageProvider != null) {
                Pair<Integer, String> errorMessage = errorMessageProvider.getErrorMessage(e);
                callback.onError(LeanbackPlayerAdapter.this, errorMessage.first, errorMessage.second);
            } else {
                // The renderer index is -1 for errors that are not ExoPlaybackException.
                int rendererIndex = e instanceof ExoPlaybackException ? ((ExoPlaybackException) e).rendererIndex : -1;
                callback.onError(LeanbackPlayerAdapter.this,
                        e.errorCode,
                        context.getString(R.string.lb_media_player_error, e.errorCode, rendererIndex));
            }
        }

        @Override
        public void onPositionDiscontinuity(
                Player.PositionInfo oldPosition,
                Player.PositionInfo newPosition,
                @Player.DiscontinuityReason int reason) {
            PlayerAdapter.Callback callback = getCallback();
            callback.onCurrentPositionChanged(LeanbackPlayerAdapter.this);
            callback.onBufferedPositionChanged(LeanbackPlayerAdapter.this);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, @Player.TimelineChangeReason int reason) {
            PlayerAdapter.Callback callback = getCallback();
            // A timeline change can change the duration, so duration and both positions are all
            // refreshed.
            callback.onDurationChanged(LeanbackPlayerAdapter.this);
            callback.onCurrentPositionChanged(LeanbackPlayerAdapter.this);
            callback.onBufferedPositionChanged(LeanbackPlayerAdapter.this);
        }
    }
}
