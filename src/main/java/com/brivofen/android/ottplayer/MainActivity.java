/*
 * Hosts the playback fragment and turns remote-control keys, new intents and event bus messages
 * into channel switches, overlay changes and menu launches. At creation it requests global
 * settings, the channel list and the categories. When some channel has access 1, the channel
 * callback requests per-device settings, merges them into the shared ChannelController, writes the
 * channels to the local database, and then plays either the channel and start time from the launch
 * intent or the last selected channel. Most playback paths pass the same gate: access 0 shows the
 * subscription card, a locked channel shows the password layout, and anything else is handed to
 * the fragment. Key handling relies on the shared flags isInMiniEpgMode, fastScrollEnabled,
 * isPasswordView and menuClosedWithBackTimestamp to decide whether a key switches channel, shows
 * or hides the mini EPG, or is passed on.
 */
package com.brivofen.android.ottplayer;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.lifecycle.Lifecycle;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper;
import com.brivofen.android.ottplayer.backend.rest.model.Channel;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettingsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.IDBManager;
import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel;
import com.brivofen.android.ottplayer.dbupdateservice.DbModelMapperKt;
import com.brivofen.android.ottplayer.epggrid.epg.UnlockChannelEvent;
import com.brivofen.android.ottplayer.helper.DPadKeyHelper;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.leanback.PlaybackFragment;
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity;
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.model.ChannelSettings;
import com.brivofen.android.ottplayer.model.SettingsWrapper;
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem;
import com.brivofen.android.ottplayer.reminder.ReminderHelper;
import com.brivofen.android.ottplayer.utils.ExitAppUtil;
import com.brivofen.android.ottplayer.views.CustomSubscriptionNeededView;
import com.brivofen.android.ottplayer.views.LockedChannelLayout;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.distribute.Distribute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

public class MainActivity extends LeanbackActivity {
    /**
     * An intent of this type reaching onNewIntent is read as a request to play a channel from a
     * programme start, taken from the SELECTED_CHANNEL_KEY and SELECTED_EPG_START_KEY extras.
     */
    public static final String PLAY_CHANNEL_INTENT_TYPE = "play_channel_intent_type";
    public static final String SELECTED_CHANNEL_KEY = "selected_channel";
    public static final String SELECTED_EPG_START_KEY = "selected_epg_start";
    /**
     * Preference keys under which saveLastPlayedShow stores the outgoing channel id and programme
     * start, and from which playLastShow reads them back for the last-channel key.
     */
    public static final String LAST_CHANNEL_ID = "last_channel_id";
    public static final String LAST_EPG_START = "last_epg_start";

    public static final long CLOSE_CHANNELS_MENU_DELAY = 120000;
    public static final int NUMBER_KEYCODE_OFFSET = 7;
    /**
     * The channel picker keeps at most three digits. Further digits are dropped, but each one
     * still restarts the picker timer.
     */
    public static final int MAX_NUMBERS_CHANNEL_LIST = 3;
    public static final int DELAY_MILLIS_ONE_SEC = 1000;
    /**
     * Used by shouldOpenChannelsOnBack: a short Back opens the main menu only when more than 1500
     * ms have passed since the overlay or a menu was last closed.
     */
    public static final int OPEN_MENU_DELAY = 1500;
    public static final long DELAY_MILLIS_CHOOSE_CHANNEL = 3000;
    public static final int DELAY_MILLIS_HIDE_PASS_VIEW = 500;
    public static final String CHANNELS_MENU_STATE = "channels_menu_state";

    /**
     * The mini EPG stays 20 s after a key press or click, but only 3 s when it was opened by fast
     * scrolling.
     */
    public static final int TIME_HIDE_MINI_EPG_ON_CLICK = 20000;
    public static final int TIME_SHORT_HIDE_MINI_EPG_FAST_SCROLL = 3000;
    /**
     * Share of the active area handed to the fragment's overlay calls: 70 for the fast-scroll mini
     * EPG, 100 for the full controls.
     */
    public static final int FAST_SCROLL_CONTROLS_PRESENTER_PERCENT = 70;
    public static final int FULL_CONTROLS_PRESENTER_PERCENT = 100;

    private static final String EMPTY_STRING = "";
    /**
     * Static and assigned in onCreate, so playLastShow and saveLastPlayedShow work only after
     * onCreate has run.
     */
    public static SharedPreferences appsPreferences;
    /**
     * Same string value as ACTION_OPEN_SETTINGS. Here it is used as a boolean extra for the menu
     * activity, while the other is matched as an intent action.
     */
    public static final String OPEN_SETTINGS = "open_settings";
    public static final String ACTION_OPEN_MAIN_MENU = "open_main_menu";
    public static final String ACTION_OPEN_CATEGORIES = "open_categories";
    public static final String ACTION_OPEN_SEARCH = "open_search";
    public static final String ACTION_OPEN_SETTINGS = "open_settings";
    public static final String ACTION_OPEN_AUDIO = "open_audio";
    public static final String ACTION_OPEN_SUBTITLES = "open_subs";
    public static final String ACTION_OPEN_CHANNEL_LIST = "open_channel_list";
    public static final String ACTION_OPEN_EPG_GRID = "open_epg_grid";

    /**
     * Decides in onNumpadKeyEvent whether a digit opens a new picker or is appended to the number
     * already shown.
     */
    public boolean channelPickerShown = false;
    /**
     * Static, so the value is shared by every instance. Left, right and page keys set it;
     * hideControlsOverlay clears it.
     */
    public static boolean fastScrollEnabled = false;
    /**
     * Starts true. While it is true, up and down keys do not switch channels, and key-downs keep
     * restarting the auto-hide timer.
     */
    public boolean isInMiniEpgMode = true;
    public boolean goToLive = true;

    /**
     * Runs showMiniEpgWithoutFocus, either at once after play/pause or an unlocked play, or one
     * second later through startShowControlsRunnable.
     */
    Handler showControlsHandler = new Handler();
    Runnable showControlsRunnable = this::showMiniEpgWithoutFocus;
    private boolean isExitDialogShown;
    /**
     * True only while onCreate issues its requests. While it is set, dispatchKeyEvent swallows
     * keys not handled earlier, unless the password view is up.
     */
    private boolean isItInCreatingPhase;
    /**
     * java.util.Timer runs its tasks on a background thread, so the picker task reaches the views
     * only through runOnUiThread.
     */
    private Timer channelPickerTimer;
    private TimerTask channelPickerTimerTask;
    TextView mChannelPicker;
    private CustomSubscriptionNeededView mCustomSubscriptionNeededView;
    private boolean isSubscriptionViewVisible;
    /**
     * Set at once by changeMainView(true), but cleared only by the delayed hide. While it is set,
     * up and down keys do not switch channels, and keys other than Back go to the password layout
     * first.
     */
    protected boolean isPasswordView;
    private PlaybackFragment mPlaybackFragment;
    private LockedChannelLayout passwordView;
    /**
     * Also delays hiding the subscription card after a play. Both changeMainView(true) and onStop
     * remove every pending callback on it.
     */
    private Handler hidePasswordViewHandler;
    private Handler hideMiniEpgHandler;
    private Runnable hideMiniEpgRunnable;

