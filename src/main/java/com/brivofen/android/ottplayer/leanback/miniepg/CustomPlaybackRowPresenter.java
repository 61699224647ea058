/*
 * Runs a Leanback playback row as a mini programme guide. It shows the current programme's title,
 * times and channel, a panel for the next programme, three track buttons and a seek bar with a
 * thumbnail strip. On each bind it reads the current, next and previous EPG entries and the
 * channel from the VideoPlayerGlue held by the row, fills the inner ViewHolder and moves playback
 * to a start point. The ViewHolder turns D-pad and media keys into seeks that build up in newPos
 * and are committed through its PlaybackSeekUi client. At a programme's edges it calls the glue's
 * action listener for the next or previous programme. The presenter keeps the last bound holder in
 * latestViewHolder, and its public methods and button listeners all act on that holder.
 */
package com.brivofen.android.ottplayer.leanback.miniepg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.media.PlaybackGlue;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackRowPresenter;
import androidx.leanback.widget.PlaybackSeekDataProvider;
import androidx.leanback.widget.PlaybackSeekUi;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;

import com.google.android.exoplayer2.C;
import com.brivofen.android.ottplayer.MainActivity;
import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.helper.DPadKeyHelper;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper;
import com.brivofen.android.ottplayer.leanback.CustomSeekBar;
import com.brivofen.android.ottplayer.leanback.VideoPlayerGlue;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsManager;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.reminder.ReminderHelper;
import com.brivofen.android.ottplayer.utils.LiveStatusDrawableUtilKt;
import com.brivofen.android.ottplayer.utils.TimeUtil;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class CustomPlaybackRowPresenter extends PlaybackRowPresenter {
    private static final String EMPTY_SPACE = " ";
    /**
     * TEN_SECONDS, THREE_SECONDS and TWENTY_SECONDS are plain second counts used by the thumbnail
     * range checks and offset arithmetic in updateThumbsInSeek. THUMBNAILS_NUMBER_SIZE is the
     * number of strip slots that the clearing loop walks up to.
     */
    private static final int TEN_SECONDS = 10;
    private static final int THREE_SECONDS = 3;
    private static final int THUMBNAILS_NUMBER_SIZE = 5;
    private static final int TWENTY_SECONDS = 20;
    /**
     * Delay in milliseconds between a tap on an enabled track button and the call to the
     * multilanguage listener, so the ripple background can show first.
     */
    public static final int WAIT_FOR_RIPPLE_ANIMATION_DELAY = 100;
    /**
     * Global one-shot flag. When it is set, the next row bind only clears it and does not
     * reposition playback, so the re-bind after a settings change keeps the position.
     */
    public static boolean settingsChanged;
    private MainActivity.OnControlsEventListener controlsKeyListener;
    /**
     * Replaced on every onBindRowViewHolder. cancelSeek, togglePlayPause, onViewAppear, showRow,
     * isSelected and updateSeekbarStartEndTime check it for null. updateActionButtonText,
     * updateNextEpgReminder and the track-button listeners dereference it directly, so they need a
     * bind first.
     */
    private CustomPlaybackRowPresenter.ViewHolder latestViewHolder;
    private Presenter mDescriptionPresenter;
    private OnActionClickedListener mOnActionClickedListener;
    private boolean mProgressColorSet;
    private OnPlayChangeListener onPlayChangeListener;
    private OnReminderAddedListener onReminderAddedListener;
    /**
     * Both handlers are built with the no-argument constructor, so they post to the looper of the
     * thread that creates the presenter. handler delays track-button clicks. playIconHandler holds
     * the pending thumb reset after a seek key is released, and onUnbindRowViewHolder clears it.
     */
    private Handler handler = new Handler();
    private Handler playIconHandler = new Handler();
    private float mDefaultSeekIncrement = 0.01f;
    private int mProgressColor = 0;

    /**
     * Maps a track action type to its icon: audio, subtitles (text), and any other value (video
     * is used for display) falls through to the display icon. Each type has an active and an inactive
     * drawable.
     */
    private int getActionImage(int actionType, boolean enabled) {
        // Audio is tested first, then text, and any other type falls to the display icons. For
        // example, TRACK_TYPE_VIDEO with enabled false fails both tests and returns
        // icon_display_unactive.
        return actionType != C.TRACK_TYPE_AUDIO ? actionType != C.TRACK_TYPE_TEXT ? enabled ? R.drawable.icon_display : R.drawable.icon_display_unactive : enabled ? R.drawable.icon_sub : R.drawable.icon_sub_unactive : enabled ? R.drawable.icon_audio : R.drawable.icon_audio_unactive;
    }

    /**
     * Clears the shared builder and writes millis as m:ss, or as h:mm:ss once an hour is reached.
     * Negative input becomes "0:00". For example, 3,725,000 ms gives 3725 s, 62 min and 1 h, so
     * seconds is 5 and minutes is 2, and the result is "1:02:05". 65,000 ms gives "1:05".
     */
    static void formatTime(long millis, StringBuilder builder) {
        builder.setLength(0);
        if (millis < 0) {
            builder.append("0:00");
            return;
        }
        long totalSeconds = millis / 1000;
        long totalMinutes = totalSeconds / 60;
        long hours = totalMinutes / 60;
        // Seconds and minutes are remainders taken by subtraction, so the same divisions give all
        // three parts without using modulo.
        long seconds = totalSeconds - (60 * totalMinutes);
        long minutes = totalMinutes - (60 * hours);
        if (hours > 0) {
            builder.append(hours);
            builder.append(':');
            // Minutes get a leading zero only when hours are printed. Without hours the minute
            // count is unpadded and can go above 59 only if hours is zero, which cannot happen.
            if (minutes < 10) {
                builder.append('0');
            }
        }
        builder.append(minutes);
        builder.append(':');
        if (seconds < 10) {
            builder.append('0');
        }
        builder.append(seconds);
    }

    /**
     * Returning false means RowPresenter does not dim the row itself; onSelectLevelChanged does it
     * instead. It also means the progress-bar focus listener never calls
     * controlsKeyListener.requestFocus, unless a subclass overrides this.
     */
    @Override
    public boolean isUsingDefaultSelectEffect() {
        return false;
    }

    /**
     * With a null header presenter the row is drawn with no header above it.
     */
    public CustomPlaybackRowPresenter() {
        setHeaderPresenter(null);
    }

    public void setDescriptionPresenter(Presenter presenter) {
        this.mDescriptionPresenter = presenter;
    }

    public void setOnActionClickedListener(OnActionClickedListener onActionClickedListener) {
        this.mOnActionClickedListener = onActionClickedListener;
    }

    public OnActionClickedListener getOnActionClickedListener() {
        return this.mOnActionClickedListener;
    }

    public void setProgressColor(int color) {
        this.mProgressColor = color;
        this.mProgressColorSet = true;
    }

    public int getProgressColor() {
        return this.mProgressColor;
    }

    /**
     * Called when the row is shown again. If focus is still inside the row, it moves to the
     * progress bar, so seek keys work at once.
     */
    @Override
    public void onReappear(RowPresenter.ViewHolder viewHolder) {
        CustomPlaybackRowPresenter.ViewHolder customViewHolder = (CustomPlaybackRowPresenter.ViewHolder) viewHolder;
        if (customViewHolder.view.hasFocus()) {
            customViewHolder.mProgressBar.requestFocus();
        }
    }

    /**
     * Returns the colour resolved from the theme attribute playbackProgressPrimaryColor. If the
     * theme does not define it, the Leanback fallback colour is used.
     */
    private int getDefaultProgressColor(Context context) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.playbackProgressPrimaryColor, typedValue, true)) {
            return context.getResources().getColor(typedValue.resourceId);
        }
        return context.getResources().getColor(R.color.lb_playback_progress_color_no_theme);
    }

    /**
     * Fades the row by its select level only when the select effect is on and the row's item is a
     * PlaybackGlue whose host shows the controls overlay. In every other case the alpha is left as
     * it was.
     */
    @Override
    protected void onSelectLevelChanged(RowPresenter.ViewHolder viewHolder) {
        PlaybackGlue playbackGlue;
        if (getSelectEffectEnabled()) {
            if (viewHolder.getRow() instanceof PlaybackControlsRow) {
                PlaybackControlsRow playbackControlsRow = (PlaybackControlsRow) viewHolder.getRow();
                playbackGlue = playbackControlsRow.getItem() instanceof PlaybackGlue ? (PlaybackGlue) playbackControlsRow.getItem() : null;
            } else {
                playbackGlue = null;
            }
            if (playbackGlue == null || playbackGlue.getHost() == null || !playbackGlue.getHost().isControlsOverlayVisible()) {
                return;
            }
            viewHolder.view.setAlpha(viewHolder.getSelectLevel());
        }
    }

    /**
     * Inflates the mini-EPG layout without attaching it. The ViewHolder's field initialisers then
     * look up every child view from this root.
     */
    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup viewGroup) {
        return new CustomPlaybackRowPresenter.ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_mini_epg_leanback, viewGroup, false), this.mDescriptionPresenter);
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder viewHolder, Object item) {
        // The super call must come first so that getRow returns the bound row for the casts below.
        super.onBindRowViewHolder(viewHolder, item);
        this.latestViewHolder = (CustomPlaybackRowPresenter.ViewHolder) viewHolder;
        PlaybackControlsRow row = (PlaybackControlsRow) this.latestViewHolder.getRow();
        // The item must be a PlaybackControlsRow whose item is a VideoPlayerGlue; any other type
        // makes the cast throw.
        VideoPlayerGlue glue = (VideoPlayerGlue) ((PlaybackControlsRow) item).getItem();
        EPG currentEpg = glue.getCurrentEpg();
        this.latestViewHolder.currentEpg = currentEpg;
        // With no current programme the holder keeps null and the method returns. Texts, buttons
        // and the progress listener keep their earlier state, and playback is not moved.
        if (currentEpg == null) {
            return;
        }
        this.latestViewHolder.isCurrent = currentEpg.isCurrent();
        this.latestViewHolder.setEpgDuration();
        // EPG start and stop are in seconds. Multiplying by 1000 gives the millisecond times that
        // TimeUtil formats.
        long startMillis = currentEpg.getStart() * 1000L;
        String dayOfWeek = TimeUtil.INSTANCE.getDayOfWeek(glue.getContext(), startMillis);
        String date = TimeUtil.INSTANCE.formatDateddMMyy(startMillis);
        String startTime = TimeUtil.INSTANCE.formatDateHHmm(startMillis);
        String endTime = TimeUtil.INSTANCE.formatDateHHmm(currentEpg.getStop() * 1000L);
        this.latestViewHolder.progressStartTime.setText(startTime);
        this.latestViewHolder.fastScrollProgressStartTime.setText(startTime);
        this.latestViewHolder.progressEndTime.setText(endTime);
        this.latestViewHolder.fastScrollProgressEndTime.setText(endTime);
        // The resource string takes two arguments: the day name first, then the dd/MM/yy date.
        String dayAndDate = String.format(glue.getContext().getResources().getString(R.string.day_of_week_and_date), dayOfWeek, date);
        this.latestViewHolder.currentEpgDateTv.setText(dayAndDate);
        this.latestViewHolder.fastScrollEpgDateTv.setText(dayAndDate);
        String genre = String.format(glue.getContext().getString(R.string.current_program_genre), currentEpg.getMajor_category());
        String title = currentEpg.getTitle();
        // Title in bold, followed by the genre
        SpannableString titleWithGenre = new SpannableString(title + EMPTY_SPACE + genre);
        // The span is exclusive at both ends, so the appended genre text is not bolded.
        titleWithGenre.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.latestViewHolder.currentEpgTitleTv.setText(titleWithGenre);
        this.latestViewHolder.fastScrollEpgTitleTv.setText(title);
        this.latestViewHolder.fastScrollEpgSubTitle.setText(currentEpg.getShortSummary());
        this.latestViewHolder.currentEpgInfoTv.setText(currentEpg.getShortSummary());
        // The channel number comes from the ChannelController singleton. The name and logo below
        // come from the glue's current channel.
        int channelNumber = ChannelController.INSTANCE.getChannel().getChannelNumber();
        this.latestViewHolder.currentEpgChannelNumberTv.setText(String.valueOf(channelNumber));
        ChannelItem currentChannel = glue.getCurrentChannel();
        // Action buttons start hidden. updateActionView makes them visible again,
        // but only when the glue supplies a track-enabled array.
        this.latestViewHolder.subtitleAction.setVisibility(View.INVISIBLE);
        this.latestViewHolder.audioAction.setVisibility(View.INVISIBLE);
        this.latestViewHolder.displayAction.setVisibility(View.INVISIBLE);
        updateActionBtns(currentChannel, glue.getTrackConstantEnableArray());
        ThumbnailLoadingHelper.INSTANCE.loadCenterLogo(this.latestViewHolder.currentChannelLogoIv, currentChannel.getImages());
        this.latestViewHolder.currentChannelNameTv.setText(currentChannel.getName());
        // The programme length in milliseconds. For example, start 1000 and stop 4600 give
        // 3,600,000, which onSetDurationLabel shows as " / 1:00:00".
        this.latestViewHolder.currentEpgDuration = (currentEpg.getStop() - currentEpg.getStart()) * 1000L;
        this.latestViewHolder.onSetDurationLabel(this.latestViewHolder.currentEpgDuration);
        this.latestViewHolder.currentEpgEndTime = currentEpg.getStop() * 1000L;
        // The next programme fills the right-hand panel. The previous programme only supplies
        // previousEpgDuration, which startPreviousEpg checks.
        EPG nextEpg = glue.getNextEpg();
        initNextEpgFields(this.latestViewHolder, nextEpg);
        this.latestViewHolder.mActionListener = glue.getActionListener();
        this.latestViewHolder.mMultilanguageListener = glue.getMultilanguageListener();
        EPG previousEpg = glue.getPreviousEpg();
        initPreviousEpg(this.latestViewHolder, previousEpg);
        // Seek state is reset so the new programme does not inherit an offset or a paused flag
        // from the one shown before.
        this.latestViewHolder.isPaused = false;
        this.latestViewHolder.intervalStacking = 0L;
        this.latestViewHolder.newPos = 0L;
        // A seek still open from the old programme is closed before playback is moved.
        if (this.latestViewHolder.mInSeek) {
            this.latestViewHolder.cancelSeek();
        }
        // Exactly one branch runs. A pending settings flag is consumed and playback stays where it
        // is. A live programme jumps near its live edge, but only if more than 30 s behind. Any
        // other programme plays from newPos 0, which needs mSeekClient to be set.
        if (settingsChanged) {
            settingsChanged = false;
        } else if (currentEpg.isCurrent()) {
            this.latestViewHolder.triggerNextEpgOrGoToLive();
        } else {
            this.latestViewHolder.playAtNewPos();
        }
        // Progress, duration and buffer callbacks from the row go to this holder's mListener from
        // now on. onUnbindRowViewHolder detaches it.
        row.setOnPlaybackProgressChangedListener(this.latestViewHolder.mListener);
        // The next panel's hover text depends on isCurrent, which may have just changed, so it is
        // refreshed for the panel's current focus state.
        this.latestViewHolder.setHoveredTextForNextEpgView(this.latestViewHolder.nextEpgHolder.hasFocus());
    }

    /**
     * Track types used as keys: text is subtitles, video is display. A null array leaves
     * every button hidden and keeps the old key and focus listeners.
     */
    private void updateActionBtns(ChannelItem channelItem, SparseBooleanArray trackEnabledArray) {
        if (trackEnabledArray == null) {
            return;
        }
        // SparseBooleanArray.get returns false for a missing key, so a track type absent from the
        // array counts as disabled.
        boolean subtitlesEnabled = trackEnabledArray.get(C.TRACK_TYPE_TEXT);
        boolean audioEnabled = trackEnabledArray.get(C.TRACK_TYPE_AUDIO);
        boolean displayEnabled = trackEnabledArray.get(C.TRACK_TYPE_VIDEO);
        updateActionView(this.latestViewHolder.subtitleActionImage, this.latestViewHolder.subtitleAction, C.TRACK_TYPE_TEXT, subtitlesEnabled);
        updateActionView(this.latestViewHolder.audioActionImage, this.latestViewHolder.audioAction, C.TRACK_TYPE_AUDIO, audioEnabled);
        updateActionView(this.latestViewHolder.displayActionImage, this.latestViewHolder.displayAction, C.TRACK_TYPE_VIDEO, displayEnabled);
        // Key and focus listeners depend only on subtitles and audio. Display is always treated as
        // the rightmost button and gets no redirect.
        updateActionBtnsKeyListener(subtitlesEnabled, audioEnabled);
        updateOnFocusChangeListeners(subtitlesEnabled, audioEnabled);
    }

    /**
     * Only non-empty labels replace the button text. A null or empty value keeps whatever label
     * the button already had.
     */
    public void updateActionButtonText(SettingsManager settingsManager) {
        String currentlyUsedSubs = settingsManager.getCurrentlyUsedSubs();
        String currentlyUsedVideo = settingsManager.getCurrentlyUsedVideo();
        String currentlyUsedAudio = settingsManager.getCurrentlyUsedAudio();
        if (currentlyUsedSubs != null && !currentlyUsedSubs.isEmpty()) {
            this.latestViewHolder.subtitleAction.setText(settingsManager.getCurrentlyUsedSubs());
        }
        if (currentlyUsedVideo != null && !currentlyUsedVideo.isEmpty()) {
            this.latestViewHolder.displayAction.setText(settingsManager.getCurrentlyUsedVideo());
        }
        if (currentlyUsedAudio == null || currentlyUsedAudio.isEmpty()) {
            return;
        }
        this.latestViewHolder.audioAction.setText(settingsManager.getCurrentlyUsedAudio());
    }

    /**
     * Covers all four subtitle/audio combinations. In each, the leftmost usable button blocks left
     * moves and display blocks right moves, so focus stays inside the button row.
     */
    private void updateActionBtnsKeyListener(boolean subtitlesEnabled, boolean audioEnabled) {
        if (subtitlesEnabled && audioEnabled) {
            onAllTrackEnabled();
        } else if (!subtitlesEnabled && !audioEnabled) {
            onAudioAndSubtitlesDisabled();
        } else if (subtitlesEnabled) {
            onAudioDisabled();
        } else {
            onSubtitlesDisabled();
        }
    }

    /**
     * Only display is usable, so it swallows both left and right moves. The other two buttons lose
     * their key listeners.
     */
    private void onAudioAndSubtitlesDisabled() {
        this.latestViewHolder.subtitleActionImage.setOnKeyListener(null);
        this.latestViewHolder.audioActionImage.setOnKeyListener(null);
        this.latestViewHolder.displayActionImage.setOnKeyListener(getHorizontalRestrictKeyListener());
    }

    private void onAudioDisabled() {
        // Subtitles is the first usable button. Left navigation is swallowed, and right jumps
        // over the disabled audio button to the display button.
        this.latestViewHolder.subtitleActionImage.setOnKeyListener((view, keyCode, keyEvent) -> {
            if (DPadKeyHelper.INSTANCE.isLeftNavigationEvent(keyCode)) {
                return true;
            }
            if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                return false;
            }
            // Skip the disabled audio button and jump straight to the display button
            this.latestViewHolder.subtitleActionImage.clearFocus();
            this.latestViewHolder.displayActionImage.requestFocus();
            return true;
        });
        // The audio button needs no listener here, because focus never lands on it from a key
        // press.
        this.latestViewHolder.audioActionImage.setOnKeyListener(null);
        this.latestViewHolder.displayActionImage.setOnKeyListener(getRestrictToRightKeyListener());
    }

    /**
     * Audio becomes the leftmost usable button, so it takes the left restriction that subtitles
     * would have had.
     */
    private void onSubtitlesDisabled() {
        this.latestViewHolder.subtitleActionImage.setOnKeyListener(null);
        this.latestViewHolder.audioActionImage.setOnKeyListener(getRestrictToLeftKeyListener());
        this.latestViewHolder.displayActionImage.setOnKeyListener(getRestrictToRightKeyListener());
    }

    /**
     * With all three enabled, audio sits in the middle and keeps default navigation both ways.
     */
    private void onAllTrackEnabled() {
        this.latestViewHolder.subtitleActionImage.setOnKeyListener(getRestrictToLeftKeyListener());
        this.latestViewHolder.audioActionImage.setOnKeyListener(null);
        this.latestViewHolder.displayActionImage.setOnKeyListener(getRestrictToRightKeyListener());
    }

    /**
     * Consumes DPAD_LEFT and SHIFT_LEFT so that focus cannot move past the leftmost
     * button.
     */
    private View.OnKeyListener getRestrictToLeftKeyListener() {
        return (view, keyCode, keyEvent) -> keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT;
    }

    /**
     * Consumes DPAD_RIGHT so that focus cannot move past the rightmost button.
     */
    private View.OnKeyListener getRestrictToRightKeyListener() {
        return (view, keyCode, keyEvent) -> keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    /**
     * Swallows every left and right navigation key that DPadKeyHelper recognises.
     * onAudioAndSubtitlesDisabled gives it to display when display is the only usable button.
     */
    private View.OnKeyListener getHorizontalRestrictKeyListener() {
        return (view, keyCode, keyEvent) -> DPadKeyHelper.INSTANCE.isLeftNavigationEvent(keyCode) || DPadKeyHelper.INSTANCE.isRightNavigationEvent(keyCode);
    }

    /**
     * On focus, each button sends its hover string to mActionListener and the holder's hover
     * label, and draws its ripple while clearing the other two. On blur it sends an empty string
     * and drops its own background. mActionListener is dereferenced without a check, so the glue
     * must supply it before focus reaches these buttons.
     */
    private void updateOnFocusChangeListeners(final boolean subtitlesEnabled, final boolean audioEnabled) {
        this.latestViewHolder.subtitleActionImage.setOnFocusChangeListener((view, hasFocus) -> {
            String string = hasFocus ? this.latestViewHolder.subtitleActionImage.getContext().getString(R.string.subtitles_action_focused) : "";
            this.latestViewHolder.mActionListener.onViewHovered(string);
            this.latestViewHolder.setHoverText(string);
            if (hasFocus) {
                this.latestViewHolder.subtitleActionImage.setBackground(view.getContext().getDrawable(R.drawable.ripple_effect_circle));
                this.latestViewHolder.audioActionImage.setBackground(null);
                this.latestViewHolder.displayActionImage.setBackground(null);
                // A disabled subtitles button passes focus on: to audio if audio is enabled,
                // otherwise to display. For example, with both disabled, focus goes straight to
                // display.
                if (!subtitlesEnabled) {
                    this.latestViewHolder.subtitleActionImage.clearFocus();
                    if (!audioEnabled) {
                        this.latestViewHolder.displayActionImage.requestFocus();
                    } else {
                        this.latestViewHolder.audioActionImage.requestFocus();
                    }
                }
                return;
            }
            this.latestViewHolder.subtitleActionImage.setBackground(null);
        });
        this.latestViewHolder.audioActionImage.setOnFocusChangeListener((view, hasFocus) -> {
            String string = hasFocus ? this.latestViewHolder.subtitleActionImage.getContext().getString(R.string.audio_action_focused) : "";
            this.latestViewHolder.mActionListener.onViewHovered(string);
            this.latestViewHolder.setHoverText(string);
            if (hasFocus) {
                this.latestViewHolder.audioActionImage.setBackground(view.getContext().getDrawable(R.drawable.ripple_effect_circle));
                this.latestViewHolder.subtitleActionImage.setBackground(null);
                this.latestViewHolder.displayActionImage.setBackground(null);
                // The same hand-off from a disabled audio button: to subtitles if subtitles are
                // enabled, otherwise to display.
                if (!audioEnabled) {
                    this.latestViewHolder.audioActionImage.clearFocus();
                    if (!subtitlesEnabled) {
                        this.latestViewHolder.displayActionImage.requestFocus();
                    } else {
                        this.latestViewHolder.subtitleActionImage.requestFocus();
                    }
                }
                return;
            }
            this.latestViewHolder.audioActionImage.setBackground(null);
        });
        // Display never passes focus on, so it stays reachable even when both other tracks are
        // off.
        this.latestViewHolder.displayActionImage.setOnFocusChangeListener((view, hasFocus) -> {
            String string = hasFocus ? this.latestViewHolder.subtitleActionImage.getContext().getString(R.string.resolution_action_focused) : "";
            this.latestViewHolder.mActionListener.onViewHovered(string);
            this.latestViewHolder.setHoverText(string);
            if (hasFocus) {
                this.latestViewHolder.displayActionImage.setBackground(view.getContext().getDrawable(R.drawable.ripple_effect_circle));
                this.latestViewHolder.subtitleActionImage.setBackground(null);
                this.latestViewHolder.audioActionImage.setBackground(null);
                return;
            }
            this.latestViewHolder.displayActionImage.setBackground(null);
        });
    }

    /**
     * Makes the label and icon visible, then picks the icon and the label background from the
     * enabled flag. Calling it again for the same button replaces the earlier click listener.
     */
    private void updateActionView(ImageView imageView, TextView textView, final int actionType, boolean enabled) {
        Context context = imageView.getContext();
        // The click listener is attached only for enabled tracks, so tapping a
        // disabled button does nothing.
        textView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(ContextCompat.getDrawable(context, getActionImage(actionType, enabled)));
        textView.setBackground(ContextCompat.getDrawable(context, enabled ? R.drawable.mini_epg_actions_background : R.drawable.mini_epg_actions_background_unactive));
        imageView.setOnClickListener(enabled ? (View.OnClickListener) view -> {
            if (this.latestViewHolder.mMultilanguageListener != null) {
                // Let the ripple animation play before handling the click
                this.handler.postDelayed(() -> this.latestViewHolder.mMultilanguageListener.onActionViewClicked(actionType), WAIT_FOR_RIPPLE_ANIMATION_DELAY);
            }
        } : null);
    }

    /**
     * Stores the previous programme's length in milliseconds, or 0 when there is none. For
     * example, start 1000 and stop 2800 give 1,800,000. startPreviousEpg uses 0 to skip the
     * reposition that follows a previous-programme load.
     */
    private void initPreviousEpg(CustomPlaybackRowPresenter.ViewHolder viewHolder, EPG epg) {
        viewHolder.previousEpgDuration = 0L;
        if (epg != null) {
            Long start = epg.getStart();
            viewHolder.previousEpgDuration = epg.getStop() - start;
            viewHolder.previousEpgDuration *= 1000;
        }
    }

    /**
     * Fills the "next" panel. A click sets or removes a reminder while the current programme is
     * live, and otherwise jumps to the next programme. With no next EPG, the texts, the click and
     * the reminder icon are cleared and isNextLiveEpg is set to true.
     */
    private void initNextEpgFields(final CustomPlaybackRowPresenter.ViewHolder viewHolder, final EPG epg) {
        if (epg != null) {
            String str = TimeUtil.INSTANCE.formatDateHHmm(epg.getStart() * 1000) + " - " + TimeUtil.INSTANCE.formatDateHHmm(epg.getStop() * 1000);
            viewHolder.nextEpgDurationTv.setText(str);
            // The reminder icon mirrors the flag carried by the EPG object. The reminder callbacks
            // below update that same object.
            viewHolder.nextEpgReminderImageView.setVisibility(epg.isHasReminder() ? View.VISIBLE : View.GONE);
            viewHolder.nextEpgHolder.setOnClickListener(view -> {
                // isCurrent is read when the click happens, not when the panel is filled. For a
                // programme that is not live, the click moves to the next programme without the
                // go-to-start flag.
                if (!viewHolder.isCurrent) {
                    viewHolder.onNextEpgClicked(false);
                    return;
                }
                // The view's context must be a FragmentActivity for the cast. The first callback
                // runs when a reminder is added, the second when it is removed. Each updates the
                // icon and the EPG flag, then calls the optional listener.
                ReminderHelper.INSTANCE.handleReminderClick(epg, (FragmentActivity) view.getContext(), () -> {
                    viewHolder.nextEpgReminderImageView.setVisibility(View.VISIBLE);
                    epg.setHasReminder(true);
                    OnReminderAddedListener onReminderAddedListener = this.onReminderAddedListener;
                    if (onReminderAddedListener != null) {
                        onReminderAddedListener.onReminderAdded(epg);
                    }
                    return Unit.INSTANCE;
                }, () -> {
                    viewHolder.nextEpgReminderImageView.setVisibility(View.GONE);
                    epg.setHasReminder(false);
                    OnReminderAddedListener onReminderAddedListener = this.onReminderAddedListener;
                    if (onReminderAddedListener != null) {
                        onReminderAddedListener.onReminderRemoved(epg);
                    }
                    return Unit.INSTANCE;
                });
            });
            viewHolder.nextEpgTitleTv.setText(epg.getTitle());
            viewHolder.nextEpgCategoriesTv.setText(epg.getMajor_category());
            // Stored in milliseconds so onNextEpgClicked can compare it directly with
            // System.currentTimeMillis.
            viewHolder.nextEpgStartTime = epg.getStart() * 1000;
            viewHolder.isNextLiveEpg = epg.isCurrent();
            // The live-status badge drawable is built from this EPG and set on the next-panel
            // label.
            Drawable liveStatusDrawable = LiveStatusDrawableUtilKt.getLiveStatusDrawable(epg, viewHolder.nextEpgLabelIv.getContext(), false);
            viewHolder.nextEpgLabelIv.setImageDrawable(liveStatusDrawable);
            return;
        }
        // No next programme: times and titles are emptied and nextEpgStartTime becomes 0. The
        // future-start guard in onNextEpgClicked then never blocks.
        viewHolder.nextEpgDurationTv.setText("");
        viewHolder.nextEpgTitleTv.setText("");
        viewHolder.nextEpgCategoriesTv.setText("");
        viewHolder.nextEpgStartTime = 0L;
        // The click and the reminder icon of an earlier next programme are cleared; the live label
        // is not reset here, so it keeps whatever the last bind set.
        viewHolder.nextEpgHolder.setOnClickListener(null);
        viewHolder.nextEpgReminderImageView.setVisibility(View.GONE);
        viewHolder.isNextLiveEpg = true;
    }

    /**
     * Uses the bound holder, so it needs a prior bind. The panel is laid out again after the
     * icon's visibility changes.
     */
    public void updateNextEpgReminder(EPG epg) {
        this.latestViewHolder.nextEpgReminderImageView.setVisibility(epg.isHasReminder() ? View.VISIBLE : View.GONE);
        this.latestViewHolder.nextEpgHolder.requestLayout();
    }

    /**
     * Detaches the row callbacks and drops any pending thumb reset before the base class unbinds,
     * so no callback reaches a recycled holder.
     */
    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder viewHolder) {
        ((PlaybackControlsRow) ((CustomPlaybackRowPresenter.ViewHolder) viewHolder).getRow()).setOnPlaybackProgressChangedListener(null);
        this.playIconHandler.removeCallbacksAndMessages(null);
        super.onUnbindRowViewHolder(viewHolder);
    }

    /**
     * A null holder is ignored. isPaused is flipped and the thumb redrawn before any listener
     * runs, so every listener sees the new state. The PlayPauseAction is created once and reused.
     * It goes to the item-click listener and the action listener, and the play-change listener
     * receives the new paused flag.
     */
    protected void onProgressBarClicked(CustomPlaybackRowPresenter.ViewHolder viewHolder) {
        if (viewHolder != null) {
            viewHolder.isPaused = !viewHolder.isPaused;
            viewHolder.changeProgressThumb();
            if (viewHolder.mPlayPauseAction == null) {
                viewHolder.mPlayPauseAction = new PlaybackControlsRow.PlayPauseAction(viewHolder.view.getContext());
            }
            if (viewHolder.getOnItemViewClickedListener() != null) {
                viewHolder.getOnItemViewClickedListener().onItemClicked(viewHolder, viewHolder.mPlayPauseAction, viewHolder, viewHolder.getRow());
            }
            if (this.mOnActionClickedListener != null) {
                this.mOnActionClickedListener.onActionClicked(viewHolder.mPlayPauseAction);
            }
            OnPlayChangeListener onPlayChangeListener = this.onPlayChangeListener;
            if (onPlayChangeListener != null) {
                onPlayChangeListener.onPlayChange(viewHolder.isPaused);
            }
        }
    }

    public void cancelSeek() {
        if (this.latestViewHolder != null) {
            this.latestViewHolder.cancelSeek();
        }
    }

    public void togglePlayPause() {
        if (this.latestViewHolder != null) {
            this.latestViewHolder.togglePlayPause();
        }
    }

    /**
     * Focuses the progress bar or the channel info, then switches the layout between the
     * fast-scroll panel and the normal panel using the static fast-scroll flag.
     */
    public void onViewAppear(boolean isProgressBarActive) {
        if (this.latestViewHolder != null) {
            if (isProgressBarActive) {
                this.latestViewHolder.mProgressBar.requestFocus();
            } else {
                this.latestViewHolder.channelInfo.requestFocus();
            }
            this.latestViewHolder.changeMainView(MainActivity.fastScrollEnabled);
        }
    }

    public void setOnPlayChangeListener(OnPlayChangeListener onPlayChangeListener) {
        this.onPlayChangeListener = onPlayChangeListener;
    }

    public void setOnControlsKeyListener(MainActivity.OnControlsEventListener onControlsEventListener) {
        this.controlsKeyListener = onControlsEventListener;
    }

    public void setOnReminderAddedListener(OnReminderAddedListener onReminderAddedListener) {
        this.onReminderAddedListener = onReminderAddedListener;
    }

    public void setDefaultSeekIncrement(float defaultSeekIncrement) {
        this.mDefaultSeekIncrement = defaultSeekIncrement;
    }

    public float getDefaultSeekIncrement() {
        return this.mDefaultSeekIncrement;
    }

    /**
     * Item selection is dispatched only when the row becomes selected, not when it loses
     * selection.
     */
    @Override
    protected void onRowViewSelected(RowPresenter.ViewHolder viewHolder, boolean selected) {
        super.onRowViewSelected(viewHolder, selected);
        if (selected) {
            ((CustomPlaybackRowPresenter.ViewHolder) viewHolder).dispatchItemSelection();
        }
    }

    /**
     * A null EPG or an unbound holder leaves the labels unchanged. Both the main and the
     * fast-scroll start and end labels get the same HH:mm text.
     */
    public void updateSeekbarStartEndTime(EPG epg) {
        if (epg != null) {
            long start = epg.getStart() * 1000;
            String formatDateHHmm = TimeUtil.INSTANCE.formatDateHHmm(start);
            String formatDateHHmm2 = TimeUtil.INSTANCE.formatDateHHmm(epg.getStop() * 1000);
            CustomPlaybackRowPresenter.ViewHolder viewHolder = this.latestViewHolder;
            if (viewHolder != null && viewHolder.progressStartTime != null) {
                this.latestViewHolder.progressStartTime.setText(formatDateHHmm);
                this.latestViewHolder.fastScrollProgressStartTime.setText(formatDateHHmm);
                this.latestViewHolder.progressEndTime.setText(formatDateHHmm2);
                this.latestViewHolder.fastScrollProgressEndTime.setText(formatDateHHmm2);
            }
        }
    }

    public boolean isSelected() {
        CustomPlaybackRowPresenter.ViewHolder viewHolder = this.latestViewHolder;
        return viewHolder == null ? false : viewHolder.isSelected();
    }

    /**
     * INVISIBLE hides the row but keeps its space in the layout.
     */
    public void showRow(boolean visible) {
        CustomPlaybackRowPresenter.ViewHolder viewHolder = this.latestViewHolder;
        if (viewHolder == null) {
            return;
        }
        viewHolder.view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * An inner class, so it reads and writes the presenter's fields, such as listeners, handlers
     * and latestViewHolder. As a PlaybackSeekUi it is given a Client that receives seek positions
     * and seek-finished calls.
     */
    public class ViewHolder extends PlaybackRowPresenter.ViewHolder implements PlaybackSeekUi {
        /**
         * Seek multipliers step 1, then 3, then 6 while a key is held.
         * RESET_SEEK_MULTIPLIER_DURATION is in whole seconds, because the key listener's
         * timestamps are seconds.
         */
        private static final int FAST_SEEK_MULTIPLIER = 3;
        private static final int NORMAL_SEEK_MULTIPLIER = 1;
        public static final int PREVIOUS_THUMB_OFFSET_SECCONDS = 10;
        private static final int RESET_SEEK_MULTIPLIER_DURATION = 2;
        private static final int SIXTY_SECONDS_IN_MILLIS = 60000;
        private static final int SUPER_FAST_SEEK_MULTIPLIER = 6;
        private static final int THIRTY_SECONDS_IN_MILLIS = 30000;
        static final int UPDATE_ITERATIONS_TO_DELAY = 5;
        private final CustomSeekBar fastScrollProgressBar;
        /**
         * Field initialisers run after super(rootView) has set this.view, so findViewById can be
         * called on it here.
         */
        private final ViewGroup fastScrollEpgHolder = this.view.findViewById(R.id.playback_mid_epg_fast_scroll);
        private final TextView fastScrollEpgTitleTv = this.view.findViewById(R.id.fast_scroll_program_title);
        private final TextView fastScrollEpgSubTitle = this.view.findViewById(R.id.fast_scroll_program_sub_title);
        private final TextView fastScrollEpgDateTv = this.view.findViewById(R.id.fast_scroll_program_date);
        private final TextView fastScrollCurrentTimeTv = this.view.findViewById(R.id.fast_scroll_current_epg_time);
        private final TextView fastScrollTotalTime = this.view.findViewById(R.id.fast_scroll_end_epg_time);
        private final TextView fastScrollProgressStartTime = this.view.findViewById(R.id.fast_scroll_progress_start_time);
        private final TextView fastScrollProgressEndTime = this.view.findViewById(R.id.fast_scroll_progress_end_time);
        private final ImageView fastScrollSeekbarActionIv = this.view.findViewById(R.id.fast_scroll_rewind_speed_iv);
        private final ImageView seekbarActionIv = this.view.findViewById(R.id.rewind_speed_iv);
        private final ImageView nextEpgLabelIv = this.view.findViewById(R.id.next_epg_label);
        final TextView nextEpgTitleTv = this.view.findViewById(R.id.mini_epg_next_program_title);
        final TextView nextEpgCategoriesTv = this.view.findViewById(R.id.mini_epg_next_program_category);
        final TextView currentEpgInfoTv = this.view.findViewById(R.id.mini_epg_current_epg_info);
        final View nextEpgReminderImageView = this.view.findViewById(com.brivofen.android.ottplayer.msatpro.R.id.reminderImageView);
        final TextView nextEpgDurationTv = this.view.findViewById(R.id.mini_epg_next_program_duration);
        final TextView currentEpgTitleTv = this.view.findViewById(R.id.mini_epg_current_program_title);
        final ImageView displayActionImage = this.view.findViewById(R.id.mini_epg_display_action_image);
        final ImageView subtitleActionImage = this.view.findViewById(R.id.mini_epg_subtitle_action_image);
        final ImageView audioActionImage = this.view.findViewById(R.id.mini_epg_audio_action_image);
        final TextView displayAction = this.view.findViewById(R.id.mini_epg_display_action);
        final TextView subtitleAction = this.view.findViewById(R.id.mini_epg_subtitle_action);
        final TextView audioAction = this.view.findViewById(R.id.mini_epg_audio_action);
        final TextView currentEpgChannelNumberTv = this.view.findViewById(R.id.mini_epg_channel_number);
        final TextView currentChannelNameTv = this.view.findViewById(R.id.mini_epg_channel_name);
        final ImageView currentChannelLogoIv = this.view.findViewById(R.id.mini_epg_channel_logo);
        final TextView currentEpgDateTv = this.view.findViewById(R.id.mini_epg_current_program_date);
        final TextView mCurrentTimeTv = this.view.findViewById(R.id.mini_epg_current_epg_time);
        final TextView mTotalTime = this.view.findViewById(R.id.mini_epg_end_epg_time);
        private View backgroundMiniEpg = this.view.findViewById(R.id.mini_epg_background);
        /**
         * Length of the previous programme in milliseconds; 0 means there is none.
         */
        private long previousEpgDuration;
        /**
         * True from a successful startSeek until playAtNewPos or cancelSeek. While true, playback
         * progress no longer moves the bar.
         */
        boolean mInSeek;
        long mSecondaryProgressInMs;
        long nextEpgStartTime;
        final ViewGroup nextEpgHolder = this.view.findViewById(R.id.playback_next_epg);
        final ViewGroup currentEpgHolder = this.view.findViewById(R.id.playback_mid_epg);
        final ViewGroup progressBarHolder = this.view.findViewById(R.id.playback_progress_holder);
        final CustomSeekBar mProgressBar = this.view.findViewById(R.id.playback_progress);
        final TextView progressStartTime = this.view.findViewById(R.id.mini_epg_progress_start_time);
        final TextView progressEndTime = this.view.findViewById(R.id.mini_epg_progress_end_time);
        private final TextView hoverTextTextView = this.view.findViewById(R.id.mini_epg_hover_action_text);
        private final View hoverTextViewIcon = this.view.findViewById(R.id.mini_epg_okay_action_icon);
        final ViewGroup channelInfo = this.view.findViewById(R.id.playback_channel_info);
        /**
         * Key code of the last event that passed the up-key check, used to spot a repeated key and
         * to reset the multiplier when the key changes.
         */
        private int previousKeyCode;
        CustomThumbsBar mThumbsBar = this.view.findViewById(R.id.thumbs_row);
        boolean isPaused = false;
        private boolean downRepeatedMoreThenOnce;
        /**
         * onPreviousPushed is set while a previous programme loads and is cleared by the duration
         * callback. onNextPushed blocks forward seeks and repeated onNext calls until a positive
         * duration arrives.
         */
        private boolean onPreviousPushed;
        private boolean onNextPushed;
        /**
         * The duration last reported by the row, used as the available end. For a live programme
         * it is how far the stream reaches. updateProgressInSeek replaces -1 with the full
         * programme length.
         */
        private long currentDownloadedTimeEpg;
        /**
         * Long.MIN_VALUE marks that no position or duration has been reported yet.
         */
        long mCurrentTimeInMs = Long.MIN_VALUE;
        long mTotalTimeInMs = Long.MIN_VALUE;
        private long currentEpgDuration;
        EPG currentEpg;
        long currentEpgEndTime;
        boolean isCurrent;
        boolean isNextLiveEpg;
        VideoPlayerGlue.OnActionClickedListener mActionListener;
        VideoPlayerGlue.OnMultilanguageClickedListener mMultilanguageListener;
        PlaybackControlsRow.PlayPauseAction mPlayPauseAction;
        boolean fromStart = false;
        /**
         * Set by onNextEpgClicked(true). The next position callback then resets playback to the
         * start of the new programme once.
         */
        private boolean isGoToStartAfterOnNextNeeded;
        PlaybackSeekUi.Client mSeekClient;
        final StringBuilder mTempBuilder = new StringBuilder();
        /**
         * Seek positions from the data provider, and how many of them fall within the total time.
         * Both are cleared by hideThumbsAndReset.
         */
        long[] mPositions;
        int mPositionsLength;
        PlaybackSeekDataProvider mSeekDataProvider;
        Object mSelectedItem;
        Presenter.ViewHolder mSelectedViewHolder;
        /**
         * The index centred in the thumbnail strip; -1 means no strip is loaded, so the next
         * update loads the full range.
         */
        int mThumbHeroIndex = -1;
        /**
         * Seek offset in milliseconds built up over repeated key steps. newPos is always
         * mCurrentTimeInMs plus this value, and committing or cancelling sets it back to 0.
         */
        long intervalStacking = 0L;
        private int seekMultiplier = NORMAL_SEEK_MULTIPLIER;
        private long lastSeekTimeStamp;
        private final long TEN_SECONDS_IN_MILLIS = TimeUnit.SECONDS.toMillis(10);
        /**
         * Receives the row's playback callbacks once onBindRowViewHolder has attached it.
         */
        final PlaybackControlsRow.OnPlaybackProgressCallback mListener = new PlaybackControlsRow.OnPlaybackProgressCallback() {
            @Override
            public void onCurrentPositionChanged(PlaybackControlsRow playbackControlsRow, long currentPosition) {
                ViewHolder.this.setCurrentPosition(currentPosition);
            }

            @Override
            public void onDurationChanged(PlaybackControlsRow playbackControlsRow, long duration) {
                // Every duration becomes the available end. Only for a programme that is not live
                // does it also replace the EPG-based length.
                ViewHolder.this.currentDownloadedTimeEpg = duration;
                if (!ViewHolder.this.isCurrent) {
                    ViewHolder.this.currentEpgDuration = duration;
                }
                ViewHolder.this.setTotalTime(duration);
                // A positive duration means the new content has loaded, which lets forward seeks
                // and onNext run again.
                if (duration > 0 && ViewHolder.this.onNextPushed) {
                    ViewHolder.this.onNextPushed = false;
                }
                if (duration > 0) {
                    if (ViewHolder.this.onPreviousPushed) {
                        // The previous programme is loaded: start it either from the beginning or near its end
                        ViewHolder.this.onPreviousPushed = false;
                        ViewHolder.this.mCurrentTimeInMs = ViewHolder.this.fromStart ? 0L : duration;
                        ViewHolder.this.newPos = ViewHolder.this.mCurrentTimeInMs;
                        // Near-end case: onBackward(true) takes one 10 s step back from newPos.
                        // For example, duration 1,800,000 gives newPos 1,790,000. After
                        // playAtNewPos clears isPaused, onProgressBarClicked flips it to paused
                        // there.
                        if (!ViewHolder.this.fromStart) {
                            ViewHolder.this.onBackward(true);
                        }
                        ViewHolder.this.playAtNewPos();
                        if (!ViewHolder.this.fromStart) {
                            CustomPlaybackRowPresenter.this.onProgressBarClicked(CustomPlaybackRowPresenter.this.latestViewHolder);
                        }
                    }
                }
            }

            @Override
            public void onBufferedPositionChanged(PlaybackControlsRow playbackControlsRow, long bufferedPosition) {
                ViewHolder.this.setBufferedPosition(bufferedPosition);
            }
        };
        /**
         * Target position in milliseconds within the current programme; playAtNewPos sends it to
         * the seek client.
         */
        long newPos;

        /**
         * Empty here. onBindRowViewHolder calls it once per bind that has a current programme.
         */
        protected void setEpgDuration() {
        }

        public ViewHolder(View rootView, Presenter presenter) {
            super(rootView);
            this.fastScrollProgressBar = rootView.findViewById(R.id.playback_progress_fast_scroll);
            this.nextEpgHolder.setFocusable(true);
            // The next panel handles only play/pause, previous and next keys through
            // handleScanCode. Every other key returns false, so normal focus movement happens.
            this.nextEpgHolder.setOnKeyListener((view, keyCode, keyEvent) -> handleScanCode(keyEvent));
            this.nextEpgHolder.setOnFocusChangeListener((view, hasFocus) -> {
                setHoveredTextForNextEpgView(hasFocus);
                changeNextEpgHolderViewsColorsOnFocusChange(hasFocus);
            });
            this.currentEpgHolder.setFocusable(true);
            this.currentEpgHolder.setOnFocusChangeListener((view, hasFocus) -> {
                this.currentEpgTitleTv.setSelected(hasFocus);
                setHoveredTextForCurrentEpgView(hasFocus);
            });
            this.currentEpgHolder.setOnClickListener(view -> onCurrentEpgClicked());
            // Left is always consumed here, so focus cannot leave the current-EPG panel to
            // the left.
            this.currentEpgHolder.setOnKeyListener((view, keyCode, keyEvent) -> {
                boolean handleScanCode = handleScanCode(keyEvent);
                boolean consumed = true;
                if (!handleScanCode) {
                    if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
                        consumed = false;
                    }
                }
                return consumed;
            });
            // A click on the bar toggles play/pause through the presenter, with the same listener
            // calls as the play/pause media keys.
            this.mProgressBar.setOnClickListener(view -> CustomPlaybackRowPresenter.this.onProgressBarClicked(this));
            this.mProgressBar.setOnKeyListener((view, keyCode, keyEvent) -> {
                if (handleScanCode(keyEvent)) {
                    return true;
                }
                int repeatCount = keyEvent.getRepeatCount();
                // Timestamps are in whole seconds. A stored value of 0 always looks stale, so the
                // next event resets the multiplier.
                long currentTimeSeconds = System.currentTimeMillis() / 1000;
                // A multiplier left over from a seek more than 2 s ago drops back to ×1.
                if (currentTimeSeconds - this.lastSeekTimeStamp > RESET_SEEK_MULTIPLIER_DURATION) {
                    this.lastSeekTimeStamp = 0L;
                    this.seekMultiplier = NORMAL_SEEK_MULTIPLIER;
                }
                // Switching between keys, for example from left to right, also resets the
                // multiplier, so a reversal starts slowly.
                if (this.previousKeyCode != keyCode) {
                    this.lastSeekTimeStamp = 0L;
                    this.seekMultiplier = NORMAL_SEEK_MULTIPLIER;
                }
                // Only the release of a repeated up key opens the categories, and only
                // when a controls listener is set.
                if (this.previousKeyCode == keyCode && DPadKeyHelper.INSTANCE.isUpNavigationEvent(keyCode) && keyEvent.getAction() == KeyEvent.ACTION_UP && CustomPlaybackRowPresenter.this.controlsKeyListener != null) {
                    CustomPlaybackRowPresenter.this.controlsKeyListener.openCategories();
                    return true;
                }
                // Recorded only after the up-key check, so that check compares against the
                // previous event.
                this.previousKeyCode = keyCode;
                // Back and Escape are swallowed during a seek and passed on otherwise.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    if (this.mInSeek) {
                        return true;
                    }
                    return false;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_MINUS) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        // repeatCount 1 is the first auto-repeat of a held key. If the last held
                        // seek ended within 2 s, the multiplier steps ×1 to ×3, or from ×3 or ×6
                        // to ×6. For example, hold, release and hold again quickly gives ×3, and a
                        // third quick hold gives ×6.
                        if (repeatCount == 1) {
                            // Holding the key speeds up seeking if the previous seek was recent
                            if (currentTimeSeconds - this.lastSeekTimeStamp <= RESET_SEEK_MULTIPLIER_DURATION) {
                                this.seekMultiplier = this.seekMultiplier == NORMAL_SEEK_MULTIPLIER ? FAST_SEEK_MULTIPLIER : SUPER_FAST_SEEK_MULTIPLIER;
                            }
                            hideThumbsWithAnimation();
                        }
                        if (repeatCount > 1) {
                            this.lastSeekTimeStamp = currentTimeSeconds;
                        }
                        // The first press is always a single ×1 step. Auto-repeats use the current
                        // multiplier.
                        this.downRepeatedMoreThenOnce = repeatCount > 0;
                        onBackward(repeatCount == 0);
                    }
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (!this.downRepeatedMoreThenOnce) {
                            this.lastSeekTimeStamp = 0L;
                            this.seekMultiplier = NORMAL_SEEK_MULTIPLIER;
                        }
                        // On release the thumbnail strip is drawn for the new position, or the
                        // seek is committed at once in fast scroll. The play icon returns after
                        // 500 ms. Earlier pending resets are removed, so only the last release
                        // counts.
                        drawThumb(false);
                        CustomPlaybackRowPresenter.this.playIconHandler.removeCallbacksAndMessages(null);
                        CustomPlaybackRowPresenter.this.playIconHandler.postDelayed(this::changeProgressThumbOnActionUp, 500L);
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_PLUS || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // On a live programme, forward keys are swallowed while mCurrentTimeInMs + 30
                    // s reaches the available (downloaded) end.
                    if (this.isCurrent && this.mCurrentTimeInMs + THIRTY_SECONDS_IN_MILLIS >= this.currentDownloadedTimeEpg) {
                        return true;
                    }
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        if (repeatCount == 1) {
                            if (currentTimeSeconds - this.lastSeekTimeStamp <= RESET_SEEK_MULTIPLIER_DURATION) {
                                this.seekMultiplier = this.seekMultiplier == NORMAL_SEEK_MULTIPLIER ? FAST_SEEK_MULTIPLIER : SUPER_FAST_SEEK_MULTIPLIER;
                            }
                            hideThumbsWithAnimation();
                        }
                        if (repeatCount > 1) {
                            this.lastSeekTimeStamp = currentTimeSeconds;
                        }
                        this.downRepeatedMoreThenOnce = repeatCount > 0;
                        onForward(repeatCount == 0);
                    }
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (!this.downRepeatedMoreThenOnce) {
                            this.lastSeekTimeStamp = 0L;
                            this.seekMultiplier = NORMAL_SEEK_MULTIPLIER;
                        }
                        // Same release handling as the backward keys, with the thumbnail lookup
                        // starting from the front of the position list.
                        drawThumb(true);
                        CustomPlaybackRowPresenter.this.playIconHandler.removeCallbacksAndMessages(null);
                        CustomPlaybackRowPresenter.this.playIconHandler.postDelayed(this::changeProgressThumbOnActionUp, 500L);
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (!this.mInSeek) {
                        return false;
                    }
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        playAtNewPos();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                    return this.mProgressBar.hasFocus();
                } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                    return MainActivity.fastScrollEnabled;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        return this.mProgressBar.hasFocus();
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        return MainActivity.fastScrollEnabled;
                    default:
                        return false;
                }
            });
            // Both bars use the whole int range, so progress is always a fraction times
            // Integer.MAX_VALUE.
            this.mProgressBar.setMax(Integer.MAX_VALUE);
            this.fastScrollProgressBar.setMax(Integer.MAX_VALUE);
            // On focus change the bar updates the hover text and switches its holder's border
            // background.
            this.mProgressBar.setOnFocusChangeListener((view, hasFocus) -> {
                if (CustomPlaybackRowPresenter.this.controlsKeyListener != null && CustomPlaybackRowPresenter.this.isUsingDefaultSelectEffect()) {
                    CustomPlaybackRowPresenter.this.controlsKeyListener.requestFocus(hasFocus);
                }
                setHoverTextProgressBar(hasFocus);
                this.progressBarHolder.setBackground(hasFocus ? ContextCompat.getDrawable(view.getContext(), R.drawable.background_selected_with_border) : ContextCompat.getDrawable(view.getContext(), R.drawable.background_not_selected_with_border));
            });
        }

        /**
         * Paused shows the play icon and playing shows the pause icon, on both bars and the action
         * image. The hover text is refreshed to match.
         */
        void changeProgressThumb() {
            int thumbRes = this.isPaused ? R.drawable.ic_play_control : R.drawable.pause;
            int actionRes = this.isPaused ? R.drawable.ic_play_active : R.drawable.ic_pause_active;
            this.mProgressBar.setThumb(this.mProgressBar.getContext().getDrawable(thumbRes));
            this.fastScrollProgressBar.setThumb(this.mProgressBar.getContext().getDrawable(thumbRes));
            this.seekbarActionIv.setImageDrawable(this.mProgressBar.getContext().getDrawable(actionRes));
            setHoverTextProgressBar(this.mProgressBar.isFocused());
        }

        /**
         * Runs 500 ms after a seek key is released. It always shows the play thumb. The main
         * action icon changes only outside fast scroll, while the fast-scroll icon goes back to
         * the rewind drawable.
         */
        void changeProgressThumbOnActionUp() {
            this.mProgressBar.setThumb(this.mProgressBar.getContext().getDrawable(R.drawable.ic_play_control));
            this.fastScrollProgressBar.setThumb(this.mProgressBar.getContext().getDrawable(R.drawable.ic_play_control));
            if (!MainActivity.fastScrollEnabled) {
                this.seekbarActionIv.setImageDrawable(this.mProgressBar.getContext().getDrawable(R.drawable.ic_play_active));
            }
            this.fastScrollSeekbarActionIv.setImageDrawable(this.mProgressBar.getContext().getDrawable(R.drawable.rewind_drawable));
            String str = "";
            if (this.mProgressBar.isFocused()) {
                str = this.nextEpgHolder.getContext().getString(R.string.progress_bar_play);
            }
            if (CustomPlaybackRowPresenter.this.latestViewHolder != null && CustomPlaybackRowPresenter.this.latestViewHolder.mActionListener != null) {
                CustomPlaybackRowPresenter.this.latestViewHolder.mActionListener.onViewHovered(str);
                setHoverText(str);
            }
        }

        /**
         * In fast scroll every release commits the seek. Otherwise, with a seek open, it looks up
         * newPos in seconds among the positions to pick the centre index. If there is no match,
         * forward starts from 0 and backward from the list length.
         */
        void drawThumb(boolean forward) {
            if (MainActivity.fastScrollEnabled) {
                playAtNewPos();
                return;
            }
            if (!this.mInSeek) {
                return;
            }
            int positionIndex = this.mPositionsLength;
            if (positionIndex > 0) {
                int heroIndex = 0;
                if (forward) {
                    positionIndex = 0;
                }
                int newPosSeconds = (int) (this.newPos / 1000);
                for (int index = 0; index < this.mPositionsLength; index++) {
                    if (this.mPositions[index] == newPosSeconds) {
                        positionIndex = index;
                        break;
                    }
                }
                if (forward) {
                    heroIndex = positionIndex >= this.mPositionsLength - 1 ? this.mPositionsLength - 1 : positionIndex;
                } else if (positionIndex > 0) {
                    heroIndex = positionIndex;
                }
                // Indexes are used as seconds past the programme start. If the centre plus 10 s
                // has not happened yet by server time, no thumbnails are shown.
                if (this.currentEpg.getStart() + (heroIndex + 10) >= ServerTimeHelper.getCurrentTimeInSecconds()) {
                    return;
                }
                updateThumbsInSeek(heroIndex, forward);
                showThumbsWithAnimation();
            }
        }

        /**
         * True when the moment index plus offset seconds after the programme start has not yet
         * been reached by server time. For example, start 1000, index 50, offset 10 and now 1055
         * give 1060 >= 1055, so true.
         */
        private boolean shouldStopForwardingAfter(int index, int offsetSeconds) {
            return this.currentEpg.getStart() + (index + offsetSeconds) >= ServerTimeHelper.getCurrentTimeInSecconds();
        }

        /**
         * Keeps five strip slots with the centre in slot 2, covering indexes centre-2 to centre+2
         * clipped to the list. The first call loads the whole range. Later calls take the
         * direction from the previous centre, move overlapping bitmaps to their new slots and load
         * only new indexes. The range is trimmed near the live edge.
         */
        void updateThumbsInSeek(int heroIndex, boolean forward) {
            if (this.mThumbHeroIndex == heroIndex) {
                return;
            }
            int heroPlusTwo = heroIndex + 2;
            int lastIndex = Math.min(heroPlusTwo, this.mPositionsLength - 1);
            int firstIndex = Math.max(heroIndex - 2, 0);
            int previousHeroIndex = this.mThumbHeroIndex;
            int loadIndex;
            int rangeEnd;
            if (previousHeroIndex < 0) {
                rangeEnd = lastIndex;
                loadIndex = firstIndex;
            } else {
                // With a previous centre, the direction is recomputed from the two centres and the
                // caller's flag is ignored.
                forward = heroIndex > previousHeroIndex;
                int previousFirstIndex = Math.max(previousHeroIndex - 2, 0);
                // The previous range's last index, trimmed by the same live-edge checks, so only
                // bitmaps that were actually requested are reused.
                int previousLastIndex = shouldStopForwardingAfter(this.mThumbHeroIndex, TEN_SECONDS) ? this.mThumbHeroIndex
                        : shouldStopForwardingAfter(this.mThumbHeroIndex, TWENTY_SECONDS) ? this.mThumbHeroIndex + 1
                        : Math.min(this.mThumbHeroIndex + 2, this.mPositionsLength - 1);
                if (forward) {
                    // When the centre is within 30 s of now, the forward range ends earlier:
                    // centre-1 inside 10 s, centre inside 20 s, otherwise centre+1.
                    if (shouldStopForwardingAfter(heroIndex, 30)) {
                        if (shouldStopForwardingAfter(heroIndex, TEN_SECONDS)) {
                            lastIndex = heroIndex - 1;
                        } else if (shouldStopForwardingAfter(heroIndex, TWENTY_SECONDS)) {
                            lastIndex = heroIndex;
                        } else {
                            lastIndex = heroIndex + 1;
                        }
                    }
                    // The first index that is not already loaded. Example: previous centre 10 and
                    // new centre 12 give firstIndex 10 and previous last 12, so indexes 10 to 12
                    // move from slots 2-4 to 0-2 and only 13 and 14 are requested.
                    loadIndex = Math.max(previousLastIndex + 1, firstIndex);
                    // Reuse already loaded bitmaps by shifting them to their new slots
                    for (int index = firstIndex; index <= loadIndex - 1; index++) {
                        Bitmap thumbBitmap = this.mThumbsBar.getThumbBitmap(index - this.mThumbHeroIndex + 2);
                        this.mThumbsBar.setThumbBitmap(index - heroIndex + 2, thumbBitmap);
                    }
                    rangeEnd = lastIndex;
                } else {
                    if (shouldStopForwardingAfter(heroIndex, 30)) {
                        if (shouldStopForwardingAfter(heroIndex, TEN_SECONDS)) {
                            lastIndex = heroIndex;
                        } else if (shouldStopForwardingAfter(heroIndex, TWENTY_SECONDS)) {
                            lastIndex = heroIndex + 1;
                        }
                    } else {
                        lastIndex = Math.min(heroPlusTwo, this.mPositionsLength - 1);
                    }
                    // Moving backward, the overlapping indexes from lastIndex down past the
                    // previous first index are reused. Anything below that is loaded.
                    int reuseLimit = Math.min(previousFirstIndex - 1, lastIndex);
                    for (int index = lastIndex; index >= reuseLimit + 1; index--) {
                        Bitmap thumbBitmap = this.mThumbsBar.getThumbBitmap(index - this.mThumbHeroIndex + 2);
                        this.mThumbsBar.setThumbBitmap(index - heroIndex + 2, thumbBitmap);
                    }
                    rangeEnd = lastIndex;
                    // After the swap, the load loop below runs from reuseLimit down to firstIndex,
                    // and rangeEnd keeps the true end for slot clearing.
                    lastIndex = reuseLimit;
                    loadIndex = firstIndex;
                }
            }
            this.mThumbHeroIndex = heroIndex;
            Long start = this.currentEpg.getStart();
            if (forward) {
                int thumbCount = 0;
                long offset = 0L;
                // Each request is spaced 10 s apart. Example first load with centre 10 and indexes
                // 8 to 12: offsets are 8-20+2+10=0, 9-10+1+10=10, 10+0+10=20, 11+10-1+10=30 and
                // 12+20-2+10=40.
                for (; loadIndex <= lastIndex; loadIndex++) {
                    thumbCount++;
                    if (thumbCount == 1) {
                        offset = loadIndex - 20;
                    } else if (thumbCount == 2) {
                        offset = loadIndex - 10;
                    } else if (thumbCount == 3) {
                        // The third request is the centre itself. If the centre plus 10 s is still
                        // in the future, loading stops so no later frames are asked for.
                        if (shouldStopForwardingAfter(heroIndex, TEN_SECONDS)) {
                            return;
                        }
                        offset = loadIndex;
                    } else if (thumbCount == 4) {
                        offset = loadIndex + 10;
                    } else if (thumbCount == 5) {
                        offset = loadIndex + 20;
                    }
                    offset = offset + (THREE_SECONDS - thumbCount) + 10L;
                    // The thumbnail address is built from the channel id, programme start and
                    // offset. The provider must be a CustomPlaybackSeekDataProvider for the cast,
                    // and results come back through mThumbResult.
                    String thumbWithOffset = ChannelController.INSTANCE.getThumbWithOffset(this.currentEpg.getChan_id(), start, offset);
                    ((CustomPlaybackSeekDataProvider) this.mSeekDataProvider).getThumbnail(loadIndex, this.mThumbResult, thumbWithOffset);
                }
            } else {
                int thumbCount = 0;
                long offset = 0L;
                // Backward loading runs from the far end down. With indexes 12 to 8 the offsets
                // are 40, 30, 20, 10 and 0, the same times as a forward load.
                for (; lastIndex >= loadIndex; lastIndex--) {
                    thumbCount++;
                    if (thumbCount == 1) {
                        offset = lastIndex + 20;
                    } else if (thumbCount == 2) {
                        offset = lastIndex + 10;
                    } else if (thumbCount == 3) {
                        offset = lastIndex;
                    } else if (thumbCount == 4) {
                        offset = lastIndex - 10;
                    } else if (thumbCount == 5) {
                        offset = lastIndex - 20;
                    }
                    offset = offset - (THREE_SECONDS - thumbCount) + 10L;
                    String thumbWithOffset = ChannelController.INSTANCE.getThumbWithOffset(this.currentEpg.getChan_id(), start, offset);
                    ((CustomPlaybackSeekDataProvider) this.mSeekDataProvider).getThumbnail(lastIndex, this.mThumbResult, thumbWithOffset);
                }
            }
            // Clear the slots outside of the loaded range
            for (int index = 0; index < 2 - this.mThumbHeroIndex + firstIndex; index++) {
                this.mThumbsBar.setThumbBitmap(index, null);
            }
            for (int index = rangeEnd + 2 - this.mThumbHeroIndex + 1; index < THUMBNAILS_NUMBER_SIZE; index++) {
                this.mThumbsBar.setThumbBitmap(index, null);
            }
        }

        /**
         * Moves newPos one step without committing. Forward is ignored while a next load is
         * pending, and every step is ignored while a previous load is pending. A step is 10 s
         * times the multiplier, or ×1 for a single press. Example: current 600,000 ms and three ×3
         * forward steps give offsets 30,000, 60,000 and 90,000, so newPos is 690,000.
         */
        void updateProgressInSeek(boolean forward, boolean singleStep) {
            if (this.onNextPushed && forward) {
                return;
            }
            if (this.onPreviousPushed) {
                return;
            }
            long currentTime = this.mCurrentTimeInMs;
            int multiplier = singleStep ? NORMAL_SEEK_MULTIPLIER : this.seekMultiplier;
            long step = this.TEN_SECONDS_IN_MILLIS * multiplier;
            // At or past the available end, forward steps do nothing.
            if (this.newPos >= this.currentDownloadedTimeEpg && forward) {
                return;
            }
            this.newPos = currentTime + (this.intervalStacking += !forward ? -step : step);
            this.mProgressBar.setThumb(this.mProgressBar.getContext().getDrawable(R.drawable.ic_play_control));
            this.fastScrollProgressBar.setThumb(this.mProgressBar.getContext().getDrawable(R.drawable.ic_play_control));
            String string = this.nextEpgHolder.getContext().getString(R.string.progress_bar_play);
            CustomPlaybackRowPresenter.this.latestViewHolder.mActionListener.onViewHovered(string);
            setHoverText(string);
            // -1 means the available end is not known yet, so the full programme length is used.
            if (this.currentDownloadedTimeEpg == -1) {
                this.currentDownloadedTimeEpg = this.currentEpgDuration;
            }
            // Clamped to [0, available end]. A backward step that lands past the end is placed 1 s
            // before it.
            if (this.newPos > this.currentDownloadedTimeEpg) {
                this.newPos = !forward ? this.currentDownloadedTimeEpg - 1000L : this.currentDownloadedTimeEpg;
            } else if (this.newPos < 0) {
                this.newPos = 0;
            }
            double totalProgress = (double) this.newPos / this.mTotalTimeInMs;
            // Seekbar progress is scaled to the whole Integer range
            setSeekbarsProgress((int) ((double) this.newPos / this.currentEpgDuration * Integer.MAX_VALUE));
            // The label shows wall-clock time: programme start in milliseconds plus newPos.
            long seekTime = (this.currentEpg.getStart() * 1000) + this.newPos;
            String formatDateHHmmss = TimeUtil.INSTANCE.formatDateHHmmss(seekTime);
            this.seekbarActionIv.setImageDrawable(getSeekMultiplierDrawable(this.seekMultiplier, this.seekbarActionIv.getContext(), forward));
            this.fastScrollSeekbarActionIv.setImageDrawable(getSeekMultiplierDrawable(this.seekMultiplier, this.seekbarActionIv.getContext(), forward));
            setCurrentTimeToSeekBars(formatDateHHmmss);
            // Reaching the available end going forward loads the next programme and asks for
            // playback from its start.
            if ((double) this.newPos / this.currentDownloadedTimeEpg >= 1.0d && forward) {
                onNextEpgClicked(true);
            }
            // A position clamped to 0 loads the previous programme positioned near its end,
            // because fromStart is false.
            if (totalProgress == 0.0d) {
                startPreviousEpg(false);
            }
        }

        /**
         * Returns the ×1, ×2 or ×3 arrow for multipliers 1, 3 and 6, facing the seek direction.
         * Any other multiplier value falls back to the ×1 arrow.
         */
        private Drawable getSeekMultiplierDrawable(int multiplier, Context context, boolean forward) {
            int drawableRes;
            if (multiplier != NORMAL_SEEK_MULTIPLIER) {
                if (multiplier == FAST_SEEK_MULTIPLIER) {
                    if (forward) {
                        drawableRes = R.drawable.ic_rewind_right_x2;
                    } else {
                        drawableRes = R.drawable.ic_rewind_left_x2;
                    }
                } else if (multiplier == SUPER_FAST_SEEK_MULTIPLIER) {
                    if (forward) {
                        drawableRes = R.drawable.ic_rewind_right_x3;
                    } else {
                        drawableRes = R.drawable.ic_rewind_left_x3;
                    }
                } else if (forward) {
                    drawableRes = R.drawable.ic_rewind_right_x1;
                } else {
                    drawableRes = R.drawable.ic_rewind_left_x1;
                }
            } else if (forward) {
                drawableRes = R.drawable.ic_rewind_right_x1;
            } else {
                drawableRes = R.drawable.ic_rewind_left_x1;
            }
            return ContextCompat.getDrawable(context, drawableRes);
        }

        /**
         * Both step methods return false and leave newPos unchanged when no seek can start, which
         * happens without a client or a positive duration.
         */
        boolean onForward(boolean singleStep) {
            if (!startSeek()) {
                return false;
            }
            updateProgressInSeek(true, singleStep);
            return true;
        }

        boolean onBackward(boolean singleStep) {
            if (!startSeek()) {
                return false;
            }
            updateProgressInSeek(false, singleStep);
            return true;
        }

        /**
         * Fast scroll shows only the fast-scroll panel. Normal mode shows the background, the
         * current panel and the progress bar.
         */
        void changeMainView(boolean fastScroll) {
            int fastScrollVisibility;
            int mainVisibility;
            int backgroundVisibility;
            if (fastScroll) {
                fastScrollVisibility = View.VISIBLE;
            } else {
                fastScrollVisibility = View.INVISIBLE;
            }
            if (fastScroll) {
                mainVisibility = View.INVISIBLE;
            } else {
                mainVisibility = View.VISIBLE;
            }
            if (fastScroll) {
                backgroundVisibility = View.INVISIBLE;
            } else {
                backgroundVisibility = View.VISIBLE;
            }
            this.backgroundMiniEpg.setVisibility(backgroundVisibility);
            // Visibility is set only when it differs, so repeated calls cause no extra layout
            // passes.
            if (this.fastScrollEpgHolder.getVisibility() != fastScrollVisibility) {
                this.fastScrollEpgHolder.setVisibility(fastScrollVisibility);
            }
            if (this.currentEpgHolder.getVisibility() != mainVisibility) {
                this.currentEpgHolder.setVisibility(mainVisibility);
                this.progressBarHolder.setVisibility(mainVisibility);
            }
        }

        private void changeNextEpgHolderViewsColorsOnFocusChange(boolean hasFocus) {
            int colorRes;
            if (hasFocus) {
                colorRes = R.color.white;
            } else {
                colorRes = R.color.mini_epg_next_channel_text;
            }
            int color = this.nextEpgHolder.getContext().getResources().getColor(colorRes);
            this.nextEpgDurationTv.setTextColor(color);
            this.nextEpgTitleTv.setTextColor(color);
            this.nextEpgCategoriesTv.setTextColor(color);
        }

        /**
         * The hover text names what OK would do: play when paused, pause when playing. It is
         * cleared when the bar loses focus.
         */
        private void setHoverTextProgressBar(boolean hasFocus) {
            String str;
            int textRes;
            String emptyText = "";
            if (hasFocus) {
                Context context = this.nextEpgHolder.getContext();
                if (this.isPaused) {
                    textRes = R.string.progress_bar_play;
                } else {
                    textRes = R.string.progress_bar_pause;
                }
                str = context.getString(textRes);
            } else {
                str = emptyText;
            }
            if (CustomPlaybackRowPresenter.this.latestViewHolder != null && CustomPlaybackRowPresenter.this.latestViewHolder.mActionListener != null) {
                CustomPlaybackRowPresenter.this.latestViewHolder.mActionListener.onViewHovered(str);
            }
            setHoverText(str);
        }

        /**
         * Focused next panel: offers a reminder for a live programme, otherwise a jump to the next
         * programme.
         */
        private void setHoveredTextForNextEpgView(boolean hasFocus) {
            int textRes;
            String str;
            String emptyText = "";
            if (hasFocus) {
                if (this.isCurrent) {
                    textRes = R.string.next_epg_set_notification;
                } else {
                    textRes = R.string.next_epg_go_to_next;
                }
                str = this.nextEpgHolder.getContext().getString(textRes);
            } else {
                str = emptyText;
            }
            if (CustomPlaybackRowPresenter.this.latestViewHolder.mActionListener != null) {
                CustomPlaybackRowPresenter.this.latestViewHolder.mActionListener.onViewHovered(str);
            }
            setHoverText(str);
        }

        /**
         * An empty or null string hides both the hover label and its OK icon. Any other string
         * shows both.
         */
        private void setHoverText(String str) {
            int visibility;
            if (TextUtils.isEmpty(str)) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            this.hoverTextTextView.setVisibility(visibility);
            this.hoverTextViewIcon.setVisibility(visibility);
            this.hoverTextTextView.setText(str);
        }

        /**
         * Offers going to the start when the programme is not live or already within 30 s of the
         * available end; otherwise offers going to live. For example, available 1,200,000 and
         * current 1,180,000 give 1,210,000 >= 1,200,000, so going to the start is offered.
         */
        private void setHoveredTextForCurrentEpgView(boolean hasFocus) {
            int textRes;
            String str;
            String emptyText = "";
            if (hasFocus) {
                if (!this.isCurrent || this.mCurrentTimeInMs + THIRTY_SECONDS_IN_MILLIS >= this.currentDownloadedTimeEpg) {
                    textRes = R.string.current_epg_go_to_start;
                } else {
                    textRes = R.string.current_epg_go_to_live;
                }
                str = this.nextEpgHolder.getContext().getString(textRes);
            } else {
                str = emptyText;
            }
            if (CustomPlaybackRowPresenter.this.latestViewHolder.mActionListener != null) {
                CustomPlaybackRowPresenter.this.latestViewHolder.mActionListener.onViewHovered(str);
            }
            setHoverText(str);
        }

        /**
         * Returns true for every play/pause, previous and next key on both press and release, so
         * these keys never move focus. Previous and Page Up go forward to live or the next
         * programme. Next and Page Down go back to the start or the previous programme.
         */
        private boolean handleScanCode(KeyEvent keyEvent) {
            int keyCode = keyEvent.getKeyCode();
            // Only the first press toggles, and not while fast scroll is on.
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_BREAK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0 && !MainActivity.fastScrollEnabled) {
                    togglePlayPause();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!startSeek()) {
                        return true;
                    }
                    triggerNextEpgOrGoToLive();
                    // Ends the seek when nothing was played (already near live, or no next programme yet).
                    cancelSeek();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!startSeek()) {
                        return true;
                    }
                    // Within the first 60 s of a programme this loads the previous programme from
                    // its start. Later it moves the bar and the client to 0 and sets newPos to 1.
                    // For example, 45,000 ms played means the previous programme is loaded.
                    if (this.mCurrentTimeInMs < SIXTY_SECONDS_IN_MILLIS) {
                        startPreviousEpg(true);
                    } else {
                        setSeekbarsProgress(0);
                        this.mSeekClient.onSeekPositionChanged(0L);
                        this.newPos = 1L;
                    }
                }
                // Release commits newPos in both branches, which needs mSeekClient to be set.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    playAtNewPos();
                }
                return true;
            }
            return false;
        }

        private void setSeekbarsProgress(int progress) {
            this.mProgressBar.setProgress(progress);
            this.fastScrollProgressBar.setProgress(progress);
        }

        /**
         * For a programme that is not live, it loads the next one from its start. For a live one
         * more than 30 s behind, it plays 3 s before the available end. For example, available
         * 900,000 and current 600,000 give 630,000 < 900,000, so newPos is 897,000. Otherwise
         * nothing is played.
         */
        private void triggerNextEpgOrGoToLive() {
            if (!this.isCurrent) {
                onNextEpgClicked(true);
                return;
            }
            if (this.mCurrentTimeInMs + THIRTY_SECONDS_IN_MILLIS < this.currentDownloadedTimeEpg && this.mCurrentTimeInMs >= 0) {
                setSeekbarsProgress((int) ((double) this.currentDownloadedTimeEpg / this.currentEpgDuration * Integer.MAX_VALUE));
                this.newPos = this.currentDownloadedTimeEpg > 3000 ? this.currentDownloadedTimeEpg - 3000 : this.currentDownloadedTimeEpg;
                playAtNewPos();
            }
        }

        /**
         * Live and near the edge: restart at 1 ms. Live and behind: go to 3 s before the available
         * end. Not live: restart. Playback is committed, then the hover text is refreshed because
         * its choice may have changed.
         */
        private void onCurrentEpgClicked() {
            if (this.isCurrent) {
                if (this.mCurrentTimeInMs + THIRTY_SECONDS_IN_MILLIS >= this.currentDownloadedTimeEpg) {
                    this.newPos = 1L;
                    setSeekbarsProgress(0);
                } else {
                    setSeekbarsProgress((int) ((double) this.currentDownloadedTimeEpg / this.currentEpgDuration * Integer.MAX_VALUE));
                    this.newPos = this.currentDownloadedTimeEpg > 3000 ? this.currentDownloadedTimeEpg - 3000 : this.currentDownloadedTimeEpg;
                }
            } else {
                this.newPos = 1L;
                setSeekbarsProgress(0);
            }
            playAtNewPos();
            setHoveredTextForCurrentEpgView(true);
        }

        /**
         * Ignored while the next programme starts in the future. The position resets to 0. onNext
         * is called only once until a positive duration clears onNextPushed, but the go-to-start
         * flag can still be set meanwhile.
         */
        private void onNextEpgClicked(boolean goToStart) {
            if (this.nextEpgStartTime > System.currentTimeMillis()) {
                return;
            }
            this.mCurrentTimeInMs = 0L;
            this.newPos = 0L;
            if (goToStart) {
                this.isGoToStartAfterOnNextNeeded = true;
            }
            if (!this.onNextPushed) {
                this.onNextPushed = true;
                VideoPlayerGlue.OnActionClickedListener onActionClickedListener = this.mActionListener;
                if (onActionClickedListener != null) {
                    onActionClickedListener.onNext();
                }
            }
        }

        /**
         * onPrevious is always called, but onPreviousPushed is set only when a previous programme
         * exists. Only then does the duration callback place playback at its start or near its
         * end.
         */
        private void startPreviousEpg(boolean fromStart) {
            this.fromStart = fromStart;
            if (this.previousEpgDuration != 0) {
                this.onPreviousPushed = true;
            }
            this.intervalStacking = 0;
            VideoPlayerGlue.OnActionClickedListener onActionClickedListener = this.mActionListener;
            if (onActionClickedListener != null) {
                onActionClickedListener.onPrevious();
            }
        }

        @Override
        public void setPlaybackSeekUiClient(PlaybackSeekUi.Client client) {
            this.mSeekClient = client;
        }

        /**
         * Repeat calls while seeking return true at once. The positions array must be sorted for
         * the binary search. mPositionsLength counts the positions at or below the total seconds.
         * For example, [0,10,20,30] with 25 s total gives insertion point 3 and length 3, while 20
         * s gives index 2 and length 3.
         */
        boolean startSeek() {
            if (this.mInSeek) {
                return true;
            }
            boolean hasDuration = this.mTotalTimeInMs > 0;
            if (this.mSeekClient != null && hasDuration) {
                this.mInSeek = true;
                this.mSeekDataProvider = this.mSeekClient.getPlaybackSeekDataProvider();
                PlaybackSeekDataProvider playbackSeekDataProvider = this.mSeekDataProvider;
                this.mPositions = playbackSeekDataProvider != null ? playbackSeekDataProvider.getSeekPositions() : null;
                long[] positions = this.mPositions;
                if (positions != null) {
                    int binarySearch = Arrays.binarySearch(positions, this.mTotalTimeInMs / 1000);
                    if (binarySearch >= 0) {
                        this.mPositionsLength = binarySearch + 1;
                    } else {
                        this.mPositionsLength = -1 - binarySearch;
                    }
                } else {
                    this.mPositionsLength = 0;
                }
                return true;
            }
            return false;
        }

        void togglePlayPause() {
            CustomPlaybackRowPresenter.this.onProgressBarClicked(this);
        }

        /**
         * The multiplier resets even when no seek is open. When paused, the bar returns to the
         * real position. Otherwise only the thumb is redrawn, because playback progress moves the
         * bar again.
         */
        void cancelSeek() {
            this.lastSeekTimeStamp = 0L;
            this.seekMultiplier = NORMAL_SEEK_MULTIPLIER;
            if (!this.mInSeek) {
                return;
            }
            this.intervalStacking = 0L;
            this.mInSeek = false;
            setCurrentTimeToSeekBars("");
            hideThumbsAndReset();
            if (this.isPaused) {
                setSeekbarsProgress((int) ((double) this.mCurrentTimeInMs / this.currentEpgDuration * Integer.MAX_VALUE));
                return;
            }
            this.isPaused = false;
            changeProgressThumb();
        }

        private void setCurrentTimeToSeekBars(String str) {
            this.mProgressBar.setCurrentTime(str);
            this.fastScrollProgressBar.setCurrentTime(str);
        }

        /**
         * Sends newPos to the seek client and ends the seek, then resets the thumbnails and shows
         * the playing state. It needs mSeekClient to be set.
         */
        void playAtNewPos() {
            this.mInSeek = false;
            this.intervalStacking = 0;
            setCurrentTimeToSeekBars("");
            this.mSeekClient.onSeekPositionChanged(this.newPos);
            // false tells the client the seek was not cancelled, so newPos becomes the playback
            // position.
            this.mSeekClient.onSeekFinished(false);
            PlaybackSeekDataProvider playbackSeekDataProvider = this.mSeekDataProvider;
            if (playbackSeekDataProvider != null) {
                playbackSeekDataProvider.reset();
            }
            hideThumbsAndReset();
            this.isPaused = false;
            changeProgressThumb();
        }

        /**
         * Resetting the centre to -1 makes the next thumbnail update load a full range. The
         * provider and positions are dropped until the next startSeek.
         */
        void hideThumbsAndReset() {
            this.mThumbHeroIndex = -1;
            this.mThumbsBar.clearThumbBitmaps();
            this.mSeekDataProvider = null;
            this.mPositions = null;
            this.mPositionsLength = 0;
            hideThumbsWithAnimation();
        }

        private void hideThumbsWithAnimation() {
            // The alpha is compared with exactly 1 or 0, so a fade starts only from a finished
            // state and not while another fade runs.
            if (this.mThumbsBar.getAlpha() == 1.0f) {
                this.mThumbsBar.animate().alpha(0.0f).setDuration(200L);
            }
        }

        private void showThumbsWithAnimation() {
            if (this.mThumbsBar.getAlpha() == 0.0f) {
                this.mThumbsBar.animate().alpha(1.0f).setStartDelay(100L).setDuration(200L);
            }
        }

        /**
         * Only while selected. With no selected child, null item and holder are reported with this
         * row.
         */
        void dispatchItemSelection() {
            if (!isSelected()) {
                return;
            }
            if (this.mSelectedViewHolder == null) {
                if (getOnItemViewSelectedListener() != null) {
                    getOnItemViewSelectedListener().onItemSelected(null, null, this, getRow());
                }
            } else if (getOnItemViewSelectedListener() != null) {
                getOnItemViewSelectedListener().onItemSelected(this.mSelectedViewHolder, this.mSelectedItem, this, getRow());
            }
        }

        /**
         * Uses the actions adapter for the primary or secondary set. A
         * ControlButtonPresenterSelector yields its secondary presenter; otherwise the presenter
         * for the first item, or for null when empty, is returned. A missing adapter gives null.
         */
        Presenter getPresenter(boolean primary) {
            ObjectAdapter primaryActionsAdapter;
            if (primary) {
                primaryActionsAdapter = ((PlaybackControlsRow) getRow()).getPrimaryActionsAdapter();
            } else {
                primaryActionsAdapter = ((PlaybackControlsRow) getRow()).getSecondaryActionsAdapter();
            }
            if (primaryActionsAdapter == null) {
                return null;
            }
            if (primaryActionsAdapter.getPresenterSelector() instanceof ControlButtonPresenterSelector) {
                return ((ControlButtonPresenterSelector) primaryActionsAdapter.getPresenterSelector()).getSecondaryPresenter();
            }
            return primaryActionsAdapter.getPresenter(primaryActionsAdapter.size() > 0 ? primaryActionsAdapter.get(0) : null);
        }

        public final TextView getDurationView() {
            return this.mTotalTime;
        }

        /**
         * Writes " / " followed by the formatted duration to both the main and fast-scroll total
         * labels. For example, 3,600,000 ms shows " / 1:00:00".
         */
        protected void onSetDurationLabel(long duration) {
            if (this.mTotalTime != null) {
                CustomPlaybackRowPresenter.formatTime(duration, this.mTempBuilder);
                this.mTotalTime.setText(String.format(" / %s", this.mTempBuilder.toString()));
                this.fastScrollTotalTime.setText(String.format(" / %s", this.mTempBuilder.toString()));
            }
        }

        /**
         * Stores the total only when it changes. The duration callback calls this, and startSeek
         * depends on the stored total being positive.
         */
        void setTotalTime(long totalTime) {
            if (this.mTotalTimeInMs != totalTime) {
                this.mTotalTimeInMs = totalTime;
                CustomPlaybackRowPresenter.formatTime(totalTime, this.mTempBuilder);
            }
        }

        public final TextView getCurrentPositionView() {
            return this.mCurrentTimeTv;
        }

        protected void onSetCurrentPositionLabel(long currentPosition) {
            if (this.mCurrentTimeTv != null) {
                CustomPlaybackRowPresenter.formatTime(currentPosition, this.mTempBuilder);
                this.mCurrentTimeTv.setText(this.mTempBuilder.toString());
                this.fastScrollCurrentTimeTv.setText(this.mTempBuilder.toString());
            }
        }

        private void goToStart() {
            if (!startSeek()) {
                return;
            }
            setSeekbarsProgress(0);
            this.mSeekClient.onSeekPositionChanged(0L);
            playAtNewPos();
        }

        /**
         * A pending go-to-start takes priority and commits 1 ms. Positions that arrive while a
         * previous programme loads are ignored. While not seeking, the bar follows playback, and
         * reaching the end loads the next programme. For example, 900,000 of 3,600,000 gives 0.25
         * × MAX_VALUE = 536,870,911.
         */
        void setCurrentPosition(long currentPosition) {
            if (this.isGoToStartAfterOnNextNeeded) {
                setSeekbarsProgress(0);
                this.newPos = 1L;
                this.mCurrentTimeInMs = 1L;
                playAtNewPos();
                this.isGoToStartAfterOnNextNeeded = false;
                onSetCurrentPositionLabel(0L);
                return;
            }
            if (this.onPreviousPushed) {
                return;
            }
            if (currentPosition != this.mCurrentTimeInMs) {
                onSetCurrentPositionLabel(currentPosition);
            }
            if (!this.mInSeek) {
                this.mCurrentTimeInMs = currentPosition;
                int progress = 0;
                if (this.mTotalTimeInMs > 0) {
                    double epgProgress = (double) currentPosition / this.currentEpgDuration;
                    progress = (int) (Integer.MAX_VALUE * epgProgress);
                    double downloadedProgress = (double) currentPosition / this.currentDownloadedTimeEpg;
                    if ((double) currentPosition / this.mTotalTimeInMs >= 1.0d || downloadedProgress >= 1.0d || epgProgress >= 1.0d) {
                        onNextEpgClicked(true);
                    }
                }
                setSeekbarsProgress(progress);
            }
        }

        /**
         * The buffered position is stored, but the secondary bar shows the available fraction for
         * a live programme and full for others.
         */
        void setBufferedPosition(long bufferedPosition) {
            this.mSecondaryProgressInMs = bufferedPosition;
            double secondaryProgress = (double) this.currentDownloadedTimeEpg / this.currentEpgDuration * Integer.MAX_VALUE;
            if (this.currentEpg.isCurrent()) {
                setSeekbarsSecondaryProgress((int) secondaryProgress);
            } else {
                setSeekbarsSecondaryProgress(Integer.MAX_VALUE);
            }
        }

        private void setSeekbarsSecondaryProgress(int progress) {
            this.mProgressBar.setSecondaryProgress(progress);
            this.fastScrollProgressBar.setSecondaryProgress(progress);
        }

        /**
         * Maps a loaded index to its strip slot relative to the current centre. With five
         * children, childCount/2 is 2, so index 13 with centre 12 goes to slot 3. Results that
         * fall outside the strip after the centre has moved are dropped.
         */
        PlaybackSeekDataProvider.ResultCallback mThumbResult = new PlaybackSeekDataProvider.ResultCallback() {
            @Override
            public void onThumbnailLoaded(Bitmap bitmap, int index) {
                int slot = index - (ViewHolder.this.mThumbHeroIndex - (ViewHolder.this.mThumbsBar.getChildCount() / 2));
                if (slot < 0 || slot >= ViewHolder.this.mThumbsBar.getChildCount()) {
                    return;
                }
                ViewHolder.this.mThumbsBar.setThumbBitmap(slot, bitmap);
            }
        };
    }

    /**
     * Receives the new paused state after each play/pause toggle.
     */
    public interface OnPlayChangeListener {
        void onPlayChange(boolean isPaused);
    }

    /**
     * Told after a reminder for the next programme is added or removed from the next panel.
     */
    public interface OnReminderAddedListener {
        void onReminderAdded(EPG epg);

        void onReminderRemoved(EPG epg);
    }
}
