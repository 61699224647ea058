/*
 * Plays live and catch-up TV in a leanback playback fragment. It builds an ExoPlayer over an HLS
 * source fetched through OkHttp with a bearer token, and overlays a mini EPG made of a
 * playback-controls row and a row of programme cards. Asking for a channel or programme first
 * loads that channel's EPG rows from the database asynchronously. The rows fill the shared
 * Playlist with entries that start no later than 24 hours from now, the player and rows are
 * created on first use, the glue is bound to the chosen programme, and then a live or catch-up URL
 * is played. The player and its helpers are created in initializePlayer and dropped in
 * releasePlayer during onStop, and onResume rebuilds them from the last channel and programme. A
 * handler rewrites a clock overlay from server time every second, and track choices feed back into
 * the action button labels.
 */
package com.brivofen.android.ottplayer.leanback;

import android.animation.AnimatorInflater;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemAlignmentFacet;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.lifecycle.Lifecycle;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.PlayAtStartHlsPlaylistParserFactory;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.brivofen.android.ottplayer.BuildConfig;
import androidx.leanback.animation.LogAccelerateInterpolator;
import androidx.leanback.animation.LogDecelerateInterpolator;
import com.brivofen.android.ottplayer.MainActivity;
import com.brivofen.android.ottplayer.OkHttpClientSingleton;
import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel;
import com.brivofen.android.ottplayer.dbupdateservice.DbModelMapperKt;
import com.brivofen.android.ottplayer.dbupdateservice.UpdateDbManager;
import com.brivofen.android.ottplayer.helper.FormatterHelper;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.leanback.categories.holder.EpgCardView;
import com.brivofen.android.ottplayer.leanback.categories.presenter.EpgCardPresenter;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.DefaultSettingsChangedEvent;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsManager;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPauseView;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlaybackRowPresenter;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlaybackSeekDataProvider;
import com.brivofen.android.ottplayer.leanback.miniepg.VideoFragmentGlueHostCustom;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.reminder.ReminderHelper;
import com.brivofen.android.ottplayer.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlaybackFragment extends PlaybackSupportFragment {

    /**
     * 86,400 seconds. addEpgToPlaylist adds it to the server clock in seconds to get the latest
     * start a playlist entry may have.
     */
    private static final long TWENTY_FOUR_HOURS = TimeUnit.HOURS.toSeconds(24);
    /**
     * With a value of 1, loadAnimator leaves every animator at the duration set in its XML
     * resource.
     */
    private final static int ANIMATION_MULTIPLIER = 1;
    public final static int UPDATE_DELAY = 16;
    /**
     * Milliseconds that ItemViewClickedListener waits on mainHandler before it starts the clicked
     * programme, so the card's press feedback shows first.
     */
    public final static int WAIT_FOR_RIPPLE_ANIMATION_DELAY = 100;

    /**
     * Values of mState. The surface callback in onCreateView keeps mState current, and
     * setSurfaceHolderCallback reads it to decide whether to replay surfaceCreated to a callback
     * registered late.
     */
    static final int SURFACE_CREATED = 1;
    static final int SURFACE_NOT_CREATED = 0;

    /**
     * createDataSourceFactory prefixes the login access token with this value and sends the result
     * under the AUTHORIZATION header name on every media request.
     */
    public static final String BEARER = "Bearer ";
    public static final String AUTHORIZATION = "Authorization";

    /**
     * Posts MSG_UPDATE_TIME to itself in a loop, one message per second, until
     * removeCallbacksAndMessages clears it. The text views are held through weak references, so
     * pending messages do not keep them reachable.
     */
    private static class TimeHandler extends Handler {

        static final int MSG_UPDATE_TIME = 1;
        static final int TIME_AND_DATE_UPDATE_INTERVAL = 1000;

        WeakReference<TextView> currentTimeTextView;
        WeakReference<TextView> currentDateTv;


        TimeHandler(TextView currentTimeTextView, TextView currentDateTv) {
            this.currentTimeTextView = new WeakReference<>(currentTimeTextView);
            this.currentDateTv = new WeakReference<>(currentDateTv);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each handled message schedules the next one. Starting a second chain without
            // clearing the first would update the clock twice per second, which is why
            // restartTimeAndDateTimer removes everything before it sends.
            if (msg.what == MSG_UPDATE_TIME) {
                changeTime(currentTimeTextView.get(), currentDateTv.get());
                sendEmptyMessageDelayed(MSG_UPDATE_TIME, TIME_AND_DATE_UPDATE_INTERVAL);
            }
        }

        private void changeTime(final TextView timeView, final TextView dateView) {
            // When either view has been collected, nothing is written, but handleMessage still
            // reschedules, so the loop keeps running until its messages are removed.
            if (timeView == null || dateView == null) return;

            timeView.setText(FormatterHelper.formatTime(ServerTimeHelper.getCurrentTime()));
            // The date line shows the day of week in upper case and is refreshed on every tick
            // together with the time, so it rolls over at midnight within one second.
            dateView.setText(FormatterHelper.formatDateDayOfWeek(ServerTimeHelper.getCurrentTime()).toUpperCase());
        }
    }


    /**
     * showClock compares the holder's alpha exactly against this value. Only a fully hidden clock
     * triggers the show animation.
     */
    public static final double ALPHA_INVISIBLE = 0.0;

    /**
     * Sentinel from getRendererIndex when there is no player or no renderer of the requested type.
     * showChannelChooser stops on it.
     */
    private static final int NO_TRACKS_INCLUDED = -1;

    private Handler timeHandler;

    /**
     * Delivers media-source events and delayed card-click playback. prepareMediaForPlaying and
     * onStop clear all of its pending work, so a delayed click is dropped if a new source is
     * prepared or the fragment stops first.
     */
    private Handler mainHandler = new Handler();

    private MediaSourceEventListener mMediaSourceEventListener = new MediaSourceEventListener();

    /**
     * Set in onCreate from OkHttpClientSingleton. createDataSourceFactory builds every HTTP data
     * source from it, so it must not be null when media is prepared.
     */
    private Call.Factory client = null;

    private ExoPlayer mPlayer;
    PlayerView simpleExoPlayerView;
    private LeanbackPlayerAdapter mPlayerAdapter;
    private VideoPlayerGlue mPlayerGlue;
    TrackSelectionHelper trackSelectionHelper;
    private DefaultTrackSelector mTrackSelector;
    private ArrayObjectAdapter epgListCursorAdapter;
    private ArrayObjectAdapter mRowsAdapter;
    SurfaceView mVideoSurface;
    SurfaceHolder.Callback mMediaPlaybackCallback;
    /**
     * Starts as not created. surfaceCreated and surfaceDestroyed flip it, and onDestroyView resets
     * it.
     */
    int mState = SURFACE_NOT_CREATED;
    private Playlist mPlaylist;
    private PlaylistActionListener mPlaylistActionListener;
    private MultilanguageListener mMultilanguageListener;
    /**
     * Created once per fragment and reused each time the rows adapter is rebuilt, so a selection
     * deferred before its view holder exists survives a rebuild.
     */
    private ListRowPresenter mEpgRowPresenter = new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false);

    private PlayerErrorListener mPlayerErrorListener;
    private EPG mVideo;
    private ListRow mEpgRow;
    private ViewGroup categoriesEntryContainer;

    private ValueAnimator timeAndDateInAnimator;
    private ValueAnimator timeAndDateOutAnimator;

    private CustomPlaybackRowPresenter playbackRowPresenter;

    private PlaybackControlsRow mPlaybackControlsRow;


    private ViewGroup currentTimeAndDateHolder;
    private TextView currentTimeTv;
    private TextView currentDateTv;

    private MainActivity.OnControlsEventListener controlsKeyListener;

    private CustomPauseView playLogo;
    /**
     * Player position captured in onPlayerError. restartLastPlayedChannel seeks back to it after
     * re-preparing the stream.
     */
    private long lastLoadedPlayerPosition;
    private ChannelItem currentChannel;
    /**
     * Start time of the programme that playEpgFromChannel asked for. initGetEpgForChannel selects
     * the playlist entry whose start equals it exactly.
     */
    private long epgStartTime;

    /**
     * Set when a track chooser is opened and cleared in the track-selected callback. Other classes
     * read it through isChooserFragmentOn.
     */
    private boolean isChooserFragmentOn = false;

    private TimeInterpolator mLogDecelerateInterpolator = new LogDecelerateInterpolator(100,0);
    private TimeInterpolator mLogAccelerateInterpolator = new LogAccelerateInterpolator(100,0);

    /**
     * Last percent handed to changeItemAlignmentOffsetPercentForPlaybackRow. It is stored even
     * when no presenter exists yet.
     */
    int currentRowPresenterPercentVisibility;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before any media source can be built, because createDataSourceFactory passes
        // this client straight to OkHttpDataSource.
        this.client = OkHttpClientSingleton.INSTANCE.get(requireContext());

        setBackgroundType(BG_NONE);
        mPlaylist = new Playlist();
        // Builds the clock animators before any view exists. Their update listener therefore
        // checks the clock holder for null.
        initTimeAndDateAnimator();
        // The override below acts only while the overlay is visible, so at this point it may do
        // nothing.
        hideControlsOverlay(false);
    }

    public void clearCardPresenterCallbacks(){
         if(cardPresenter != null){
             cardPresenter.clearTitleScrollingCallback();
         }
    }

    /**
     * Moves the clock toward the state of secondAnimator. If firstAnimator has started and not
     * ended, it is reversed; otherwise secondAnimator starts. With runAnimation false, end() jumps
     * straight to the final value for the current direction, so the listener applies the end state
     * at once. hideClock and showClock both pass false, so clock changes are immediate.
     */
    void reverseFirstOrStartSecond(ValueAnimator firstAnimator,
                                   ValueAnimator secondAnimator, boolean runAnimation) {
        if (firstAnimator.isStarted()) {
            firstAnimator.reverse();
            if (!runAnimation) {
                firstAnimator.end();
            }
        } else {
            secondAnimator.start();
            if (!runAnimation) {
                secondAnimator.end();
            }
        }
    }

    @SuppressLint("ResourceType")
    private void initTimeAndDateAnimator() {

        // Pixel distance the clock holder moves in proportion to the animated value.
        final int timeAndDateDeltaY = getResources().getDimensionPixelSize(R.dimen.mini_epg_time_and_date_translate_dy_small);

        // Alpha is set to the animated value and translation to value times deltaY. For a value of
        // 0.5 and a deltaY of 40 px, alpha is 0.5 and the shift is 20 px. The cast needs the
        // loaded animator to produce Float values.
        final ValueAnimator.AnimatorUpdateListener updateListener = animation -> {
            // The animators exist from onCreate onward, but the holder is only inflated in
            // onCreateView.
            if (currentTimeAndDateHolder != null) {
                float fraction = (Float) animation.getAnimatedValue();
                currentTimeAndDateHolder.setAlpha(fraction);
                currentTimeAndDateHolder.setTranslationY(fraction * timeAndDateDeltaY);
            }
        };

        timeAndDateInAnimator = loadAnimator(getActivity(), R.animator.lb_playback_controls_fade_in);
        timeAndDateInAnimator.addUpdateListener(updateListener);
        timeAndDateInAnimator.setInterpolator(mLogDecelerateInterpolator);

        timeAndDateOutAnimator = loadAnimator(getActivity(), R.animator.lb_playback_controls_fade_out);
        timeAndDateOutAnimator.addUpdateListener(updateListener);
        timeAndDateOutAnimator.setInterpolator(mLogAccelerateInterpolator);
    }

    private ValueAnimator loadAnimator(Context context, int resId) {
        // The cast requires the resource's root element to be a value animator. Any other animator
        // type throws ClassCastException here.
        ValueAnimator animator = (ValueAnimator) AnimatorInflater.loadAnimator(context, resId);
        animator.setDuration(animator.getDuration() * ANIMATION_MULTIPLIER);
        return animator;
    }

    private void releaseTimeAndDateTimer() {
        if (timeHandler != null) {
            // A null token removes every pending message and callback, which ends the clock loop.
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Clearing before sending leaves exactly one update chain and writes the clock immediately
     * instead of after up to a second.
     */
    private void restartTimeAndDateTimer() {
        if(timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
            timeHandler.sendEmptyMessage(TimeHandler.MSG_UPDATE_TIME);
        }
    }

    private void initTimeAndDateView(ViewGroup fragmentRoot) {
        // getContext(this) returns the host activity, so inflation uses the activity's theme.
        currentTimeAndDateHolder = (ViewGroup) LayoutInflater.from(getContext(this))
                .inflate(R.layout.playback_fragment_date_time, fragmentRoot, false);
        // onCreateView has already put the player view at index 0. Index 1 puts the clock directly
        // above the video and below leanback's own overlay views, while the pause view added
        // afterwards sits on top.
        fragmentRoot.addView(currentTimeAndDateHolder, 1);
        currentTimeTv = currentTimeAndDateHolder.findViewById(com.brivofen.android.ottplayer.msatpro.R.id.channelListTime);
        currentDateTv = currentTimeAndDateHolder.findViewById(com.brivofen.android.ottplayer.msatpro.R.id.channelsListDate);
        currentDateTv.setText(FormatterHelper.formatDateDayOfWeek(ServerTimeHelper.getCurrentTime()).toUpperCase());
        ConstraintLayout.LayoutParams timeLayoutParams = (ConstraintLayout.LayoutParams) currentTimeTv.getLayoutParams();
        timeLayoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.mini_epg_time_and_date_margin_start), 0, 0, 0);
        currentTimeTv.setLayoutParams(timeLayoutParams);
        // The clock loop starts as soon as the views exist. onStart restarts it and onStop clears
        // it.
        timeHandler = new TimeHandler(currentTimeTv, currentDateTv);
        timeHandler.sendEmptyMessage(TimeHandler.MSG_UPDATE_TIME);

        // setCategoriesEntryVisibility toggles this container. Before it is found, that method
        // does nothing.
        categoriesEntryContainer = currentTimeAndDateHolder.findViewById(R.id.container_categories_entry);
    }

    private void initPauseView(ViewGroup fragmentRoot) {
        playLogo = new CustomPauseView(fragmentRoot.getContext());
        fragmentRoot.addView(playLogo);
    }

    /**
     * Returns the host activity of the given fragment, which is null while the fragment is
     * detached.
     */
    public Context getContext(Fragment fragment) {
        return fragment.getActivity();
    }

    public boolean isChooserFragmentOn() {
        return isChooserFragmentOn;
    }

    public void setChooserFragmentOn(boolean chooserFragmentOn) {
        isChooserFragmentOn = chooserFragmentOn;
    }

    /**
     * Fragment response methods
     */

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Leanback's own root is reused. If the base class returns no view, no player or overlays
        // are added.
        ViewGroup v = (ViewGroup) super.onCreateView(layoutInflater, container, savedInstanceState);
        if (v == null) {
            return null;
        }

        simpleExoPlayerView = (PlayerView) LayoutInflater.from(getContext(this))
                .inflate(R.layout.view_lb_video_surface, v, false);
        // The cast needs the inflated PlayerView to be configured with a SurfaceView surface.
        mVideoSurface = (SurfaceView) simpleExoPlayerView.getVideoSurfaceView();
        v.addView(simpleExoPlayerView, 0);

        initTimeAndDateView(v);
        initPauseView(v);

        // Configure the surface callback.
        mVideoSurface.getHolder().addCallback(
                new SurfaceHolder.Callback() {
                    // Forwards surface events to an optional external callback and records whether
                    // a surface currently exists.
                    @Override
                    public void surfaceCreated(SurfaceHolder surfaceHolder) {
                        if (mMediaPlaybackCallback != null) {
                            mMediaPlaybackCallback.surfaceCreated(surfaceHolder);
                        }
                        mState = SURFACE_CREATED;
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                        if (mMediaPlaybackCallback != null) {
                            mMediaPlaybackCallback.surfaceChanged(surfaceHolder, format, width, height);
                        }
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

                        if (mMediaPlaybackCallback != null) {
                            mMediaPlaybackCallback.surfaceDestroyed(surfaceHolder);
                        }
                        mState = SURFACE_NOT_CREATED;
                    }
                });
        return v;
    }

    /**
     * A callback registered after the surface exists still receives surfaceCreated, so callers
     * need not order registration against surface creation. surfaceChanged is not replayed.
     */
    public void setSurfaceHolderCallback(SurfaceHolder.Callback callback) {
        mMediaPlaybackCallback = callback;
        if (mMediaPlaybackCallback != null && mState == SURFACE_CREATED) {
            mMediaPlaybackCallback.surfaceCreated(mVideoSurface.getHolder());
        }
    }

    /**
     * Video size management
     */

    @Override
    protected void onVideoSizeChanged(int width, int height) {
        // After onDestroyView there is no view to measure, and the surface is null too.
        if (getView() == null) {
            return;
        }
        int containerWidth = getView().getWidth();
        int containerHeight = getView().getHeight();
        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();

        if (containerWidth * height > width * containerHeight) {
            lp.height = containerHeight;
            lp.width = width * containerHeight / height;
        } else {
            lp.width = containerWidth;
            lp.height = height * containerWidth / width;
        }
        mVideoSurface.setLayoutParams(lp);
    }

    public SurfaceView getSurfaceView() {
        return mVideoSurface;
    }

    @Override
    public void onDestroyView() {
        // After this, getSurfaceView returns null, and setSurfaceHolderCallback no longer replays
        // surfaceCreated until a new surface appears.
        mVideoSurface = null;
        mState = SURFACE_NOT_CREATED;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The build-config delay postpones leanback's progress spinner, so a short buffering gap
        // shows no spinner.
        getProgressBarManager().setInitialDelay(BuildConfig.BUFFERING_STREAM_PROGRESS_BAR_INITIAL_DELAY);
    }

    /**
     * Keeps past entries and those starting at most 24 hours ahead. With a server time of
     * 1,000,000 s, the cutoff is 1,086,400, so an entry starting at 1,086,401 is skipped. Entries
     * are appended in call order, and callers walk the database list from last to first.
     */
    private void addEpgToPlaylist(EPG epg) {
        if(epg.getStart() <= ServerTimeHelper.getCurrentTimeInSecconds() + TWENTY_FOUR_HOURS) {
            mPlaylist.add(epg);
        }
    }

    /**
     * Drives the centre play/pause indicator. When playback is set to continue, the pause
     * animation is shown; otherwise the play animation is shown.
     */
    private CustomPlaybackRowPresenter.OnPlayChangeListener playChangeListener = new CustomPlaybackRowPresenter.OnPlayChangeListener() {
        @Override
        public void onPlayChange(boolean playWhenReady) {
            if (playWhenReady) {
                playLogo.showPauseAnimation();
            } else {
                playLogo.showPlayAnimation();
            }
        }
    };

    /**
     * Switches to a channel's live programme. It clears mVideo so getVideo returns null until the
     * asynchronous EPG query answers, then hands the rows to initPlayedChannel.
     */
    public void playChannel(ChannelItem c) {
        if(c == null){
            return;
        }

        this.currentChannel = c;
        mVideo = null;

        // Later catch-up and next/previous URLs read this channel id back from ChannelController,
        // so it must be set before any of them are built.
        ChannelController.INSTANCE.setVodToLoadChannelID(c.getId());

        String cid = c.getId();
        DBManager.Companion.getInstance(getContext()).getSortedEpgsDesc(cid,ServerTimeHelper.getCurrentTimeInSecconds(), list -> {
            // The database callback can arrive after the fragment is destroyed. Below CREATED, the
            // result is ignored and nothing touches views or the player.
            if(!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)){
                return Unit.INSTANCE;
            }

            List<EPG> models = DbModelMapperKt.mapEpgDbModel(list);
            initPlayedChannel(models);

            return Unit.INSTANCE;
        });
    }

    /**
     * Rebuilds the playlist from the query result and plays the entry marked current. Entries are
     * walked from the list's end to its start, and a later match overwrites an earlier one. If
     * none is current, mVideo stays null, so initGlue and play return early: the rows refresh but
     * nothing new plays.
     */
    private void initPlayedChannel(List<EPG> epgs) {
        mPlaylist.clear();
        mPlaylist.setCurrentPosition(0);

        for (int i = epgs.size() - 1; i >= 0; i--) {
            EPG liveChannelEpg = epgs.get(i);
            if(liveChannelEpg == null) continue;
            if (liveChannelEpg.isCurrent()) {
                mVideo = liveChannelEpg;
            }

            addEpgToPlaylist(liveChannelEpg);
        }

        // The player must exist before the rows adapter is built, because
        // initializeRelatedVideosRow reads the controls row from mPlayerGlue.
        if (mPlayer == null) {
            initializePlayer();

            mRowsAdapter = initializeRelatedVideosRow();
            setAdapter(mRowsAdapter);
        } else {
            // On later calls the existing card row is reused, and its contents are replaced with
            // the new playlist.
            ArrayObjectAdapter epgRowAdapter = (ArrayObjectAdapter) mEpgRow.getAdapter();
            epgRowAdapter.clear();
            epgRowAdapter.addAll(0, mPlaylist.getPlaylist());
        }

        if(getActivity() != null) {
            ((MainActivity) getActivity()).startShowControlsRunnable();
        }
        initGlue(mVideo);
        // Row 0 of the rows adapter is the controls row, so focus returns to the controls rather
        // than the cards.
        setSelectedPosition(0);
        play(mVideo);
    }

    /**
     * Plays a chosen programme of a channel, live or catch-up. Channel numbers are 1-based, so
     * channel number 5 becomes selected index 4. The channel is made current in ChannelController
     * and saved in settings before its EPG rows load.
     */
    public void playEpgFromChannel(ChannelItem channelItem, long epgStart) {
        if(channelItem == null
                || ChannelController.INSTANCE.getChannelItemByID(channelItem.getId()) == null) return;

        epgStartTime = epgStart;

        this.currentChannel = channelItem;
        mVideo = null;
        int channelIndex = ChannelController.INSTANCE.getChannelItemByID(channelItem.getId()).getChannelNumber() - 1;
        ChannelController.INSTANCE.setCurrentSelectedChannelIndex(channelIndex);
        ChannelItem chan = ChannelController.INSTANCE.getChannelByIndex(channelIndex);

        if(chan == null) return;
        ChannelController.INSTANCE.setChannel(chan);
        SettingsHelper.setSelectedChannel(chan.getId());

        ChannelController.INSTANCE.setVodToLoadChannelID(channelItem.getId());

        String cid = channelItem.getId();

        DBManager.Companion.getInstance(getContext()).getSortedEpgsDesc(cid,ServerTimeHelper.getCurrentTimeInSecconds(), list -> {
            if(!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED))
                return Unit.INSTANCE;

            initGetEpgForChannel(DbModelMapperKt.mapEpgDbModel(list));
            return Unit.INSTANCE;
        });

    }

    /**
     * Like initPlayedChannel, but selects the entry whose start equals epgStartTime and remembers
     * the current entry as a fallback. A current selection plays through the live path; an older
     * one plays its catch-up URL from the stored channel id, start and stop, without
     * play-at-start.
     */
    private void initGetEpgForChannel(List<EPG> liveChannelEpgs) {
        mPlaylist.clear();
        mPlaylist.setCurrentPosition(0);

        EPG currentEpg = null;

        for (int i = liveChannelEpgs.size() - 1; i >= 0; i--) {
            EPG liveChannelEpg = liveChannelEpgs.get(i);
            if(liveChannelEpg == null) continue;
            if (liveChannelEpg.getStart() == epgStartTime) {
                mVideo = liveChannelEpg;
            }

            addEpgToPlaylist(liveChannelEpg);

            if(liveChannelEpg.isCurrent()){
                currentEpg = liveChannelEpg;
            }
        }

        // The requested start was not found among the rows, so playback falls back to whatever is
        // on air now, or to nothing if no row is current.
        if (mVideo == null) {
            mVideo = currentEpg;
        }

        if (mPlayer == null) {
            initializePlayer();

            mRowsAdapter = initializeRelatedVideosRow();
            setAdapter(mRowsAdapter);
        } else {
            ArrayObjectAdapter epgRowAdapter = (ArrayObjectAdapter) mEpgRow.getAdapter();
            epgRowAdapter.clear();
            epgRowAdapter.addAll(0, mPlaylist.getPlaylist());
        }

        if (getActivity() != null) {
            ((MainActivity) getActivity()).startShowControlsRunnable();
        }
        initGlue(mVideo);
        setSelectedPosition(0);
        if (mVideo != null) {
            if (mVideo.isCurrent()){
                play(mVideo);
            } else {
                String epgUrl = ChannelController.INSTANCE.getVODForID(ChannelController.INSTANCE.getVodToLoadChannelID(),
                        mVideo.getStart(), mVideo.getStop());

                play(mVideo, epgUrl, false);
            }
        }

    }


    /**
     * Opens the mini EPG only when it is hidden. It shows the playback row, forces the clock on,
     * sets row alignment, selects the card of the playing programme, and rebinds the cards around
     * it. It then selects the controls row, restarts the clock, requests focus and finally lets
     * leanback show the overlay. The Firebase Performance trace covers the whole call, even when
     * nothing happens.
     */
    public void showControlsOverlay(boolean runAnimation , int currentRowPresenterPercentVisibility) {
        Trace customTrace = FirebasePerformance.startTrace("MiniEPG");

        if (!isControlsOverlayVisible()) {
            if (playbackRowPresenter != null) {
                playbackRowPresenter.showRow(true);
                playbackRowPresenter.onViewAppear(true);
                playbackRowPresenter.updateSeekbarStartEndTime(mVideo);
            }
            toggleClock(3);
            changeItemAlignmentOffsetPercentForPlaybackRow(currentRowPresenterPercentVisibility);
            if (mVideo != null && mPlaylist.getPlaylist() != null) {
                //update position of selected item
                int pos = mPlaylist.findCurrentPosition(mVideo);
                mEpgRowPresenter.setSelectedPosition(pos);

                HorizontalGridView view = mEpgRowPresenter.getGridView();
                if(view != null) {
                    int childCount = view.getChildCount();
                    int firstStart = Math.max(pos - childCount, 0);
                    int itemCount = Math.min(childCount * 2, mPlaylist.getPlaylist().size() - firstStart);

                    mEpgRow.getAdapter().notifyItemRangeChanged(firstStart, itemCount);
                }
            }
            setSelectedPosition(0,false);

            restartTimeAndDateTimer();
            if (controlsKeyListener != null) {
                controlsKeyListener.requestFocus(true);
            }
            super.showControlsOverlay(runAnimation);
        }
        customTrace.stop();
    }

    /**
     * Mode 0 hides the clock, mode 2 shows it only if the always-on option is set, and mode 3
     * shows it unconditionally. Any other value, such as 1, changes nothing.
     */
    public void toggleClock(int toggleClockMode) {
        switch (toggleClockMode) {
            // hide always
            case 0:
                hideClock();
                break;

            // show only if the clock option is active
            case 2: {
                if (ChannelController.INSTANCE.getIsClockAlwaysOn()) {
                    showClock();
                }
                break;
            }
            // show always
            case 3: {
                showClock();
                break;
            }

        }
    }

    private void hideClock() {
        reverseFirstOrStartSecond(timeAndDateInAnimator, timeAndDateOutAnimator, false);
    }

    private void showClock() {
        // The animators run only from a fully transparent state. The categories entry is hidden
        // every time, even when the clock was already showing.
        if (currentTimeAndDateHolder.getAlpha() == ALPHA_INVISIBLE) {
            reverseFirstOrStartSecond(timeAndDateOutAnimator, timeAndDateInAnimator, false);
        }
        setCategoriesEntryVisibility(false);
    }

    /**
     * Shows the overlay at the full-visibility percent defined in MainActivity, then tells the
     * playback row whether it has focus.
     */
    public void changeMiniEpgFocus(boolean hasFocus){
        showControlsOverlay(true, MainActivity.FULL_CONTROLS_PRESENTER_PERCENT);
        if(playbackRowPresenter != null){
            playbackRowPresenter.onViewAppear(hasFocus);
        }
    }

    public void changeMiniEpgFocus(boolean hasFocus, int epgListOffsetPercent){
        showControlsOverlay(true, epgListOffsetPercent);
        if(playbackRowPresenter != null){
            playbackRowPresenter.onViewAppear(hasFocus);
        }
    }

    /**
     * Left empty so that leanback's auto-hide setting is never changed here. Hiding is requested
     * from outside instead, for example playUri asks MainActivity to hide the mini EPG after a
     * delay.
     */
    @Override
    public void setControlsOverlayAutoHideEnabled(boolean enable) {

    }

    /**
     * Acts only while the overlay is visible. With the clock set to always on, the clock and its
     * timer stay and only the categories entry is hidden. Otherwise the clock is hidden and its
     * loop stopped. The playback row stays shown while its presenter reports itself selected.
     */
    @Override
    public void hideControlsOverlay(boolean runAnimation) {
        if (isControlsOverlayVisible()) {
            if (!ChannelController.INSTANCE.getIsClockAlwaysOn()) {
                toggleClock(0);
                releaseTimeAndDateTimer();
            } else {
                setCategoriesEntryVisibility(false);
            }


            if (playbackRowPresenter != null && !playbackRowPresenter.isSelected()) {
                playbackRowPresenter.showRow(false);
            }
            super.hideControlsOverlay(runAnimation);
            setSelectedPosition(0);
        }
    }

    /**
     * Left empty, so input that leanback routes to tickle neither shows the overlay nor restarts a
     * hide timer.
     */
    @Override
    public void tickle() {

    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscription lets onDefaultSettingsChanged receive settings events only between
        // onStart and onStop.
        EventBus.getDefault().register(this);
        restartTimeAndDateTimer();
    }

    /**
     * Re-prepares the programme held in mVideo on the currently selected channel and seeks to the
     * position captured at the last player error. A current programme gets the live URL and an
     * older one its catch-up URL. Without a programme, the controller's current channel is
     * replayed from the start.
     */
    public void restartLastPlayedChannel() {
        // Called from async callbacks; after onStop there is no player to restart.
        if (mPlayer == null) return;
        if (getVideo() != null) {
            long playerPosition = lastLoadedPlayerPosition;
            int channelIndex = ChannelController.INSTANCE.getCurrentSelectedChannelIndex();
            String channelID = ChannelController.INSTANCE.getChannelByIndex(channelIndex).getChannelInfo().getId();
            String currentUrl = mVideo.isCurrent()
                    ? ChannelController.INSTANCE.liveChannelForID(channelID, getVideo().getStart())
                    : ChannelController.INSTANCE.getVODForID(channelID, getVideo().getStart(), getVideo().getStop());

            playUri(currentUrl, false);
            mPlayer.seekTo(playerPosition);
            return;
        }

        //play the last channel from the start
        playChannel(ChannelController.INSTANCE.getCurrentChannel());
    }

    @Override
    public void onStop() {
        super.onStop();
        // The player goes first. Clearing mainHandler then drops pending delayed card plays and
        // queued source events, and the clock loop is stopped before the event bus subscription
        // ends.
        releasePlayer();
        mainHandler.removeCallbacksAndMessages(null);
        releaseTimeAndDateTimer();
        // Pairs with register in onStart.
        EventBus.getDefault().unregister(this);
    }

    /**
     * After onStop released the player, mPlayer is null here, so a return to the foreground
     * rebuilds playback. Before any channel has played, restartPlayer returns at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mPlayer == null) {
            restartPlayer();
        }
    }

    /**
     * Needs both a channel and a programme. It queries the programme's channel id, not
     * currentChannel's, and continues in initRestartPlayer once the fragment is still at least
     * CREATED.
     */
    private void restartPlayer() {
        if(currentChannel == null || mVideo == null) return;

        DBManager.Companion.getInstance(getContext())
                .getSortedEpgsDesc(mVideo.getChan_id(),ServerTimeHelper.getCurrentTimeInSecconds(), list -> {
                    if(!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)){
                        return Unit.INSTANCE;
                    }
                    initRestartPlayer(DbModelMapperKt.mapEpgDbModel(list));
                    return Unit.INSTANCE;
                });
    }

    /**
     * Rebuilds the playlist without the null check the other loaders use. It then picks the entry
     * whose start is at or before the device clock in seconds and whose stop is after it, with the
     * last match winning. For start 1000 and stop 2000, a time of 2000 does not match because stop
     * is exclusive. If nothing matches, mVideo keeps its old value.
     */
    private void initRestartPlayer(List<EPG> epgs) {
        mPlaylist.clear();
        mPlaylist.setCurrentPosition(0);

        for (int i = epgs.size() - 1; i >= 0; i--) {
            EPG epg = epgs.get(i);
            addEpgToPlaylist(epg);
        }

        for (EPG epg : mPlaylist.getPlaylist()) {
            long currentTime = System.currentTimeMillis() / 1000;
            if (epg.getStart() <= currentTime && epg.getStop() > currentTime) {
                mVideo = epg;
            }
        }

        initializePlayer();
        // initializePlayer returns without building anything when the fragment has no activity,
        // and then there is no glue to bind.
        if (mPlayerGlue == null) {
            return;
        }

        ArrayObjectAdapter adapter = initializeRelatedVideosRow();
        setAdapter(adapter);
        initGlue(mVideo);
        setSelectedPosition(0);
        play(mVideo);
        // Playback resumes with the mini EPG closed.
        hideControlsOverlay(true);
    }

    /**
     * Creates the track selector and helper, the player with the custom video renderer, the player
     * listener, the adapter and the glue, in that order. The glue is attached to a custom host on
     * this fragment and set to start playing once a source is prepared. Nothing happens without an
     * activity.
     */
    public void initializePlayer() {
        if (getActivity() == null) {
            return;
        }


        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        mTrackSelector = new DefaultTrackSelector(requireContext(), trackSelectionFactory);
        trackSelectionHelper = new TrackSelectionHelper(mTrackSelector, trackSelectionFactory);
        trackSelectionHelper.setOnTrackSelectedListener(getOnTrackSelectedListener());

        DefaultRenderersFactory renderersFactory = new RenderersFactoryWithAmlogicWorkaround(requireContext().getApplicationContext());
        mPlayer = new ExoPlayer.Builder(requireContext())
                .setRenderersFactory(renderersFactory)
                .setBandwidthMeter(new DefaultBandwidthMeter.Builder(requireContext()).build())
                .setTrackSelector(mTrackSelector).build();

        // Each call creates a fresh listener instance. releasePlayer removes exactly this instance
        // from the player.
        initEventListener();
        mPlayer.addListener(mPlayerListener);
        mPlayerAdapter = new LeanbackPlayerAdapter(getActivity(), mPlayer, UPDATE_DELAY);

        simpleExoPlayerView.setPlayer(mPlayer);
        simpleExoPlayerView.setUseController(false);
        simpleExoPlayerView.setShutterBackgroundColor(Color.TRANSPARENT);

        mPlaylistActionListener = new PlaylistActionListener(mPlaylist);
        mMultilanguageListener = new MultilanguageListener();
        mPlayerGlue = new VideoPlayerGlue(getActivity(), mPlayerAdapter, mPlaylistActionListener, mMultilanguageListener);
        VideoFragmentGlueHostCustom glueHost = new VideoFragmentGlueHostCustom(this);
        mPlayerGlue.setHost(glueHost);
        mPlayerGlue.playWhenPrepared();
    }

    private Player.Listener mPlayerListener;

    private void initEventListener() {
        mPlayerListener = new Player.Listener() {

            // Remembers the channel for which track selections were last applied. onTracksChanged
            // reapplies them only when the helper reports a channel that is not equal to it, so
            // repeated track updates within one channel keep the user's current choice.
            private ChannelItem channel;

            @Override
            public void onTracksChanged(@NonNull Tracks tracks) {
                ChannelItem newChannel = trackSelectionHelper.getChannel();
                if (channel == null || !channel.equals(newChannel)) {
                    channel = newChannel;
                    updateTrackSelections();
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                switch (state) {
                    case Player.STATE_READY:
                        // Only the ready state is handled. For an unlocked channel the activity
                        // switches its main view once video can play; a locked channel leaves the
                        // view unchanged.
                        if (!currentChannel.isLocked()) {
                            ((MainActivity) getActivity()).changeMainView(false);
                        }
                        break;
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // Captured before the listener is told, so a restart triggered by the error can
                // seek back to this position.
                lastLoadedPlayerPosition = mPlayer.getCurrentPosition();

                if(mPlayerErrorListener != null){
                    mPlayerErrorListener.onPlayerError(error);
                }
            }

        };
    }

    /**
     * Does nothing when no player exists. Clearing the selector and helper makes getRendererIndex
     * return -1, onDefaultSettingsChanged return early and updateActionButtonLabel stop until a
     * new player is built.
     */
    public void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.removeListener(mPlayerListener);
            mPlayerListener = null;

            mPlayer.release();
            mPlayer = null;

            mTrackSelector = null;
            trackSelectionHelper = null;
            mPlayerGlue = null;
            mPlayerAdapter = null;
            mPlaylistActionListener = null;
            mMultilanguageListener = null;
        }
    }


    /**
     * Moves the playlist cursor to the given programme, gives the glue its current, next and
     * previous programmes plus the channel, and rebinds all cards. It needs both the glue and a
     * programme.
     */
    private void initGlue(EPG epg) {
        if (mPlayerGlue == null || epg == null) {
            return;
        }

        mPlaylist.setCurrentPosition(mPlaylist.findCurrentPosition(epg));
        mPlayerGlue.setCurrentEpg(epg);
        mPlayerGlue.setCurrentChannel(currentChannel);
        mPlayerGlue.setNextEpg(mPlaylist.getNext());
        mPlayerGlue.setPreviousEpg(mPlaylist.getPrevious());
        mPlayerGlue.notifyDataHasChanged();
        updateMoreVidiosRow();
    }

    /**
     * Before setAdapter has run, or when it holds no rows, there is no card row to rebind.
     * Otherwise every playlist card rebinds.
     */
    private void updateMoreVidiosRow() {
        if (getAdapter() == null || getAdapter().size() == 0)
            return;
            ArrayObjectAdapter adapter = (ArrayObjectAdapter) mEpgRow.getAdapter();
            adapter.notifyItemRangeChanged(0, mPlaylist.getPlaylist().size());
    }

    /**
     * A programme counts as future only when its start is strictly after server time, so a
     * programme starting exactly now still plays.
     */
    private boolean isFutureEpg(EPG epg) {
        Long start = epg.getStart();
        long currentTime = ServerTimeHelper.getCurrentTimeInSecconds();

        if (start > currentTime) {
            LogUtils.LOGD("inFuture so return");
            return true;
        }
        return false;
    }

    /**
     * Live path. It builds the live URL from the programme's channel id and start, then installs a
     * seek provider spanning stop minus start; start 3600 and stop 7200 give a span of 3600.
     * Future programmes and a missing glue stop it before mVideo changes.
     */
    private void play(EPG epg) {
        if (epg == null)
            return;
        Long start = epg.getStart();


        if (isFutureEpg(epg) || mPlayerGlue == null) {
            LogUtils.LOGD("inFuture so return");

            return;
        }
        this.mVideo = epg;

        String currentUrl = ChannelController.INSTANCE.liveChannelForID(epg.getChan_id(),
                start);
        prepareMediaForPlaying(Uri.parse(currentUrl), false);
        long duration = epg.getStop() - start;

        mPlayerGlue.setSeekProvider(new CustomPlaybackSeekDataProvider(getActivity(),
                currentUrl, 1, duration));
        playUri(currentUrl,false);
    }

    /**
     * Plays a given URL for a programme. Unlike the live path, it re-runs initGlue, so the next
     * and previous programmes follow the newly played one.
     */
    private void play(EPG epg, String epgUrl, boolean playAtStart) {
        if (epg == null || isFutureEpg(epg) || mPlayerGlue == null) {
            return;
        }
        this.mVideo = epg;

        initGlue(epg);

        long duration = epg.getStop() - epg.getStart();

        mPlayerGlue.setSeekProvider(new CustomPlaybackSeekDataProvider(getActivity(),
                epgUrl, 1, duration));
        playUri(epgUrl,playAtStart);
    }


    /**
     * Every start of playback asks UpdateDbManager to check EPG data for the whole channel list.
     * The media is then prepared, the helper is given the current channel, and the activity is
     * told to hide the mini EPG after its short delay.
     */
    private void playUri(String currentUrl, boolean playAtStart) {
        UpdateDbManager.INSTANCE.checkForEpgUpdate(getContext(), ChannelController.INSTANCE.getChannelList());
        LogUtils.LOGD("uriString " + currentUrl);

        prepareMediaForPlaying(Uri.parse(currentUrl), playAtStart);

        trackSelectionHelper.setCurrentChannel(currentChannel);
        mPlayerGlue.playWhenPrepared();

        if(getActivity() != null){
            ((MainActivity) getActivity()).hideMiniEpgWithDelay(MainActivity.TIME_SHORT_HIDE_MINI_EPG_FAST_SCROLL);
        }
    }

    /**
     * Builds an HLS source over the authorised data source. Chunkless preparation is off, so
     * ExoPlayer loads media segments to learn track formats before it reports tracks. With
     * playAtStart true, a project-specific playlist parser factory is used instead of the default.
     */
    private void prepareMediaForPlaying(Uri mediaSourceUri, boolean playAtStart) {
        Util.getUserAgent(getActivity(), "VideoPlayerGlue");
        DefaultDataSource.Factory dataSourceFactory = createDataSourceFactory();

        HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(dataSourceFactory);
        hlsFactory.setAllowChunklessPreparation(false);

        if (playAtStart) {
            hlsFactory.setPlaylistParserFactory(new PlayAtStartHlsPlaylistParserFactory());
        }
        MediaSource mediaSource = hlsFactory.createMediaSource(MediaItem.fromUri(mediaSourceUri));

        // Source events arrive on mainHandler, and MediaSourceEventListener turns them into the
        // resolution label.
        mediaSource.addEventListener(mainHandler, mMediaSourceEventListener);

        // Clears every pending task on mainHandler before the new source replaces the old one,
        // including a delayed card click that has not fired yet.
        mainHandler.removeCallbacksAndMessages(null);
        mPlayer.setMediaSource(mediaSource);
        mPlayer.prepare();
    }

    /**
     * Reads the access token on every call, so each newly prepared source carries the token of the
     * current login. DefaultDataSource sends http and https URIs through the OkHttp factory.
     */
    private DefaultDataSource.Factory createDataSourceFactory() {
        OkHttpDataSource.Factory httpDataSourceFactory = new OkHttpDataSource.Factory(client)
                .setUserAgent(Util.getUserAgent(getActivity(), "MediaHub"));
        String token = BEARER + AuthenticationManager.getInstance().getLoginData().getAccessToken();
        Map<String, String> authorization = new ArrayMap<>();
        authorization.put(AUTHORIZATION, token);
        httpDataSourceFactory.setDefaultRequestProperties(authorization);

        return new DefaultDataSource.Factory(requireContext(),  httpDataSourceFactory);
    }

    /**
     * Item alignment set method
     */

    public boolean isInFullPercentVisibility() {
        // True only when the last stored offset equals MainActivity's full-controls percent.
        return currentRowPresenterPercentVisibility == MainActivity.FULL_CONTROLS_PRESENTER_PERCENT;
    }

    /**
     * Changes only the first alignment definition of the playback row's facet.
     * getItemAlignmentFacet installs exactly one, so that definition controls where the row
     * aligns.
     */
    public void changeItemAlignmentOffsetPercentForPlaybackRow(int offset) {
        currentRowPresenterPercentVisibility = offset;

        if (playbackRowPresenter == null) return;
        ItemAlignmentFacet itemAlignmentFacet = (ItemAlignmentFacet) playbackRowPresenter
                .getFacet(ItemAlignmentFacet.class);
        ItemAlignmentFacet.ItemAlignmentDef baseAlignment = itemAlignmentFacet.getAlignmentDefs()[0];
        baseAlignment.setItemAlignmentOffsetPercent(offset);
    }

    /**
     * Initializing related videos rows
     */

    private ArrayObjectAdapter initializeRelatedVideosRow() {
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(presenterSelector);
        mPlaybackControlsRow = mPlayerGlue.getControlsRow();

        initPlaybackRowPresenter(presenterSelector);
        rowsAdapter.add(mPlaybackControlsRow);
        ListRow epgRow = createRelatedVideosListRow(presenterSelector);
        rowsAdapter.add(epgRow);
        mEpgRow = epgRow;
        setOnItemViewClickedListener(new ItemViewClickedListener());

        return rowsAdapter;
    }

    /**
     * Takes the glue's row presenter. Reminder changes are wired only when a controls key listener
     * was set before this runs. It then installs the alignment facet, maps the controls row class
     * to the presenter and hands both to leanback.
     */
    private void initPlaybackRowPresenter(ClassPresenterSelector presenterSelector){
        playbackRowPresenter = (CustomPlaybackRowPresenter) mPlayerGlue.getPlaybackRowPresenter();

        if (playbackRowPresenter != null) {
            if(controlsKeyListener != null) {
                playbackRowPresenter.setOnControlsKeyListener(controlsKeyListener);
                playbackRowPresenter.setOnReminderAddedListener(new CustomPlaybackRowPresenter.OnReminderAddedListener() {
                    @Override
                    public void onReminderAdded(EPG epg) {
                        handleReminderChange(epg, true);
                    }

                    @Override
                    public void onReminderRemoved(EPG epg) {
                        handleReminderChange(epg, false);
                    }

                    private void handleReminderChange(EPG epg, Boolean hasReminder) {
                        // An EPG that is not in the adapter is skipped.
                        int position = epgListCursorAdapter.indexOf(epg);
                        if (position < 0) return;
                        ((EPG) epgListCursorAdapter.get(position)).setHasReminder(hasReminder);

                        epgListCursorAdapter.notifyItemRangeChanged(position, 1);
                    }
                });
            }
        }

        ItemAlignmentFacet itemAlignmentFacet = getItemAlignmentFacet();
        playbackRowPresenter.setFacet(ItemAlignmentFacet.class, itemAlignmentFacet);
        presenterSelector.addClassPresenter(mPlayerGlue.getControlsRow()
                .getClass(), playbackRowPresenter);

        setPlaybackRowPresenter(playbackRowPresenter);
        setPlaybackRow(mPlayerGlue.getControlsRow());
        playbackRowPresenter.setOnPlayChangeListener(playChangeListener);
    }

    private ItemAlignmentFacet getItemAlignmentFacet() {
        ItemAlignmentFacet itemAlignmentFacet = new ItemAlignmentFacet();
        ItemAlignmentFacet.ItemAlignmentDef plbackRowAlignment = new ItemAlignmentFacet.ItemAlignmentDef();

        // Aligns the row at 100 percent of its extent plus the channels offset dimension in
        // pixels. changeItemAlignmentOffsetPercentForPlaybackRow later overwrites the percent.
        plbackRowAlignment.setItemAlignmentOffset(
                getResources().getDimensionPixelSize(R.dimen.playback_channels_offset));
        plbackRowAlignment.setItemAlignmentOffsetPercent(100);
        itemAlignmentFacet.setAlignmentDefs(new ItemAlignmentFacet.ItemAlignmentDef[]{plbackRowAlignment});
        return itemAlignmentFacet;
    }


    private ListRow createRelatedVideosListRow(ClassPresenterSelector presenterSelector) {
        ItemAlignmentFacet itemAlignment = getEpgRowAlignmentFacet();
        mEpgRowPresenter.setFacet(ItemAlignmentFacet.class, itemAlignment);
        mEpgRowPresenter.setShadowEnabled(false);
        mEpgRowPresenter.setHeaderPresenter(new RowHeaderPresenter() {
            @Override
            protected void onSelectLevelChanged(ViewHolder holder) {
                // Header alpha rises linearly from 0.5 when unselected to 1.0 when fully selected.
                // A select level of 0.4 gives 0.7.
                holder.view.findViewById(R.id.row_header)
                        .setAlpha(0.5f + 0.5f * holder.getSelectLevel());
            }
        });

        //This class presenter it will receive all Row's created
        presenterSelector.addClassPresenter(ListRow.class, mEpgRowPresenter);

        HeaderItem header = new HeaderItem(0, getString(R.string.channels_header));
        // A new card presenter is created each time the rows are rebuilt, and
        // clearCardPresenterCallbacks acts on the most recent one.
        cardPresenter = new EpgCardPresenter("mini_epg",requireContext());
        cardPresenter.setCloseListener(() -> {
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).hideControlsOverlay(true);
            }
        });

        // This adapter becomes the card row's adapter, so refreshes through mEpgRow and reminder
        // updates here work on the same list.
        epgListCursorAdapter = new ArrayObjectAdapter(this.cardPresenter);
        epgListCursorAdapter.addAll(0, mPlaylist.getPlaylist());
        return new ListRow(header, epgListCursorAdapter);
    }

    private ItemAlignmentFacet getEpgRowAlignmentFacet() {
        ItemAlignmentFacet itemAlignment = new ItemAlignmentFacet();
        ItemAlignmentFacet.ItemAlignmentDef epg_alignment = new ItemAlignmentFacet.ItemAlignmentDef();
        // Offset by minus the leanback controls bottom padding at 100 percent of the card row's
        // extent.
        epg_alignment.setItemAlignmentOffset(-getResources()
                .getDimensionPixelSize(R.dimen.lb_playback_controls_padding_bottom));
        epg_alignment.setItemAlignmentOffsetPercent(100);
        itemAlignment.setAlignmentDefs(new ItemAlignmentFacet.ItemAlignmentDef[]{epg_alignment});
        return itemAlignment;
    }


    /**
     * Interface methods
     */
    public void onBackPressed() {
        // Back only cancels a seek in progress on the playback row.
        if (playbackRowPresenter != null) {
            playbackRowPresenter.cancelSeek();
        }
    }

    public void togglePlayPause() {
        if (playbackRowPresenter != null) {
            playbackRowPresenter.togglePlayPause();
        }
    }

    public void setOnControlsKeyListener(MainActivity.OnControlsEventListener keyListener) {
        this.controlsKeyListener = keyListener;
    }

    public void setCategoriesEntryVisibility(boolean visibility) {

        if (categoriesEntryContainer == null) return;

        // Hidden uses GONE, so the container releases its layout space.
        int visibilityFlag = visibility ? View.VISIBLE : View.GONE;
        categoriesEntryContainer.setVisibility(visibilityFlag);
    }

    public EPG getVideo() {
        return mVideo;
    }

    /**
     * Opens the helper's chooser for the renderer of the given track type. If no renderer matches,
     * nothing opens. Otherwise the overlay is hidden behind the chooser.
     */
    public void showChannelChooser(int trackType) {
        int rendererIndex = getRendererIndex(trackType);
        if (rendererIndex == NO_TRACKS_INCLUDED) return;

        trackSelectionHelper.showChooserFragment(getActivity(), rendererIndex, trackType);
        isChooserFragmentOn = true;
        hideControlsOverlay(true);
    }

    private OnTrackSelectedListener getOnTrackSelectedListener(){
        // Runs when a track is chosen. It clears the chooser flag, adopts the returned channel as
        // current, persists it and refreshes the three labels.
        return (allLangs, channel) -> {
            isChooserFragmentOn = false;
            currentChannel = channel;
            updateCurrentChannel(allLangs);
            updateActionButtonLabel(getRendererIndex(C.TRACK_TYPE_TEXT),
                    getRendererIndex(C.TRACK_TYPE_AUDIO),
                    getRendererIndex(C.TRACK_TYPE_VIDEO));
        };
    }

    /**
     * Writes the channel to the local database and pushes it to the glue. Only when allLangs is
     * true are settings also saved to the server.
     */
    private void updateCurrentChannel(boolean allLangs) {
        ChannelDbModel updatedModel = DbModelMapperKt.mapChannelModel(currentChannel);
        DBManager.Companion.getInstance(getActivity()).updateChannel(updatedModel);
        mPlayerGlue.setCurrentChannel(currentChannel);
        mPlayerGlue.notifyDataHasChanged();
        if (allLangs) SettingsHelper.saveSettingsOnServer();
    }

    /**
     * Returns the first renderer whose type matches. If renderer 0 is video and renderer 1 audio,
     * TRACK_TYPE_AUDIO gives 1.
     */
    private int getRendererIndex(int trackType) {
        if (mPlayer == null) return NO_TRACKS_INCLUDED;

        for (int rendererIndex = 0; rendererIndex < mPlayer.getRendererCount(); rendererIndex++) {
            if (mPlayer.getRendererType(rendererIndex) == trackType) {
                return rendererIndex;
            }
        }
        return NO_TRACKS_INCLUDED;
    }

    /**
     * When the default settings change, the choices are reapplied to the playing stream and the
     * presenter's shared settingsChanged flag is raised.
     */
    @Subscribe
    public void onDefaultSettingsChanged(DefaultSettingsChangedEvent event) {
        // Before the first channel plays there is no player, and until its tracks are known no
        // track info to apply the choices to.
        if (mTrackSelector == null || mTrackSelector.getCurrentMappedTrackInfo() == null) return;
        updateTrackSelections();
        CustomPlaybackRowPresenter.settingsChanged = true;
    }

    /**
     * Resolves the three renderer indices once and reuses them for applying the selections, the
     * glue's enable array and the button labels, so all three agree.
     */
    public void updateTrackSelections() {
        int textGroup = getRendererIndex(C.TRACK_TYPE_TEXT);
        int audioGroup = getRendererIndex(C.TRACK_TYPE_AUDIO);
        int videoGroup = getRendererIndex(C.TRACK_TYPE_VIDEO);
        trackSelectionHelper.updateTrackSelections(textGroup, audioGroup, videoGroup);
        mPlayerGlue.setTrackConstantEnableArray(
                trackSelectionHelper.getTrackConstantEnableArray(textGroup, audioGroup, videoGroup));


        mPlayerGlue.notifyDataHasChanged();
        updateActionButtonLabel(textGroup, audioGroup, videoGroup);
    }

    private void updateActionButtonLabel(int textGroup, int audioGroup, int videoGroup) {
        // Returns quietly between releasePlayer and the next initializePlayer.
        if (trackSelectionHelper == null)
            return;

        String currentSubtitle = trackSelectionHelper.getCurrentPlayingSubName(textGroup);
        String currentAudio = trackSelectionHelper.getCurrentPlayingAudioName(audioGroup);
        String currentResolution = trackSelectionHelper.getCurrentPlayingResolution(videoGroup);
        SettingsManager manager = new SettingsManager(currentAudio, currentResolution, currentSubtitle);
        playbackRowPresenter.updateActionButtonText(manager);

    }

    public void setPlayerErrorListener(PlayerErrorListener mPlayerErrorListener) {
        this.mPlayerErrorListener = mPlayerErrorListener;
    }

    /**
     * Listeners utilization
     */
    public interface PlayerErrorListener{
        void onPlayerError(Exception e);
    }

    public interface OnTrackSelectedListener{
        void onTrackUpdated(boolean allLangs, ChannelItem channel);
    }

    /**
     * Steps through the shared Playlist on previous and next actions. A programme whose stop is
     * still ahead plays live from its start; otherwise its catch-up URL is used. With a server
     * time of 5000, stop 6000 goes live and stop 4000 goes catch-up. Both directions pass
     * playAtStart true.
     */
    class PlaylistActionListener implements VideoPlayerGlue.OnActionClickedListener {
        private Playlist mPlaylist;

        @Override
        public void onViewHovered(String tag) {

        }

        PlaylistActionListener(Playlist playlist) {
            mPlaylist = playlist;
        }

        @Override
        public void onPrevious() {
            EPG video = mPlaylist.previous();
            if (video != null) {
                Long end = video.getStop();
                String playUrl = end > ServerTimeHelper.getCurrentTimeInSecconds()
                        ? ChannelController.INSTANCE.liveChannelForID(ChannelController.INSTANCE.getVodToLoadChannelID(),
                        video.getStart())
                        : ChannelController.INSTANCE.getVODForID(ChannelController.INSTANCE.getVodToLoadChannelID(), video.getStart(),
                        end);

                play(video, playUrl, true);
            }
        }

        @Override
        public void onNext() {
            // Next asks the activity to show the controls before moving, and it does so even when
            // there is no next entry.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).startShowControlsRunnable();
            }
            // Null at the end of the playlist, so nothing plays.
            EPG video = mPlaylist.next();
            if (video == null)
                return;

            Long end = video.getStop();
            String playUrl = end > ServerTimeHelper.getCurrentTimeInSecconds()
                    ? ChannelController.INSTANCE.liveChannelForID(ChannelController.INSTANCE.getVodToLoadChannelID(),
                    video.getStart())
                    : ChannelController.INSTANCE.getVODForID(ChannelController.INSTANCE.getVodToLoadChannelID(), video.getStart(),
                    end);

            play(video, playUrl, true);
        }
    }


    /**
     * Keeps the one row view holder it creates and lets callers set the selection before that
     * holder exists. The grid has no item animator, so range-change notifications rebind cards
     * without change animations.
     */
    class ListRowPresenter extends androidx.leanback.widget.ListRowPresenter {
        private ViewHolder mRowViewHolder;

        private int mSelectedPositionBeforeCreateViewHolder = -1;

        public ListRowPresenter(int zoomFactor, boolean useFocusDimmer) {
            super(zoomFactor, useFocusDimmer);
        }

        @Override
        protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
            mRowViewHolder = (ViewHolder) super.createRowViewHolder(parent);
            mRowViewHolder.getGridView().setItemAnimator(null);
            // -1 means no selection is waiting. A stored position is applied once and then
            // cleared.
            if (mSelectedPositionBeforeCreateViewHolder > -1) {
                mRowViewHolder.getGridView().setSelectedPosition(mSelectedPositionBeforeCreateViewHolder);
                mSelectedPositionBeforeCreateViewHolder = -1;
            }
            return mRowViewHolder;
        }

        public void setSelectedPosition(int position) {
            if (mRowViewHolder == null) {
                // defer the setPos
                mSelectedPositionBeforeCreateViewHolder = position;
            } else if (mRowViewHolder.getSelectedPosition() != position) {
                mRowViewHolder.getGridView().setSelectedPosition(position);
            }
        }

        public HorizontalGridView getGridView() {
            if (mRowViewHolder == null) {
                return null;
            }
            return mRowViewHolder.getGridView();
        }
    }

    private EpgCardPresenter cardPresenter;

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder,
                                  Object item,
                                  RowPresenter.ViewHolder rowViewHolder,
                                  Row row) {

            // A future programme opens the reminder flow. The delayed play below then returns
            // early in play because the programme is future, so for these cards a click only
            // changes the reminder.
            if (item instanceof EPG) {
                EPG epg = (EPG) item;
                Long end = epg.getStop();
                long currentTime = ServerTimeHelper.getCurrentTimeInSecconds();
                //If EPG is from the future
                if (epg.getStart() > currentTime) {
                    EpgCardView view = (EpgCardView) itemViewHolder.view;
                    ReminderHelper.INSTANCE.handleReminderClick(epg, getActivity(), () -> {
                        epg.setHasReminder(true);
                        view.setReminderViewVisibility(View.VISIBLE);
                        // Only the next programme's card also updates the next-programme panel.
                        if (item != mPlayerGlue.getNextEpg()) return Unit.INSTANCE;
                        mPlayerGlue.getNextEpg().setHasReminder(true);
                        // The next-programme panel is updated only while the glue's current
                        // programme is live.
                        if (mPlayerGlue.getCurrentEpg().isCurrent())
                            playbackRowPresenter.updateNextEpgReminder(mPlayerGlue.getNextEpg());
                        return Unit.INSTANCE;
                    }, () -> {
                        epg.setHasReminder(false);
                        view.setReminderViewVisibility(View.GONE);
                        // Only the next programme's card also updates the next-programme panel.
                        if (item != mPlayerGlue.getNextEpg()) return Unit.INSTANCE;
                        mPlayerGlue.getNextEpg().setHasReminder(false);
                        if (mPlayerGlue.getCurrentEpg().isCurrent())
                            playbackRowPresenter.updateNextEpgReminder(mPlayerGlue.getNextEpg());
                        return Unit.INSTANCE;
                    });
                }

                // Same live-or-catch-up rule as the playlist actions, using the stop time against
                // the server time read at click.
                String playUrl = end > currentTime
                        ? ChannelController.INSTANCE.liveChannelForID(ChannelController.INSTANCE.getVodToLoadChannelID(),
                        epg.getStart())
                        : ChannelController.INSTANCE.getVODForID(ChannelController.INSTANCE.getVodToLoadChannelID(), epg.getStart(),
                        end);

                // Runs on mainHandler, so a later prepareMediaForPlaying or onStop cancels it
                // before it fires.
                mainHandler.postDelayed(() -> {
                    play(epg, playUrl, true);
                }, WAIT_FOR_RIPPLE_ANIMATION_DELAY);

            }
        }
    }


    class MultilanguageListener implements VideoPlayerGlue.OnMultilanguageClickedListener{
        @Override
        public void onActionViewClicked(int trackCode) {
            // The clicked action's code is used directly as an ExoPlayer track type when the
            // renderer is looked up.
            showChannelChooser(trackCode);
        }
    }

    /**
     * Replaces only how video renderers are built. The factory adds a single MediaCodec video
     * renderer and ignores the extension renderer mode, while the other renderer types come from
     * the default factory.
     */
    private static class RenderersFactoryWithAmlogicWorkaround extends DefaultRenderersFactory {
        public RenderersFactoryWithAmlogicWorkaround(Context context) {
            super(context);
        }

        @Override
        protected void buildVideoRenderers(Context context, int extensionRendererMode,
                                           MediaCodecSelector mediaCodecSelector,
                                           boolean enableDecoderFallback, Handler eventHandler,
                                           VideoRendererEventListener eventListener,
                                           long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
            out.add(new MediaCodecVideoRenderer(context, mediaCodecSelector,
                    allowedVideoJoiningTimeMs, enableDecoderFallback, eventHandler, eventListener, 50) {
                @Override
                protected DecoderReuseEvaluation canReuseCodec(MediaCodecInfo codecInfo, Format oldFormat, Format newFormat) {


                    // These Amlogic decoders on API 30 must not be reused across format changes
                    if (Build.VERSION.SDK_INT == 30 && (codecInfo.name.equals("OMX.amlogic.avc.decoder.awesome2") || codecInfo.name.equals("OMX.amlogic.hevc.decoder.awesome2"))) {
                        // For the two decoders named above on API 30, reuse is refused with an
                        // app-override reason, so ExoPlayer opens a new decoder when the format
                        // changes. Every other device and decoder uses the default evaluation.
                        return new DecoderReuseEvaluation(codecInfo.name, oldFormat, newFormat,
                                DecoderReuseEvaluation.REUSE_RESULT_NO, DecoderReuseEvaluation.DISCARD_REASON_APP_OVERRIDE);
                    } else {
                        return super.canReuseCodec(codecInfo, oldFormat, newFormat);
                    }
                }
            });
        }

    }

    /**
     * Updates the resolution label whenever the stream delivers a new format downstream. Formats
     * without both width and height are ignored.
     */
    private final class MediaSourceEventListener implements com.google.android.exoplayer2.source.MediaSourceEventListener {

        @Override
        public void onDownstreamFormatChanged(int trackType, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            Format format = mediaLoadData.trackFormat;
            if(format == null || format.width == Format.NO_VALUE || format.height == Format.NO_VALUE) return;

            // When the helper cannot name the resolution, the label becomes the upper-cased auto
            // string followed by the height. A height of 720 gives that string plus " (720p)".
            String currentResolution = trackSelectionHelper.getCurrentPlayingResolution(format);
            if(DemoUtil.checkIfVideoIsUndetermined(currentResolution) && format.height != Format.NO_VALUE){
                currentResolution = getString(R.string.auto).toUpperCase() + " (" + format.height + "p)";
            }
            // Only the resolution is supplied; the audio and subtitle entries are passed as null.
            SettingsManager manager = new SettingsManager(null, currentResolution, null);

            playbackRowPresenter.updateActionButtonText(manager);
        }
    }
}