    /**
     * The last action that asked for a switch. playChannelURI(int) reads it to decide how to step
     * past a hidden channel.
     */
    private ChannelPlayActionState playChannelState;

    public enum ChannelPlayActionState {
        NEXT_CHANNEL, PREVIOUS_CHANNEL, CHANNEL_PICKER, BACK_BUTTON
    }

    /**
     * Index is the zero-based list position, for example channel number 5 is index 4. The outgoing
     * show is saved first, because the controller's current channel is replaced on the next lines.
     */
    private void playChannelURI(int index) {
        saveLastPlayedShow(ChannelController.INSTANCE.getChannel());

        ChannelController.INSTANCE.setCurrentSelectedChannelIndex(index);
        ChannelItem channel = ChannelController.INSTANCE.getChannelByIndex(index);
        ChannelController.INSTANCE.setChannel(channel);

        if (channel != null) {
            // A hidden channel is skipped by moving one more step in the same direction. The
            // exceptions are a channel typed into the picker and a list with no visible channel
            // (as at start), where it plays anyway.
            if (!channel.isVisible() && playChannelState != ChannelPlayActionState.CHANNEL_PICKER
                    && !ChannelController.INSTANCE.getAllVisibleChannels().isEmpty()) {
                handleInvisibleChannelState(playChannelState);
            } else {
                // With access 0 no stream starts, but the channel is already current in the
                // controller, so next and previous continue from it.
                if (channel.getAccess() == 0) {
                    showSubscriptionNeededView(channel);
                } else {
                    if (channel.isLocked()) {
                        hideSubscriptionNeededView();
                        showPasswordView(channel);
                    } else {
                        playChannelItem(channel);
                        // The card is hidden 300 ms later on the password handler, so showing a
                        // password view or stopping the activity cancels that hide.
                        hidePasswordViewHandler.postDelayed(this::hideSubscriptionNeededView, 300);
                    }
                }
            }
        }
    }

    /**
     * NEXT and PREVIOUS call back into playChannelURI; playChannelURI skips only while some
     * channel is visible, so the walk stops.
     */
    private void handleInvisibleChannelState(ChannelPlayActionState playChannelState) {
        switch (playChannelState) {
            case NEXT_CHANNEL:
                controller.nextChannel();
                break;
            case PREVIOUS_CHANNEL:
                controller.previousChanel();
                break;
            // For BACK_BUTTON the hidden channel stays current and nothing plays; only the toast
            // is shown.
            case BACK_BUTTON:
                Toast.makeText(this, getResources().getString(R.string.no_previous_channel), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;

        }
    }

    /**
     * Leaving mini EPG mode lets up and down switch channels again. changeMainView(false)
     * schedules the password layout's hide, so going from a locked channel to a channel without
     * access swaps the two views. The channel is also stored as selected, so it is restored at the
     * next start.
     */
    public void showSubscriptionNeededView(ChannelItem channelItem) {
        isInMiniEpgMode = false;
        changeMainView(false);
        isSubscriptionViewVisible = true;
        mCustomSubscriptionNeededView.setVisibility(View.VISIBLE);
        ChannelController.INSTANCE.setChannel(channelItem);
        SettingsHelper.setSelectedChannel(channelItem.getId());
        mCustomSubscriptionNeededView.updateChannelLogo(channelItem.getImages());
    }

    public void hideSubscriptionNeededView() {
        isInMiniEpgMode = true;
        mCustomSubscriptionNeededView.setVisibility(View.GONE);
        isSubscriptionViewVisible = false;
    }

    /**
     * Looks the channel up by the stored index, not through the controller's current channel
     * object.
     */
    public ChannelItem getCurrentChanelItem() {
        int currentSelectedIndex = ChannelController.INSTANCE.getCurrentSelectedChannelIndex();
        return ChannelController.INSTANCE.getChannelByIndex(currentSelectedIndex);
    }

    /**
     * The index math assumes a channel's position in the controller's list equals its channel
     * number minus one. getSettingsLoadLastChannel sorts the list for this reason.
     */
    public IVideoPlaybackController controller = new IVideoPlaybackController() {

        private int getCurrentChannelIndex() {
            ChannelItem channel = ChannelController.INSTANCE.getChannel();
            // -1 when nothing is current, which makes next and previous return without playing.
            return channel == null ? -1 : channel.getChannelNumber() - 1;
        }

        @Override
        public void nextChannel() {
            // The state is set before the early return, so it reflects the attempted action even
            // when nothing plays.
            playChannelState = ChannelPlayActionState.NEXT_CHANNEL;
            int nextIndex;
            if (getCurrentChannelIndex() < 0) {
                return;
            }
            // Wraps from the last index to 0. With 10 channels, index 9 goes to 0 and index 4 goes
            // to 5.
            if (getCurrentChannelIndex() == ChannelController.INSTANCE.getChannelsList().size() - 1) {
                nextIndex = 0;
            } else {
                nextIndex = getCurrentChannelIndex() + 1;
            }
            playChannelURI(nextIndex);
        }

        @Override
        public void previousChanel() {
            playChannelState = ChannelPlayActionState.PREVIOUS_CHANNEL;
            int previousIndex;
            if (getCurrentChannelIndex() < 0) {
                return;
            }
            // With 10 channels, index 0 gives previousIndex 10 and plays index 9. Index 4 keeps
            // previousIndex 4 and plays index 3.
            if (getCurrentChannelIndex() == 0) {
                previousIndex = ChannelController.INSTANCE.getChannelsList().size();
            } else
                previousIndex = getCurrentChannelIndex();
            playChannelURI(previousIndex - 1);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so clock, menu-closed and unlock events
        // arrive only while the activity is started.
        EventBus.getDefault().register(this);
        mPlaybackFragment.setPlayerErrorListener(new PlayerErrorListener());
    }

    /**
     * Also stamps the Back timestamp, which makes dispatchKeyEvent swallow keys for the controls'
     * fade-out time, and cancels any pending auto-hide.
     */
    public void hideControlsOverlay(boolean runAnimation) {
        isInMiniEpgMode = false;
        fastScrollEnabled = false;
        mPlaybackFragment.onBackPressed();
        mPlaybackFragment.hideControlsOverlay(runAnimation);
        setNewTimestampForBackButton();
        clearMiniEpgHandler();
    }

    /**
     * Removing the callback first leaves a single pending hide, restarted from now. Does nothing
     * until onCreate has created the handler and runnable.
     */
    public void hideMiniEpgWithDelay(long delayInMillis) {
        if (hideMiniEpgHandler != null && hideMiniEpgRunnable != null) {
            hideMiniEpgHandler.removeCallbacks(hideMiniEpgRunnable);
            hideMiniEpgHandler.postDelayed(hideMiniEpgRunnable, delayInMillis);
        }
    }

    private void clearMiniEpgHandler() {
        if (hideMiniEpgHandler != null) {
            hideMiniEpgHandler.removeCallbacks(hideMiniEpgRunnable);
        }
    }

    /**
     * Marks mini EPG mode before showing, so the auto-hide scheduled next closes the overlay
     * through hideControlsOverlay.
     */
    private void showMiniEpgAndHideWithDelay(long delayInMillis, int controlsPercentActiveArea) {
        isInMiniEpgMode = true;
        mPlaybackFragment.showControlsOverlay(true, controlsPercentActiveArea);
        hideMiniEpgWithDelay(delayInMillis);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        mPlaybackFragment.setPlayerErrorListener(null);
        // Pending hides and fragment callbacks are dropped so they do not act on the views while
        // the activity is stopped.
        clearMiniEpgHandler();
        mPlaybackFragment.clearCardPresenterCallbacks();

        if (hidePasswordViewHandler != null) {
            hidePasswordViewHandler.removeCallbacksAndMessages(null);
        }
    }

    public CustomSubscriptionNeededView getCustomSubscriptionNeededView() {
        return mCustomSubscriptionNeededView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws edge to edge. The insets listener returns insets unchanged, and the attach
        // listener requests a fresh insets pass once the view is in a window.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);
        View mainView = findViewById(R.id.main_activity_main_layout);
        passwordView = findViewById(R.id.locked_channel_layout_activity_main);
        mChannelPicker = findViewById(R.id.channel_picker_dialog_textview);
        mPlaybackFragment = (PlaybackFragment) getSupportFragmentManager()
                .findFragmentByTag(getString(R.string.playback_tag));

        mainView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.requestApplyInsets();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        });

        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> insets);
        // Forwarded to the fragment, so it needs the fragment found by tag above.
        toggleClock(0);

        TraceHelper.INSTANCE.addNewTrace("Epg Grid", false);
        appsPreferences = SharedPreferencesHelper.getAppPrefs();
        // The API client is initialised with the saved base URL before any request below, and the
        // activity registers as its current activity.
        MHApi.init(this, appsPreferences.getString("base_url", EMPTY_STRING));

        MHApi.getInstance().registerActivity(this);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // The flag brackets only the three request calls and is cleared as soon as they return.
        setIsItInCreatingPhase(true);
        getSavedGlobalSettings();
        boolean loadLastChannel = true;
        // An intent with both chan_id and start asks for a specific programme. The last channel is
        // then not loaded, and getSettingsLoadLastChannel reads these extras instead.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey("chan_id") && extras.containsKey("start")) {
                loadLastChannel = false;
            }
        }
        getAvailableChannels(loadLastChannel);
        getCategories();
        setIsItInCreatingPhase(false);
        mCustomSubscriptionNeededView = findViewById(R.id.custom_rl_subscription_needed);
        if(mPlaybackFragment != null)
            mPlaybackFragment.setOnControlsKeyListener(controlsKeyListener);
        hidePasswordViewHandler = new Handler();
        hideMiniEpgHandler = new Handler();
        // Auto-hide closes the overlay with animation through hideControlsOverlay, which also
        // stamps the Back guard.
        hideMiniEpgRunnable = () -> hideControlsOverlay(true);

        ReminderHelper reminderHelper = ReminderHelper.INSTANCE;
        IDBManager dbManager = DBManager.Companion.getInstance(getApplicationContext());
        reminderHelper.triggerReminderChecks(dbManager);

        // The update check runs only when App Center is configured and the Distribute module
        // reports itself enabled.
        if(AppCenter.isConfigured()) {
            Distribute.isEnabled().thenAccept(isDistributeEnabled -> {
                if (isDistributeEnabled) {
                    Distribute.checkForUpdate();
                }
            });
        }
    }

    private void getSavedGlobalSettings() {
        MHApi.getInstance().getGlobalSettings(new ARestService.WrapperCallback<DefaultSettingsResponse>() {
            @Override
            public void failure(Call<DefaultSettingsResponse> call, Throwable t) {
            }

            @Override
            public void success(DefaultSettingsResponse defaultSettingsResponse) {
                // After onDestroy the state is DESTROYED, so late responses are dropped instead of
                // touching the shared controller.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    return;
                }
                ChannelController.INSTANCE.setDefaultSettings(defaultSettingsResponse.getData());
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any other intent is matched by action in openScreen. Unknown actions and intents without
        // an action do nothing.
        if (PLAY_CHANNEL_INTENT_TYPE.equals(intent.getType())) {
            handleResultOkToOpenEpg(intent);
        } else {
            String action = intent.getAction();
            if (action != null) {
                openScreen(action);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        MHApi.getInstance().unregisterActivity();
        mStartAnimationHandler.removeCallbacks(null);
    }

    @Override
    protected void onResume() {
        // onPause unregisters the activity from MHApi, so it registers again on each resume.
        MHApi.getInstance().registerActivity(this);
        toggleClock(2);
        super.onResume();
    }

    private Handler mStartAnimationHandler = new Handler();

    /**
     * If no saved channel loads channel 0.
     */
    private void loadLastChannel() {
        String lastSelectedChannelID = SettingsHelper.getSelectedChannelID();

        if (ChannelController.INSTANCE.getChannelsList().isEmpty()) {
            return;
        }
        // With no saved id, the first list entry's id is used. Either id is then resolved through
        // the controller, and an unknown id ends here without playing.
        String channelIdToPlay =
                lastSelectedChannelID == null ? ChannelController.INSTANCE.getChannelsList().get(0).getId() : lastSelectedChannelID;
        ChannelItem channel = ChannelController.INSTANCE.getChannelItemByID(channelIdToPlay);
        if(channel == null){
            return;
        }
        // A hidden channel is replaced by the first visible one. If none is visible, the hidden
        // channel plays.
        if (!channel.isVisible()) {
            List<ChannelItem> allVisibleChannels = ChannelController.INSTANCE.getAllVisibleChannels();
            if (allVisibleChannels != null && !allVisibleChannels.isEmpty()) {
                channel = allVisibleChannels.get(0);
            }
        }

        ChannelController.INSTANCE.setChannel(channel);
        // Index derived from the channel number, for example number 12 gives index 11, so next and
        // previous start from here.
        ChannelController.INSTANCE.setCurrentSelectedChannelIndex(channel.getChannelNumber() - 1);
        if (channel.getAccess() == 0) {
            showSubscriptionNeededView(channel);
        } else {
            if (channel.isLocked()) {
                showPasswordView(channel);
            } else {
                // The ChannelItem overload only hides the overlay and plays. It does not save the
                // last show, step over hidden channels, or store the selected channel.
                playChannelURI(channel);
            }
        }
    }

    /**
     * Second step after the channel list arrives. saveLastChannel carries onCreate's
     * loadLastChannel flag: true always loads the last channel, false first tries the intent
     * extras.
     */
    protected void getSettingsLoadLastChannel(ChannelsResponse channels, boolean saveLastChannel) {
        ARestService.WrapperCallback callback = new ARestService.WrapperCallback<SettingsWrapper>() {
            @Override
            public void failure(Call<SettingsWrapper> call, Throwable t) {
            }

            @Override
            public void success(SettingsWrapper settingsResponse) {
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    return;
                }
                SettingsHelper.onSettingsReceived(settingsResponse);
                ChannelController.INSTANCE.setUnlockChannelPeriod(settingsResponse.getUnlockChannelPeriod());
                ChannelController.INSTANCE.setIsClockAlwaysOn(settingsResponse.getIsClockAlwaysOn());

                updateChannelSettings(channels, settingsResponse);
                // Sorted after the merge so list positions match channel numbers for the index
                // math in controller and the picker.
                ChannelController.INSTANCE.sortChannelList();

                if (!saveLastChannel) {
                    String channelId = getIntent().getStringExtra("chan_id");
                    long epgStart = getIntent().getLongExtra("start", 0);
                    // A missing start reads as 0, so a missing id or a zero start falls back to
                    // the last channel. A known-format id that is not found plays nothing.
                    if (channelId != null && epgStart != 0) {
                        ChannelItem channel = ChannelController.INSTANCE.getChannelItemByID(channelId);
                        if (channel != null) {
                            ChannelController.INSTANCE.setChannel(channel);
                            int channelNumber = (int) channel.getChannelNumber();
                            // Index and selected channel are set together with the channel, so
                            // next and previous continue from the launched channel and it is
                            // restored at the next start.
                            ChannelController.INSTANCE.setCurrentSelectedChannelIndex(channelNumber - 1);
                            SettingsHelper.setSelectedChannel(channel.getId());
                            playEpg(channel, epgStart);
                        }
                    } else {
                        loadLastChannel();
                    }
                } else {
                    loadLastChannel();
                }
            }
        };
        MHApi.getInstance().getSettings(callback);
    }

    /**
     * Merges the server's channel map with saved channel preferences and device items in the
     * controller, sends settings back to the server, and only then mirrors the merged list into
     * the local database.
     */
    private void updateChannelSettings(ChannelsResponse mChannels, SettingsWrapper settings) {
        ArrayList<Channel> tempChannelsList = new ArrayList<>(mChannels.getData().values());

        Map<String, ChannelSettings> savedChannelPreffs = settings.getSavedChannelPreffs();
        List<DeviceSettingsChannelItem> savedDeviceSettingsItems = settings.getSavedDeviceSettingsItemList();

        ChannelController.INSTANCE.updateChannelSettings(tempChannelsList, savedChannelPreffs, savedDeviceSettingsItems);

        SettingsHelper.saveSettingsOnServer();
        fillDbWithChannels(ChannelController.INSTANCE.getChannelList());
    }

    private void fillDbWithChannels(List<ChannelItem> channels) {
        List<ChannelDbModel> dbChannels = DbModelMapperKt.mapChannelModel(channels);
        IDBManager dbManager = DBManager.Companion.getInstance(this);
        dbManager.updateChannels(dbChannels);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();

        boolean isLongPress = (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0;

        // Any key-down while the mini EPG shows without fast scroll, and left, right, soft-left or
        // unknown keys of either action, restart the 20 s hide so the overlay stays while in use.
        if ((event.getAction() == KeyEvent.ACTION_DOWN && isInMiniEpgMode && !fastScrollEnabled) || keyCode == KeyEvent.KEYCODE_SOFT_LEFT || keyCode == KeyEvent.KEYCODE_UNKNOWN || DPadKeyHelper.INSTANCE.isLeftNavigationEvent(keyCode) || DPadKeyHelper.INSTANCE.isRightNavigationEvent(keyCode)) {
            hideMiniEpgWithDelay(TIME_HIDE_MINI_EPG_ON_CLICK);
        }

        // While a guided-step chooser is open, keys go to it. Back-down is consumed, Back-up
        // closes all guided steps and clears the flag, and mini EPG mode is left in every case.
        if (mPlaybackFragment.isChooserFragmentOn()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return false;
                }
                GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(getSupportFragmentManager()).finishGuidedStepSupportFragments();
                mPlaybackFragment.setChooserFragmentOn(false);
            }
            isInMiniEpgMode = false;
            return super.dispatchKeyEvent(event);
        }

        // During the fade-out time after hideControlsOverlay or a closed menu, every remaining key
        // is consumed, so a press made while controls fade does not reach them.
        if ((System.currentTimeMillis() - menuClosedWithBackTimestamp) < getResources().getInteger(R.integer.lb_playback_controls_fade_out_ms)) {
            return true;
        }

        boolean isNumpadKeyEvent = DPadKeyHelper.INSTANCE.isNumberKeyEvent(keyCode);

        // Acts on key-up only; key-down is consumed too. When the mini EPG is not shown, it is
        // shown at once without focus.
        if (DPadKeyHelper.INSTANCE.isPlayPauseEvent(event.getKeyCode())) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (!isInMiniEpgMode) {
                    showControlsHandler.postDelayed(showControlsRunnable, 0);
                }
                mPlaybackFragment.togglePlayPause();
            }
            return true;
        }

        boolean isBackHandled = false;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_SETTINGS:
                if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                    hideControlsOverlay(false);
                    openSettings();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                // Down plays the previous channel and up the next, on key-up, and only with the
                // mini EPG and password view closed. Otherwise the key goes on to the overlay and
                // password handling below.
                if (!isPasswordView && event.getAction() == KeyEvent.ACTION_UP && !isInMiniEpgMode) {
                    controller.previousChanel();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (!isPasswordView && event.getAction() == KeyEvent.ACTION_UP && !isInMiniEpgMode) {
                    controller.nextChannel();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_PROG_YELLOW:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    openCategories();
                }
                return true;
            case KeyEvent.KEYCODE_GUIDE:
            case KeyEvent.KEYCODE_PROG_GREEN:
                if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                    TraceHelper.INSTANCE.startTrace("Epg Grid");
                    hideControlsOverlay(false);
                    openEpgGrid();
                }
                return true;
            case KeyEvent.KEYCODE_PROG_BLUE:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    openChannelsMenu();
                }
                return true;
            case KeyEvent.KEYCODE_LAST_CHANNEL:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    playLastShow();
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                // A long press opens the exit dialog once. Each dialog outcome, including
                // dismissal, clears the flag again.
                if (isLongPress && !isExitDialogShown) {
                    isExitDialogShown = true;
                    showConfirmExitDialog();
                }

                // A short Back press opens the main menu only once the overlay is hidden and the
                // open delay has passed since the last close. The key-up of a long press carries no
                // long-press flag, so the shown exit dialog is what stops it.
                if ((event.getAction() == KeyEvent.ACTION_UP) && shouldOpenChannelsOnBack() && !isLongPress && !isExitDialogShown) {
                    openMainMenu();
                }

                // With the overlay visible, every Back event stamps the guard and stops fast
                // scroll, but only the first key-down hides the overlay.
                if (mPlaybackFragment.isControlsOverlayVisible()) {
                    setNewTimestampForBackButton();
                    fastScrollEnabled = false;
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        hideControlsOverlay(true);
                    }
                }
                // No later branch returns for Back, so Back is consumed at the end of this method
                // rather than passed to super.dispatchKeyEvent.
                isBackHandled = true;
                break;

            default:
                break;
        }

        // Placed after the switch, so settings, menu, guide and colour keys still work over the
        // password view. Any other key goes to the layout first and to super only when the layout
        // declines it.
        if (isPasswordView && keyCode != KeyEvent.KEYCODE_BACK) {
            boolean passwordViewResult = passwordView.handleKeyEvent(event);
            return passwordViewResult ? passwordViewResult : super.dispatchKeyEvent(event);
        }

        // From full controls, these keys shrink the overlay to the 70% mini EPG with focus. With
        // the overlay hidden, or already fast scrolling, they enter fast scroll. Both cases hide
        // after 3 s; a mini EPG shown without fast scroll is left alone.
        if (DPadKeyHelper.INSTANCE.isPageDownNavigationEvent(keyCode) || DPadKeyHelper.INSTANCE.isPageUpNavigationEvent(keyCode) || DPadKeyHelper.INSTANCE.isLeftNavigationEvent(keyCode) || DPadKeyHelper.INSTANCE.isRightNavigationEvent(keyCode)) {
            boolean isControlsOverlayVisible = mPlaybackFragment.isControlsOverlayVisible();
            boolean isFullControlsShown = isControlsOverlayVisible && !isInMiniEpgMode;

            if (isFullControlsShown) {
                mPlaybackFragment.changeMiniEpgFocus(true);
                showMiniEpgAndHideWithDelay(TIME_SHORT_HIDE_MINI_EPG_FAST_SCROLL, FAST_SCROLL_CONTROLS_PRESENTER_PERCENT);
            } else if (!isControlsOverlayVisible || fastScrollEnabled) {
                fastScrollEnabled = true;
                showMiniEpgAndHideWithDelay(TIME_SHORT_HIDE_MINI_EPG_FAST_SCROLL, FAST_SCROLL_CONTROLS_PRESENTER_PERCENT);
                mPlaybackFragment.changeMiniEpgFocus(true);
            }
        }
        // While fast scrolling, centre-down hides the overlay and centre-up opens the full
        // controls for 20 s.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (fastScrollEnabled) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    hideControlsOverlay(false);
                    // hideControlsOverlay clears fastScrollEnabled, so it is set again here for
                    // the matching key-up, and its Back stamp cleared so the fade-out guard lets it pass.
                    fastScrollEnabled = true;
                    menuClosedWithBackTimestamp = 0;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    fastScrollEnabled = false;
                    showMiniEpgAndHideWithDelay(TIME_HIDE_MINI_EPG_ON_CLICK, FULL_CONTROLS_PRESENTER_PERCENT);
                }
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // Centre-down opens full controls, hiding after 3 s if they were opened from mini
                // EPG mode and after 20 s otherwise. Key-up marks mini EPG mode, so the return
                // passes later events to super.
                long delay = isInMiniEpgMode ? TIME_SHORT_HIDE_MINI_EPG_FAST_SCROLL : TIME_HIDE_MINI_EPG_ON_CLICK;
                mPlaybackFragment.showControlsOverlay(true, FULL_CONTROLS_PRESENTER_PERCENT);
                hideMiniEpgWithDelay(delay);
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                isInMiniEpgMode = true;
            }
            return (!isInMiniEpgMode || super.dispatchKeyEvent(event));
        }

        if (getIsItInCreatingPhase() && !isPasswordView) {
            return true;
        }

        if (isNumpadKeyEvent) {
            // Digits are handled on key-up; key-down returns false from the picker and goes to
            // super.
            return onNumpadKeyEvent(event) || super.dispatchKeyEvent(event);
        }

        return isBackHandled || super.dispatchKeyEvent(event);
    }

    private void playLastShow() {
        // A start of 0 is the default when nothing was saved, and then nothing plays. An unknown
        // id also ends in playIfUnlocked without playing.
        String channelId = appsPreferences.getString(LAST_CHANNEL_ID, EMPTY_STRING);
        long start = appsPreferences.getLong(LAST_EPG_START, 0);
        if (start != 0) {
            playIfUnlocked(channelId, start);
        }
    }

    private boolean shouldOpenChannelsOnBack() {
        long diff = System.currentTimeMillis() - menuClosedWithBackTimestamp;
        // Example: the overlay closed at time t. Back at t+1000 gives diff 1000, not above 1500,
        // so no menu opens; Back at t+2000 opens it.
        return !mPlaybackFragment.isControlsOverlayVisible() && !isInMiniEpgMode && diff > OPEN_MENU_DELAY;
    }

    private void showConfirmExitDialog() {
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.exit_tv_title)
                .setMessage(R.string.are_you_sure_exit_app)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    ExitAppUtil.INSTANCE.exitApp(this);
                    isExitDialogShown = false;
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> isExitDialogShown = false)
                .setOnDismissListener(dialog -> isExitDialogShown = false)
                .show();
    }

    /**
     * Returns false for key-down, so dispatchKeyEvent passes that half of the press to super.
     */
    public boolean onNumpadKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (channelPickerShown) {
                updateChannelPickerNumber(DPadKeyHelper.INSTANCE.getDigit(event.getKeyCode()));
            } else {
                showChannelPickerDialog(DPadKeyHelper.INSTANCE.getDigit(event.getKeyCode()));
            }
            return true;
        }

        return false;
    }

    /**
     * Called only while no picker is shown. A fresh Timer fires hideChannelPickerDialog 2 s later,
     * which plays the typed number.
     */
    public void showChannelPickerDialog(int num) {
        mChannelPicker.setText(String.valueOf(num));
        mChannelPicker.setVisibility(View.VISIBLE);
        channelPickerShown = true;
        mChannelPicker.requestFocusFromTouch();

        channelPickerTimer = new Timer();
        channelPickerTimerTask = new TimerTask() {
            @Override
            public void run() {
                hideChannelPickerDialog();
            }
        };

        channelPickerTimer.schedule(channelPickerTimerTask, 2000);
    }

    /**
     * Posted to the UI thread because the picker's Timer calls it from its own thread.
     */
    public void hideChannelPickerDialog() {
        MainActivity.this.runOnUiThread(() -> {
            mChannelPicker.setVisibility(View.GONE);
            channelPickerShown = false;
            CharSequence channelNumber = mChannelPicker.getText();

            if (channelNumber != null && channelNumber.length() > 0) {
                // Clamped to the list. With 50 channels, "7" gives position 6 and stays 6, "0"
                // gives -1 and becomes 0, and "99" gives 98 and becomes the last index, 49.
                int channelPosition = Integer.parseInt(channelNumber.toString()) - 1;

                if (ChannelController.INSTANCE.getChannelsList().size() > channelPosition + 1) {
                    channelPosition = channelPosition < 0 ? 0 : channelPosition;
                } else {
                    channelPosition = ChannelController.INSTANCE.getChannelsList().size() - 1;
                }

                // The picker state makes playChannelURI play a hidden channel instead of stepping
                // past it.
                playChannelState = ChannelPlayActionState.CHANNEL_PICKER;
                playChannelURI(channelPosition);
                // The text read above drives playback, so clearing it makes the next digit start a
                // new number.
                mChannelPicker.setText("");
            }
        });
    }

    /**
     * Appends up to three digits, for example "12" then 3 gives "123", while a fourth digit is
     * dropped. The task is cancelled and rescheduled on the same Timer, so the switch happens 2 s
     * after the latest digit.
     */
    public void updateChannelPickerNumber(int num) {
        String tempString = mChannelPicker.getText().toString();
        if (tempString.length() < MAX_NUMBERS_CHANNEL_LIST) {
            tempString = tempString + num;
            final String finalText = tempString;
            runOnUiThread(() -> mChannelPicker.setText(finalText));
        }
        channelPickerTimerTask.cancel();
        channelPickerTimerTask = new TimerTask() {
            @Override
            public void run() {
                hideChannelPickerDialog();
            }
        };
        channelPickerTimer.schedule(channelPickerTimerTask, 2000);
    }

    public void playChannelItem(ChannelItem channelItem) {
        // Resets goToLive before playing, and stores the id as the selected channel so it is
        // restored at the next start.
        goToLive = true;
        SettingsHelper.setSelectedChannel(channelItem.getId());
        playChannelURI(channelItem);
    }

    /**
     * Fragment callbacks from the controls. In fast scroll, a categories request is ignored and
     * the categories entry is kept hidden.
     */
    private OnControlsEventListener controlsKeyListener = new OnControlsEventListener() {
        @Override
        public void openCategories() {
            if(!fastScrollEnabled) {
                MainActivity.this.openCategories();
            }
        }

        @Override
        public void requestFocus(boolean hasFocus) {
            hasFocus = (fastScrollEnabled)?false:hasFocus;
            MainActivity.this.mPlaybackFragment.setCategoriesEntryVisibility(hasFocus);
        }
    };

    public interface OnControlsEventListener {
        void openCategories();

        void requestFocus(boolean hasFocus);
    }

    /**
     * Setting fastScrollEnabled lets left and right keep moving the mini EPG. Leaving mini mode
     * lets up and down still switch channels while it shows.
     */
    private void showMiniEpgWithoutFocus() {
        fastScrollEnabled = true;
        mPlaybackFragment.changeMiniEpgFocus(false, FAST_SCROLL_CONTROLS_PRESENTER_PERCENT);
        hideMiniEpgWithDelay(TIME_SHORT_HIDE_MINI_EPG_FAST_SCROLL);
        isInMiniEpgMode = false;
    }

    public void playEpg(ChannelItem selectedChannelItem, long epgStartTime) {
        // The outgoing show is saved before the fragment switches to the new programme, so the
        // last-channel key can return to it.
        saveLastPlayedShow(ChannelController.INSTANCE.getChannel());
        hideControlsOverlay(false);
        mPlaybackFragment.playEpgFromChannel(selectedChannelItem, epgStartTime);
    }

    public void playChannelURI(ChannelItem channelItem) {
        hideControlsOverlay(false);
        mPlaybackFragment.playChannel(channelItem);
    }

    /**
     * Stores only while the fragment has a current programme. The two applies write the id and
     * that programme's start.
     */
    private void saveLastPlayedShow(ChannelItem chan) {
        if (mPlaybackFragment.getVideo() != null) {
            appsPreferences.edit().putString(LAST_CHANNEL_ID, chan.getId()).apply();
            appsPreferences.edit().putLong(LAST_EPG_START, mPlaybackFragment.getVideo().getStart()).apply();
        }
    }

    public void startShowControlsRunnable() {
        showControlsHandler.postDelayed(showControlsRunnable, DELAY_MILLIS_ONE_SEC);
    }

    /**
     * If no channel in the response has access 1, the subscription-inactive screen replaces the
     * task. Otherwise loading continues with the device settings.
     */
    protected void getAvailableChannels(boolean saveLastChannel) {
        ARestService.WrapperCallback callback = new ARestService.WrapperCallback<ChannelsResponse>() {
            @Override
            public void failure(Call<ChannelsResponse> call, Throwable t) {

            }

            @Override
            public void success(ChannelsResponse channelsResponse) {
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    return;
                }
                ArrayList<Channel> tempChannelsList = new ArrayList<>(channelsResponse.getData().values());
                if (!isThereChannelsWithAccess(tempChannelsList)) {
                    startSubscriptionInactiveActivity();
                } else {
                    getSettingsLoadLastChannel(channelsResponse, saveLastChannel);
                }
            }
        };
        MHApi.getInstance().getAvailableChannels(callback);
    }

    /**
     * True when any channel has access exactly 1. An empty list, or one with other access values
     * only, gives false.
     */
    public boolean isThereChannelsWithAccess(ArrayList<Channel> tempChannelsList) {
        boolean isThereChannelsWithAccess = false;
        for (Channel tempChannel : tempChannelsList) {
            if (tempChannel.getAccess() == 1) {
                isThereChannelsWithAccess = true;
            }
        }
        return isThereChannelsWithAccess;
    }

    protected void getCategories() {
        ARestService.WrapperCallback callback = new ARestService.WrapperCallback<Map<String, ChannelCategoryWrapper>>() {
            @Override
            public void failure(Call<Map<String, ChannelCategoryWrapper>> call, Throwable t) {

            }

            @Override
            public void success(Map<String, ChannelCategoryWrapper> categoriesResponse) {
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    return;
                }
                ChannelController.INSTANCE.onCategoriesReceived(categoriesResponse);
            }
        };
        MHApi.getInstance().getChannelCategories(callback);
    }

    /**
     * Showing cancels a pending hide and takes effect at once. Hiding waits 500 ms and happens
     * only if some view then has focus; otherwise the layout and isPasswordView stay as they were.
     */
    public void changeMainView(boolean passwordView) {
        if (passwordView) {
            hidePasswordViewHandler.removeCallbacksAndMessages(null);
            isPasswordView = true;
            this.passwordView.setVisibility(View.VISIBLE);
        } else {
            hidePasswordViewHandler.postDelayed(() -> {
                if (getCurrentFocus() != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    this.passwordView.setVisibility(View.GONE);
                    isPasswordView = false;
                }
            }, DELAY_MILLIS_HIDE_PASS_VIEW);
        }
    }

    /**
     * Sets index and current channel as a play would, so next and previous continue from the
     * locked channel.
     */
    public void showPasswordView(ChannelItem selectedChannel) {
        hideSubscriptionNeededView();
        int channelPos = (int) selectedChannel.getChannelNumber();
        ChannelController.INSTANCE.setCurrentSelectedChannelIndex(channelPos - 1);
        ChannelController.INSTANCE.setChannel(selectedChannel);
        changeMainView(true);
        passwordView.updateChannelLogo(selectedChannel);
        passwordView.showPassword(selectedChannel);
    }

    public boolean getIsItInCreatingPhase() {
        return isItInCreatingPhase;
    }

    public void setIsItInCreatingPhase(boolean isItInCreatingPhase) {
        this.isItInCreatingPhase = isItInCreatingPhase;
    }

    public boolean isSubscriptionViewVisible() {
        return isSubscriptionViewVisible;
    }

    public EPG getCurrentEpg() {
        return mPlaybackFragment.getVideo();
    }

    /**
     * Passes the current programme's channel id and times to the menu activity. Unlike the other
     * menus, categories include the channel id.
     */
    public void openCategories() {
        TraceHelper.INSTANCE.addNewTrace("Categories - Menu", true);
        hideOtherMenusAndControls();
        Intent intent = new Intent(this, ChannelsMenuActivity.class);
        EPG currEpg = getCurrentEpg();
        if (currEpg != null) {
            intent.putExtra(SELECTED_CHANNEL_KEY, currEpg.getChan_id());
            intent.putExtra("current_epg_start", currEpg.getStart());
            intent.putExtra("current_epg_end", currEpg.getStop());
        }
        intent.putExtra(CHANNELS_MENU_STATE, 3);
        startActivityForResult(intent, 457);
    }

    public void openChannelsMenu() {
        TraceHelper.INSTANCE.addNewTrace("Channel List : all categories", true);
        hideOtherMenusAndControls();
        EPG currEpg = getCurrentEpg();
        Intent intent = new Intent(this, ChannelsMenuActivity.class);
        if (currEpg != null) {
            intent.putExtra("current_epg_start", currEpg.getStart());
            intent.putExtra("current_epg_end", currEpg.getStop());
        }
        intent.putExtra(CHANNELS_MENU_STATE, 1);
        startActivityForResult(intent, 455);
    }

    private void openSettings() {
        hideOtherMenusAndControls();
        toggleClock(2);
        Intent intent = new Intent(this, ChannelsMenuActivity.class);
        EPG currEpg = getCurrentEpg();
        if (currEpg != null) {
            intent.putExtra("current_epg_start", currEpg.getStart());
            intent.putExtra("current_epg_end", currEpg.getStop());
        }
        intent.putExtra(OPEN_SETTINGS, true);
        intent.putExtra(CHANNELS_MENU_STATE, 4);
        startActivityForResult(intent, 455);
    }

    /**
     * Actions not listed here are ignored.
     */
    private void openScreen(String action) {
        // Manage the intents
        switch (action) {
            case ACTION_OPEN_MAIN_MENU:
                openMainMenu();
                break;
            case ACTION_OPEN_CATEGORIES:
                openCategories();
                break;
            case ACTION_OPEN_SEARCH:
                openSearch();
                break;
            case ACTION_OPEN_SETTINGS:
                openSettings();
                break;
            case ACTION_OPEN_AUDIO:
                showChannelsSettingsChooser(C.TRACK_TYPE_AUDIO);
                break;
            case ACTION_OPEN_SUBTITLES:
                showChannelsSettingsChooser(C.TRACK_TYPE_TEXT);
                break;
            case ACTION_OPEN_CHANNEL_LIST:
                openChannelsMenu();
                break;
            case ACTION_OPEN_EPG_GRID:
                TraceHelper.INSTANCE.startTrace("Epg Grid");
                openEpgGrid();
                break;
        }
    }

    private void openMainMenu() {
        hideOtherMenusAndControls();
        toggleClock(2);
        Intent intent = new Intent(this, ChannelsMenuActivity.class);
        EPG currEpg = getCurrentEpg();
        if (currEpg != null) {
            intent.putExtra("current_epg_start", currEpg.getStart());
            intent.putExtra("current_epg_end", currEpg.getStop());
        }
        intent.putExtra(CHANNELS_MENU_STATE, -1);
        startActivityForResult(intent, 455);
    }

    private void openSearch() {
        hideOtherMenusAndControls();
        Intent intent = new Intent(this, ChannelsMenuActivity.class);
        EPG currEpg = getCurrentEpg();
        if (currEpg != null) {
            intent.putExtra("current_epg_start", currEpg.getStart());
            intent.putExtra("current_epg_end", currEpg.getStop());
        }
        intent.putExtra(CHANNELS_MENU_STATE, 2);
        startActivity(intent);
    }

    private void hideOtherMenusAndControls() {
        hideControlsOverlay(false);
        closeChooserFragmentIfOn();
    }

    @Subscribe
    public void handleClock(HandleClockEvent handleClockEvent) {
        // The event's state value is forwarded unchanged to the fragment's clock.
        toggleClock(handleClockEvent.getToggleState());
    }

    public void toggleClock(int toggleState) {
        mPlaybackFragment.toggleClock(toggleState);
    }

    /**
     * The flag is cleared before onBackPressed, so that press is not again routed as a chooser
     * key.
     */
    private void closeChooserFragmentIfOn() {
        if (mPlaybackFragment.isChooserFragmentOn()) {
            mPlaybackFragment.setChooserFragmentOn(false);
            onBackPressed();
        }
    }

    private void handleResultOkToOpenEpg(Intent data) {
        // A missing start extra defaults to the current server time from ServerTimeHelper.
        playIfUnlocked(data.getStringExtra(SELECTED_CHANNEL_KEY), data.getLongExtra(SELECTED_EPG_START_KEY, ServerTimeHelper.getCurrentTimeInSecconds()));
    }

    /**
     * Same gate as a live switch. An unlocked play is followed by the mini EPG shown without
     * focus, and an unknown id does nothing.
     */
    private void playIfUnlocked(String channelId, long epgStartTime) {
        ChannelItem selectedChannelItem = ChannelController.INSTANCE.getChannelById(channelId);
        if (selectedChannelItem == null) {
            return;
        }
        if (selectedChannelItem.getAccess() == 0) {
            showSubscriptionNeededView(selectedChannelItem);
        } else {
            if (selectedChannelItem.isLocked()) {
                showPasswordView(selectedChannelItem);
            } else {
                playEpg(selectedChannelItem, epgStartTime);
                showControlsHandler.postDelayed(showControlsRunnable, 0);
            }
        }
    }

    public void showChannelsSettingsChooser(int optionType) {
        mPlaybackFragment.showChannelChooser(optionType);
    }

    @Override
    protected void playChannel(String channelId) {
        // Plays the channel from the current server time, passing the access and lock checks.
        playIfUnlocked(channelId, ServerTimeHelper.getCurrentTimeInSecconds());
    }

    @Subscribe
    public void onMenuClosed(CloseMenuEvent event){
        setNewTimestampForBackButton();
    }

    public void setNewTimestampForBackButton() {
        menuClosedWithBackTimestamp = System.currentTimeMillis();
    }

    /**
     * Starts at 0, so neither the fade-out guard nor the menu delay applies before the first
     * close.
     */
    long menuClosedWithBackTimestamp;

    public void openEpgGrid() {
        hideOtherMenusAndControls();
        EPG currEpg = getCurrentEpg();
        Intent intent = new Intent(this, ChannelsMenuActivity.class);
        if (currEpg != null) {
            intent.putExtra("current_epg_start", currEpg.getStart());
            intent.putExtra("current_epg_end", currEpg.getStop());
        }
        intent.putExtra(CHANNELS_MENU_STATE, 5);
        startActivityForResult(intent, 456);
    }

    /**
     * On the event of the password unlock. If it was the last played show - play it
     */
    @Subscribe
    public void unlockCurrentChannel(UnlockChannelEvent unlockChannelEvent){
        ChannelItem lastChannel = ChannelController.INSTANCE.getChannelByIndex(ChannelController.INSTANCE.getLastPlayedChannelIndex());
        // Plays only when the unlocked channel has the same id as the channel at the last played
        // index; other unlocks are ignored here.
        if (lastChannel != null && (unlockChannelEvent.getChannel().getId()).equals(lastChannel.getId())) {
            playChannelItem(unlockChannelEvent.getChannel());
        }
    }

    private void startSubscriptionInactiveActivity() {
        Intent intent = new Intent(this, SubscriptionInactiveActivity.class);
        // CLEAR_TASK with NEW_TASK removes this activity and the rest of the task behind the new
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * An HTTP 400 from the media source refreshes the channels' access flags before deciding what
     * to show. Other HTTP response codes stop without a restart, and every other error restarts
     * the last played channel.
     */
    class PlayerErrorListener implements PlaybackFragment.PlayerErrorListener {
        @Override
        public void onPlayerError(Exception error) {
            if (!(error instanceof ExoPlaybackException)) {
                return;
            }
            ExoPlaybackException playerError = (ExoPlaybackException)error;
            if (playerError.type == ExoPlaybackException.TYPE_SOURCE) {
                IOException sourceException = playerError.getSourceException();
                if (sourceException instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException responseException = (HttpDataSource.InvalidResponseCodeException)sourceException;
                    // Response codes other than 400 reach the return below without restarting
                    // playback.
                    if (responseException.responseCode == 400) {
                        // only retry while the playback fragment is active
                        if (!mPlaybackFragment.isResumed() || mPlaybackFragment.isRemoving()) return;
                        ARestService.WrapperCallback callback = new ARestService.WrapperCallback<ChannelsResponse>() {
                            @Override
                            public void failure(Call<ChannelsResponse> call, Throwable t) {
                                // A failed refresh still restarts the last channel, unless the
                                // activity is destroyed.
                                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                                    return;
                                }
                                mPlaybackFragment.restartLastPlayedChannel();
                            }
                            @Override
                            public void success(ChannelsResponse channelsResponse) {
                                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                                    return;
                                }
                                // update local channel items
                                for (Channel channel: channelsResponse.getData().values()) {
                                    ChannelItem channelItem = ChannelController.INSTANCE.getChannelById(channel.getId());
                                    if (channelItem != null) {
                                        // Only the access value is copied; channels the controller
                                        // does not know are skipped.
                                        channelItem.setAccess(channel.getAccess());
                                    }
                                }
                                // check if there are no channels available
                                Boolean noChannelsAvailable = true;
                                for (ChannelItem channelItem: ChannelController.INSTANCE.getChannelList()) {
                                    if (channelItem.getAccess() == 1) {
                                        noChannelsAvailable = false;
                                        break;
                                    }
                                }

                                if (noChannelsAvailable) {
                                    startSubscriptionInactiveActivity();
                                    return;
                                }

                                // show subscription card or resume current channel
                                ChannelItem currentChannel = ChannelController.INSTANCE.getChannel();
                                // A current channel now at access 0 gets the subscription card
                                // instead of another playback attempt.
                                if (ChannelController.INSTANCE.getChannel().getAccess() == 0) {
                                    showSubscriptionNeededView(currentChannel);
                                } else {
                                    mPlaybackFragment.restartLastPlayedChannel();
                                }
                            }
                        };
                        MHApi.getInstance().getAvailableChannels(callback);
                    }
                    return;
                }
            }
            // just resume here for any other errors
            mPlaybackFragment.restartLastPlayedChannel();
        }
    }
}
