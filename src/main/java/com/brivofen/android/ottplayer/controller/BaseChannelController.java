/*
 * Keeps the app's in-memory channel list and per-channel settings, and rebuilds that list from
 * channels fetched through MHApi, merged with a settings map, a device-settings list or defaults.
 * updateChannelSettings picks the merge path. The settings and device paths sort known channels by
 * number, renumber them 1..n and then insert first-seen channels by their backend position,
 * calling the HasNewChannelsListener once per such channel; the default path numbers channels in
 * received order. The restore methods fetch channels asynchronously, reset parts of this state and
 * then save settings back through SettingsHelper and MHApi. Temporary unlocks live in a
 * channel-id-to-time map that is loaded from shared preferences at construction and saved back as
 * JSON.
 */
package com.brivofen.android.ottplayer.controller;

import android.app.ActivityManager;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivofen.android.ottplayer.HandleClockEvent;
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper;
import com.brivofen.android.ottplayer.analytics.AnalyticsManager;
import com.brivofen.android.ottplayer.backend.rest.model.Channel;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings;
import com.brivofen.android.ottplayer.backend.rest.model.DeviceSettingsChannel;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.leanback.categories.CategoriesBrowseFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsListBrowseFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.DefaultSettingsChangedEvent;
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.model.ChannelSettings;
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public abstract class BaseChannelController {
    /**
     * Optional; when set, it is called once for every channel that arrives without stored settings
     * during a merge, so one refresh can fire it several times.
     */
    private HasNewChannelsListener newChannelsListener;
    /**
     * Index into channelsList; the setter does no bounds check, so getCurrentChannel returns null
     * when this falls outside the list.
     */
    private int currentSelectedChannelIndex = 0;
    /**
     * Holds the previous selection and is updated only by setCurrentSelectedChannelIndex.
     */
    private int lastPlayedChannelIndex = 0;

    /**
     * 5 * 60 * 1000 = 300000; added to a stored unlock time from ServerTimeHelper.getCurrentTime()
     * to get the moment a temporary unlock expires.
     */
    public static final long DEFAULT_TEMPORARY_UNLOCK_PERIOD = 5 * 60 * 1000L;
    private static final int THUMBNAIL_TIME_OFFSET = 240; //4 minutes
    private static final int THUMBNAIL_TIME_OFFSET_LIVE = 10;
    private String vodToLoadChannelID;
    /**
     * Boxed, so the setter accepts null; getUnlockChannelPeriod falls back to the default then,
     * but isTemporaryUnlocked and cleanTemporaryUnlockList add this field directly.
     */
    private Long unlockChannelPeriod = DEFAULT_TEMPORARY_UNLOCK_PERIOD;
    /**
     * Shared-preferences key under which the temporary-unlock map is stored as JSON.
     */
    private static final String _TEMP_UNLOCK_KEY = "temp_unlock";
    /**
     * Held on its own and not tied to currentSelectedChannelIndex; only setChannel changes it.
     */
    private ChannelItem channel;
    private DefaultSettings defaultSettings = new DefaultSettings();
    /**
     * Start values come from the two browse fragments' defaults until a screen stores a new
     * position.
     */
    private int channelCategoryPosition = ChannelsListBrowseFragment.getDEFAULT_SELECTED_POSITION();
    private int categoryPosition = CategoriesBrowseFragment.getDEFAULT_SELECTED_POSITION();
    private boolean isClockAlwaysOn;

    /**
     * Replaced as a whole by onCategoriesReceived; getCategories reads it into a fresh sorted
     * list.
     */
    private Map<String, ChannelCategoryWrapper> categories = new HashMap<>();

    /**
     * The one list every lookup reads; the merge and restore methods clear and refill this same
     * object instead of assigning a new list, so callers holding the reference from
     * getChannelsList see the new contents.
     */
    private  ArrayList<ChannelItem> channelsList = new ArrayList<>();

    /**
     * Maps a channel id to the server time at which it was temporarily unlocked; the load and
     * clean steps swap in new map objects.
     */
    private Map<String, Long> temporaryUnlockedChannels = new HashMap<>();

    public BaseChannelController() {
        // Field initializers have already run here, so the expired-entry cleanup inside this call
        // uses the default unlock period, not one set later.
        getTempUnlockChannelsMapFromPreffs();
    }

    public DefaultSettings getDefaultSettings() {
        return defaultSettings;
    }

    public void setDefaultSettings(DefaultSettings defaultSettings) {
        this.defaultSettings = defaultSettings;
    }

    public int getChannelCategoryPosition() {
        return channelCategoryPosition;
    }

    public void setChannelCategoryPosition(int channelCategoryPosition) {
        this.channelCategoryPosition = channelCategoryPosition;
    }

    public int getCategoryPosition() {
        return categoryPosition;
    }

    public void setCategoryPosition(int mainCategoryPosition) {
        this.categoryPosition = mainCategoryPosition;
    }

    public void setUnlockChannelPeriod(Long unlockChannelPeriod) {
        this.unlockChannelPeriod = unlockChannelPeriod;
    }

    // Returns the index of the channel with the given id, or -1 if there is none
    public int getChannelIndexByID(String id) {
        for (ChannelItem channelItem : channelsList) {
            if (channelItem.getId().equals(id)) {
                return channelsList.indexOf(channelItem);
            }
        }

        return -1;
    }

    /**
     * Returns the 1-based index, within the category's channel list, of the first visible channel
     * carrying the given number, or 0 when there is none. Hidden channels still count toward the
     * index, because the list being indexed is unfiltered.
     */
    public int getChannelPositionByCategory(long categoryId, int number) {
        int result = 0;
        List<ChannelItem> channelsByCategory = getChannelsByCategory(categoryId);
        for (ChannelItem channelItem : channelsByCategory) {
            if (channelItem.getChannelNumber() == number && channelItem.isVisible()) {
                return channelsByCategory.indexOf(channelItem) + 1;
            }
        }

        return result;
    }

    /**
     * Out-of-range indices give category 0 instead of throwing.
     */
    public long getChannelCategoryId(int channelIndex) {
        if (channelIndex < 0 || channelIndex >= channelsList.size()) {
            return 0;
        }

        ChannelItem channelItem = channelsList.get(channelIndex);

        return channelItem.getCategory();
    }

    /**
     * Picks the visible channel in the category whose number is the last one not above currChannel
     * and returns its index among the visible numbers. Example: visible numbers [3, 5, 8] and
     * currChannel 6 give result 5 and index 1.
     */
    public int getApproximateIndex(int currChannel, long catNumber) {
        ArrayList<Integer> channelNumbers = new ArrayList<>();
        int result = 0;
        List<ChannelItem> channelsList = getChannelsByCategory(catNumber);
        for (ChannelItem channel : channelsList) {
            if (channel.isVisible()) {
                channelNumbers.add(channel.getChannelNumber());
            }
        }

        for (int channelNumber : channelNumbers) {
            // In list order the last qualifying number wins, which is the largest one only when
            // the category list is sorted by number.
            if (channelNumber <= currChannel) {
                result = channelNumber;
            }
        }

        // When no number is at most currChannel, result stays 0 and indexOf gives -1 unless some
        // visible channel carries number 0.
        return channelNumbers.indexOf(result);
    }

    /**
     * Unlike getChannelById, an unknown id falls back to the first channel; null comes back only
     * when the list is empty.
     */
    public ChannelItem getChannelItemByID(String id) {
        for (ChannelItem channelItem : channelsList) {
            if (channelItem.getId().equals(id)) {
                return channelItem;
            }
        }

        return channelsList.isEmpty() ? null : channelsList.get(0);
    }

    public String getVodToLoadChannelID() {
        return vodToLoadChannelID;
    }

    public void setVodToLoadChannelID(String vodToLoadChannelID) {
        this.vodToLoadChannelID = vodToLoadChannelID;
    }

    public int getCurrentSelectedChannelIndex() {
        return currentSelectedChannelIndex;
    }

    public ChannelItem getCurrentChannel() {
        if (currentSelectedChannelIndex < 0 || currentSelectedChannelIndex >= channelsList.size()) {
            return null;
        }


        return channelsList.get(currentSelectedChannelIndex);
    }

    public int getLastPlayedChannelIndex() {
        return lastPlayedChannelIndex;
    }

    public void setCurrentSelectedChannelIndex(int currentSelectedChannelIndex) {
        // The old selection must be saved before it is overwritten, so that it becomes the last
        // played index.
        this.lastPlayedChannelIndex = this.currentSelectedChannelIndex;
        this.currentSelectedChannelIndex = currentSelectedChannelIndex;
    }

    public ArrayList<ChannelItem> getChannelsList() {
        return channelsList;
    }

    /**
     * Builds one device-settings entry per channel from its channel info and its visibility, lock,
     * time-shift and number settings. Returns null only when channelsList is null.
     */
    public ArrayList<DeviceSettingsChannelItem> getDeviceSettingsChannelList(boolean isAdaptiveStreaming) {
        if (channelsList == null) {
            return null;
        }

        ArrayList<DeviceSettingsChannelItem> deviceChannels = new ArrayList<>();
        for (ChannelItem channelItem : channelsList) {
            DeviceSettingsChannel deviceSettingsChannel = DeviceSettingsChannel.getDeviceSettingsChannelFromChannel(channelItem, isAdaptiveStreaming);

            // While a temporary unlock is active the entry reports locked as true; otherwise the
            // channel's own lock flag is used.
            boolean locked = isTemporaryUnlocked(channelItem.getId()) ? true : channelItem.isLocked();

            ChannelSettings settings = new ChannelSettings(channelItem.isVisible(), locked, channelItem.isTimeShiftAllowed(), channelItem.getChannelNumber());
            DeviceSettingsChannelItem deviceSettingsChannelItem = new DeviceSettingsChannelItem(deviceSettingsChannel, settings);
            deviceChannels.add(deviceSettingsChannelItem);
        }

        return deviceChannels;
    }

    public ArrayList<ChannelItem> getChannelList() {
        return channelsList;
    }

    public void onCategoriesReceived(Map<String, ChannelCategoryWrapper> mapListChannelCategoryWrapper) {
        // Clearing first means categories missing from the new map do not survive.
        categories.clear();
        categories.putAll(mapListChannelCategoryWrapper);
    }

    public List<ChannelCategoryWrapper> getCategories() {
        List<ChannelCategoryWrapper> channelsCategoryList = new ArrayList<>();
        channelsCategoryList.addAll(categories.values());
        if (!channelsCategoryList.isEmpty()) {
            // Sorts by category id read as an integer, so "10" comes after "9"; a non-numeric id
            // makes Integer.parseInt throw NumberFormatException.
            Collections.sort(channelsCategoryList, (lhs, rhs) ->
                    Integer.parseInt(lhs.getCategoryId()) - Integer.parseInt(rhs.getCategoryId()));
        }

        return channelsCategoryList;
    }

    public ChannelItem getChannel() {
        return channel;
    }

    public void setChannel(ChannelItem channel) {
        this.channel = channel;
    }

    public void setOnNewChannelsListener(HasNewChannelsListener newChannelsListener) {
        this.newChannelsListener = newChannelsListener;
    }

    public interface HasNewChannelsListener {
        void onNewChannels();
    }

    public void updateChannelSettings(ArrayList<Channel> channels, Map<String, ChannelSettings> settings, List<DeviceSettingsChannelItem> devicesChannelsList) {
        // A non-empty settings map takes precedence over the device list; only when both are null
        // or empty are channels filled with defaults.
        if ((settings == null || settings.isEmpty()) && (devicesChannelsList == null || devicesChannelsList.isEmpty())) {
            fillChannelListWithDefaultSettings(channels);
        } else if (settings != null && !settings.isEmpty()) {
            updateChannelItemList(channels, settings);
        } else {
            updateDeviceChannelItemList(channels, devicesChannelsList);
        }
    }

    /**
     * Resets the PIN, unlock period, clock mode, time zone and default audio, video and subtitles.
     * setDefaultPin is asynchronous, so the PIN update can land after this method returns.
     */
    public void restoreGlobalSettings() {
        setDefaultPin();
        setUnlockChannelPeriod(DEFAULT_TEMPORARY_UNLOCK_PERIOD);
        clockInMenu();
        // Writes a fixed time-zone id into app preferences under "current_timezone".
        SharedPreferencesHelper.getAppPrefs().edit().putString("current_timezone", "Europe/Sofia").apply();
        defaultSubsAudioVideo();
    }

    /**
     * Rebuilds every channel with default settings from a fresh channel fetch, resets EPG
     * preferences and the global settings, saves to the server, and after a successful save wipes
     * the app's local data.
     */
    public void restoreAllSettings(final Context context) {
        ARestService.WrapperCallback<ChannelsResponse> callback = new ARestService.WrapperCallback<ChannelsResponse>() {
            @Override
            public void success(final ChannelsResponse response) {
                ArrayList<Channel> channels = new ArrayList<>(response.getData().values());

                // An empty response leaves the current list and settings unchanged and saves
                // nothing.
                if (channels.isEmpty()) {
                    return;
                }

                fillChannelListWithDefaultSettings(channels);

                EPGController epgController = EPGController.getInstance();
                epgController.resetEpgPreffs();
                setDefaultPin();
                defaultSubsAudioVideo();
                setUnlockChannelPeriod(DEFAULT_TEMPORARY_UNLOCK_PERIOD);
                clockInMenu();

                SettingsHelper.saveSettingsOnServer(new ARestService.WrapperCallback<Void>() {
                    @Override
                    public void success(Void deviceSettings) {
                        // clearApplicationUserData runs only after the server save succeeds, so
                        // the restored settings are stored remotely before local data is wiped; a
                        // failed save leaves local data in place.
                        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        am.clearApplicationUserData();
                    }

                    @Override
                    public void failure(Call<Void> call, Throwable t) {

                    }
                });
            }

            @Override
            public void failure(Call<ChannelsResponse> call, Throwable t) {

            }
        };

        MHApi.getInstance().getAvailableChannels(callback);
    }

    /**
     * Restores one group of channel settings from a fresh fetch: id 5 renumbers channels in server
     * order, id 6 makes every channel visible, and any other id copies the server's lock flags.
     */
    public void restoreChannelSettings(final Long id) {
        ARestService.WrapperCallback<ChannelsResponse> callback = new ARestService.WrapperCallback<ChannelsResponse>() {
            @Override
            public void success(final ChannelsResponse response) {
                ArrayList<Channel> channels = new ArrayList<>(response.getData().values());
                // The copy is taken before channelsList is cleared, because each branch refills
                // channelsList from these same ChannelItem objects.
                ArrayList<ChannelItem> channelItems = (ArrayList<ChannelItem>)channelsList.clone();
                List<Channel> updatedChannelList = getUpdatedChannelList(channels);
                channelsList.clear();
                // Comparing a Long with a long literal unboxes id, so a null id throws
                // NullPointerException here.
                if (id == 5L) {
                    reorder(updatedChannelList, channelItems);
                } else if (id == 6L) {
                    changeVisibility(channelItems);
                } else {
                    changeLockState(updatedChannelList, channelItems);
                }

                // The rebuilt list is saved once, whichever branch ran.
                SettingsHelper.saveSettingsOnServer();
            }

            @Override
            public void failure(Call<ChannelsResponse> call, Throwable t) {

            }
        };
        MHApi.getInstance().getAvailableChannels(callback);
    }

    /**
     * Resets one per-channel media setting to the server's value: id 10 subtitles, id 11 audio,
     * and any other id sets video resolution to "auto". It then notifies listeners through
     * DefaultSettingsChangedEvent and saves both the global defaults and the channel settings.
     */
    public void restoreIndividualSettings(final Long id) {
        ARestService.WrapperCallback<ChannelsResponse> callback = new ARestService.WrapperCallback<ChannelsResponse>() {
            @Override
            public void success(final ChannelsResponse response) {
                ArrayList<Channel> channels = new ArrayList<>(response.getData().values());
                List<Channel> updatedChannelList = getUpdatedChannelList(channels);
                if (id == 10L) {
                    changeChannelSubs(updatedChannelList);
                } else if (id == 11L) {
                    changeChannelAudio(updatedChannelList);
                } else {
                    changeChannelVideo();
                }

                EventBus.getDefault().post(new DefaultSettingsChangedEvent());

                MHApi.getInstance().saveGlobalSettings(defaultSettings);
                SettingsHelper.saveSettingsOnServer();
            }

            @Override
            public void failure(Call<ChannelsResponse> call, Throwable t) {

            }
        };
        MHApi.getInstance().getAvailableChannels(callback);
    }

    /**
     * For each matching channel, takes the server's subtitles and clears the user-changed flag, so
     * later merges treat the value as not chosen by the user.
     */
    private void changeChannelSubs(List<Channel> subtitlesToChange) {
        for (Channel channel : subtitlesToChange) {
            for (ChannelItem channelItem : channelsList) {
                if (channel.getId().equals(channelItem.getId())) {
                    channelItem.setAreSubtitlesChangedByUser(false);
                    channelItem.setSubtitles(channel.getSubtitles());
                }
            }
        }
    }

    /**
     * Same pattern as subtitles, for the audio track.
     */
    private void changeChannelAudio(List<Channel> audioToChange) {
        for (Channel channel : audioToChange) {
            for (ChannelItem channelItem : channelsList) {
                if (channel.getId().equals(channelItem.getId())) {
                    channelItem.setAudioIsChangedByUser(false);
                    channelItem.setAudio(channel.getAudio());
                }
            }
        }
    }

    /**
     * Needs no server data; every channel goes back to "auto" resolution with the user-changed
     * flag cleared.
     */
    private void changeChannelVideo() {
        for (ChannelItem channelItem : channelsList) {
            channelItem.setVideoIsChangedByUser(false);
            channelItem.setResolution("auto");
        }
    }

    /**
     * Appends items to channelsList in server order and numbers them by their server position.
     * Example: server order [B, X, A] where X has no local item gives B number 1 and A number 3;
     * local items missing from the server list are dropped.
     */
    private void reorder(List<Channel> reorderedChannelList, ArrayList<ChannelItem> channelItems ) {
        int counter = 1;
        for (Channel channel : reorderedChannelList) {
            for (ChannelItem channelItem : channelItems) {
                if (channel.getId().equals(channelItem.getId())) {
                    channelItem.setChannelNumber(counter);
                    channelsList.add(channelItem);
                }
            }
            // Incremented for every server channel, matched or not, so unmatched server channels
            // leave gaps in the numbering.
            counter++;
        }
    }

    /**
     * Keeps every item in its previous order and only sets it visible.
     */
    private void changeVisibility(ArrayList<ChannelItem> channelItems) {
        for (ChannelItem channelItem : channelItems) {
            channelItem.setVisible(true);
            channelsList.add(channelItem);
        }
    }

    /**
     * Keeps the previous local order but only items the server still lists, each taking the
     * server's lock flag.
     */
    private void changeLockState(List<Channel> channels, ArrayList<ChannelItem> channelItems) {
        for (ChannelItem channelItem : channelItems) {
            for (Channel channel : channels) {
                if (channel.getId().equals(channelItem.getId())) {
                    channelItem.setLocked(channel.isLocked());
                    channelsList.add(channelItem);
                }
            }
        }
    }

    /**
     * Fetches the account's default PIN, writes it to every channel currently in the list and then
     * saves it back as the global PIN. Nothing happens on failure.
     */
    private void setDefaultPin() {
        MHApi.getInstance().getUserPin(new ARestService.WrapperCallback<ChannelDefaultPinWrapper>() {
            @Override
            public void success(ChannelDefaultPinWrapper channelDefaultPinWrapper) {
                String defaultPin = channelDefaultPinWrapper.getData().getDefaultPin();
                updateGlobalChannelPin(defaultPin);

                GlobalChannelSettings globalChannelSettings = new GlobalChannelSettings(defaultPin);
                MHApi.getInstance().saveUserPin(globalChannelSettings);
            }

            @Override
            public void failure(Call<ChannelDefaultPinWrapper> call, Throwable t) {

            }
        });
    }

    /**
     * All three defaults get the same "und" value and are pushed to the server at once.
     */
    private void defaultSubsAudioVideo() {
        defaultSettings.setAudio("und");
        defaultSettings.setVideo("und");
        defaultSettings.setSubtitles("und");
        MHApi.getInstance().saveGlobalSettings(defaultSettings);
    }

    private void clockInMenu() {
        isClockAlwaysOn = false;
        // Posts HandleClockEvent so subscribers react to the change in clock mode.
        EventBus.getDefault().post(new HandleClockEvent(0));
    }

    /**
     * Replaces the list with fresh items numbered 1..n in the order the (possibly reshaped)
     * channels arrive. Null or empty input leaves the current list untouched.
     */
    private void fillChannelListWithDefaultSettings(List<Channel> channelList) {
        if (channelList == null || channelList.isEmpty()) {
            return;
        }

        channelsList.clear();
        List<Channel> updatedChannels = getUpdatedChannelList(channelList);
        int counter = 1;
        for (Channel channel : updatedChannels) {
            ChannelItem channelItem = new ChannelItem(channel, counter);
            channel.setChannelResolution("auto");
            channelsList.add(channelItem);
            counter++;
        }
    }

    /**
     * Channels with an entry in the settings map are built from it and kept; channels with no
     * entry are new, get "auto" resolution and are inserted by backend position after the kept
     * ones are renumbered.
     */
    private void updateChannelItemList(List<Channel> channels, Map<String, ChannelSettings> mapChannelSettings) {
        ArrayList<ChannelItem> existingChannelsList = new ArrayList<>();
        List<ChannelItem> newChannels = new ArrayList<>();

        List<Channel> updatedChannelList = getUpdatedChannelList(channels);

        for (Channel channel : updatedChannelList) {
            ChannelSettings channelSettings = mapChannelSettings.get(channel.getId());
            ChannelItem channelItem = new ChannelItem(channel, channelSettings);
            if (channelSettings == null) {
                channelItem.setResolution("auto");
                newChannels.add(channelItem);
                if (newChannelsListener != null) {
                    newChannelsListener.onNewChannels();
                }
            } else {
                existingChannelsList.add(channelItem);
            }
        }
        fillChannelList(existingChannelsList, newChannels);
    }

    /**
     * Reuses the existing ChannelItem objects for channels the server still returns and drops
     * those it no longer does. A channel with no existing item is new and is inserted later by
     * position.
     */
    private void updateChannelItemList(List<Channel> channels, List<ChannelItem> existingChannelsList) {
        List<ChannelItem> newChannels = new ArrayList<>();
        ArrayList<ChannelItem> channelList = new ArrayList<>();

        List<Channel> updatedChannelList = getUpdatedChannelList(channels);

        for (Channel channel : updatedChannelList) {
            int position = -1;
            for (ChannelItem channelItem : existingChannelsList) {
                if (!channel.getId().equals(channelItem.getId())) {
                    continue;
                }
                position = existingChannelsList.indexOf(channelItem);
                channelList.add(channelItem);
                break;
            }
            if (position == -1) {
                channel.setChannelResolution("auto");
                ChannelItem channelItem = new ChannelItem(channel, null);
                newChannels.add(channelItem);
                if (newChannelsListener != null) {
                    newChannelsListener.onNewChannels();
                }
            }
        }
        fillChannelList(channelList, newChannels);
    }

    /**
     * Like the map path, but stored entries carry both channel info and settings, so each kept
     * channel is rebuilt from both.
     */
    private void updateDeviceChannelItemList(List<Channel> channels, List<DeviceSettingsChannelItem> deviceChannelItem) {
        List<ChannelItem> newChannels = new ArrayList<>();
        ArrayList<ChannelItem> channelList = new ArrayList<>();

        List<Channel> updatedChannelList = getUpdatedChannelList(channels);

        for (Channel channel : updatedChannelList) {
            int position = -1;
            for (DeviceSettingsChannelItem channelItem : deviceChannelItem) {
                if (!channel.getId().equals(channelItem.getChannelInfo().getId())) {
                    continue;
                }
                position = deviceChannelItem.indexOf(channelItem);
                // Combines the stored channel info with the freshly fetched channel through
                // Channel.Companion.update before the item is built.
                Channel finalChannel = Channel.Companion.update(channelItem.getChannelInfo(), channel);
                ChannelItem item = new ChannelItem(finalChannel, channelItem.getChannelSettings());
                // The user-changed flags are copied from the stored info, so user choices for
                // audio, subtitles and resolution survive the rebuild.
                item.setAudioIsChangedByUser(channelItem.getChannelInfo().getAudioIsChangedByUser());
                item.setAreSubtitlesChangedByUser(channelItem.getChannelInfo().getSubtitlesAreChangedByUser());
                item.setVideoIsChangedByUser(channelItem.getChannelInfo().getResolutionIsChangedByUser());

                channelList.add(item);
                break;
            }
            if (position == -1) {
                channel.setChannelResolution("auto");
                ChannelItem channelItem = new ChannelItem(channel, null);
                newChannels.add(channelItem);
                if (newChannelsListener != null) {
                    newChannelsListener.onNewChannels();
                }
            }
        }
        fillChannelList(channelList, newChannels);
    }

    /**
     * Every fill and merge path passes the fetched channels through here first; the base version
     * returns its input unchanged, so subclasses can filter or reorder by overriding it.
     */
    protected List<Channel> getUpdatedChannelList(List<Channel> updatedChannelList) {
        return updatedChannelList;
    }

    /**
     * Example: kept numbers [7, 2, 9] sort to [2, 7, 9] and are renumbered 1, 2, 3, closing the
     * gaps before new channels are slotted in.
     */
    private void fillChannelList(ArrayList<ChannelItem> list, List<ChannelItem> newlyAddedChannels) {
        Collections.sort(list, (channelItem1, channelItem2) -> Integer.compare(channelItem1.getChannelNumber(), channelItem2.getChannelNumber()));

        channelsList.clear();
        channelsList.addAll(list);

        // Renumbering must come before inserting new channels, since each insertion renumbers only
        // from its own index onward.
        updateChannelNumbersWithStartPositionAt(0);
        addNewChannelsFromBackend(newlyAddedChannels);
    }

    /**
     * Inserts each new channel right after the existing item with the largest backend position
     * below its own. Example: items at positions [2, 5, 9] and a new channel at 7 put it after the
     * item at 5, and numbers from there on shift up by one.
     */
    private void addNewChannelsFromBackend(List<ChannelItem> newChannels) {
        if (newChannels == null || newChannels.isEmpty()) {
            return;
        }

        List<ChannelItem> sortedChannels = getSortedChannelItems();
        for (ChannelItem channel : newChannels) {
            int newChannelPosition = channel.getPosition();

            // size is the last valid index. For an empty list it is -1, end < start holds, and the
            // search returns -1, so the channel goes first.
            int size = sortedChannels.size() - 1;
            int startIndex = findClosestSmallerWithPositionItem(sortedChannels, newChannelPosition, 0, size);
            int insertPosition = 0;
            if (startIndex >= 0) {
                ChannelItem insertingChannelItem = sortedChannels.get(startIndex);
                // The match was found in the position-sorted copy, so its index in channelsList is
                // looked up separately to get the real insert point.
                insertPosition = channelsList.indexOf(insertingChannelItem) + 1;
            }

            channelsList.add(insertPosition, channel);
            updateChannelNumbersWithStartPositionAt(insertPosition);

            // Rebuilt after each insert, so a later new channel can be placed relative to one
            // added earlier.
            sortedChannels = getSortedChannelItems();
        }
    }

    /**
     * Copies channelsList before sorting, so the displayed order is not disturbed.
     */
    private List<ChannelItem> getSortedChannelItems() {
        ArrayList<ChannelItem> sortedChannels = new ArrayList<>(channelsList);
        Collections.sort(sortedChannels, (channelItem1, channelItem2) -> Integer.compare(channelItem1.getPosition(), channelItem2.getPosition()));
        return sortedChannels;
    }

    /**
     * Numbers follow list order: the item at index i gets i + 1.
     */
    private void updateChannelNumbersWithStartPositionAt(int startIndex) {
        for (int i = startIndex; i < channelsList.size(); ++i) {
            ChannelItem channelItem = channelsList.get(i);
            channelItem.setChannelNumber(i + 1);
        }
    }

    /**
     * Binary search over items sorted by position for the index of the last item whose position is
     * below value; -1 when every position is above value. Trace for positions [2, 5, 9] and value
     * 7: the middle item 5 is smaller, the search moves to [5, 9], the end 9 is not smaller, the
     * start 5 is, and index 1 comes back.
     */
    private int findClosestSmallerWithPositionItem(List<ChannelItem> items, int value, int start, int end) {
        if (end < start) {
            return -1;
        }

        final int pivot = (end - start) / 2;
        // With one or two items left the range can no longer shrink, so the ends are checked
        // directly.
        if (pivot == 0) {
            ChannelItem channelItem = items.get(end);
            if (channelItem.getPosition() < value) {
                return end;
            } else if (items.get(start).getPosition() < value) {
                return start;
            } if (items.get(start).getPosition() > value) {
                return -1;
            }
        }

        final int position = start + pivot;
        final int itemPosition = items.get(position).getPosition();
        if (itemPosition > value) {
            // The range keeps the middle item and shrinks because the pivot is at least 1 here.
            return findClosestSmallerWithPositionItem(items, value, start, position);
        }
        if (itemPosition < value) {
            return findClosestSmallerWithPositionItem(items, value, position, end);
        }

        // Reached only when an existing item already has exactly this position, which is reported
        // as a debug analytics event.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("channel_position", String.valueOf(value));
        AnalyticsManager.INSTANCE.trackDebugEvent("duplicated_channel_position", parameters);

        // The sorted copy is as long as channelsList, so this is its last index: the new channel
        // goes after the item with the highest position.
        return channelsList.size() - 1;
    }



    /**
     * Plain sort by channel number; it does not renumber.
     */
    public void sortChannelList() {
        Collections.sort(channelsList, (channelItem1, channelItem2) -> channelItem1.getChannelNumber() - channelItem2.getChannelNumber());
    }

    /**
     * Builds the HLS playlist URL from the API base URL, the channel id and a begin parameter.
     */
    public String liveChannelForID(String channelId, Long now) {
        return MHApi.getBaseUrl() + "playlists/" + channelId + "/playlist.m3u8" + "?begin=" + now;
    }

    public String getVODForID(String channelId, Long begin, Long end) {
        // The same URL with an end parameter added, giving a bounded window.
        return liveChannelForID(channelId, begin) + "&end=" + end;
    }

    /**
     * Example: a start time of 1000 gives the thumbnail at 1240, 240 past the start. Programmes
     * that have not started by server time in seconds get an empty string instead of a URL.
     */
    public String getThumbForVod(String channelId, Long startTime) {
        Long thumbTime = startTime + THUMBNAIL_TIME_OFFSET;

        if (ServerTimeHelper.getCurrentTimeInSecconds() < startTime) {
            return "";
        }

        return MHApi.getBaseUrl() + "tumblrs/" + channelId + "/" + String.valueOf(thumbTime);
    }

    /**
     * Same as getThumbForVod, with the caller's offset in place of the fixed one.
     */
    public String getThumbWithOffset(String channelId, Long startTime, long offset) {
        Long thumbTime = startTime + offset;

        if (ServerTimeHelper.getCurrentTimeInSecconds() < startTime) {
            return "";
        }

        return MHApi.getBaseUrl() + "tumblrs/" + channelId + "/" + String.valueOf(thumbTime);
    }

    /**
     * Has no future check; the thumbnail time is 10 before the given time, so 1000 gives 990.
     */
    public String getThumbForLive(String channelId, Long startTime) {
        Long thumbTime = startTime - THUMBNAIL_TIME_OFFSET_LIVE;

        return MHApi.getBaseUrl() + "tumblrs/" + channelId + "/" + String.valueOf(thumbTime);
    }

    public ChannelItem getChannelByIndex(int index) {
        // Returns null instead of throwing for an index outside the list.
        return (index >= 0 && index < channelsList.size())
                ? channelsList.get(index)
                : null;
    }

    /**
     * Returns names of channels that are locked or hidden; a channel with both flags appears once.
     */
    public ArrayList<String> getAllLockedInvisibleChannelsNames() {
        ArrayList<String> protectedChannelsNames;
        protectedChannelsNames = new ArrayList<>();
        ArrayList<ChannelItem> channels = getChannelsList();

        for (ChannelItem channel : channels) {
            if (channel.isLocked() || !channel.isVisible()) {
                protectedChannelsNames.add(channel.getName());
            }
        }
        return protectedChannelsNames;
    }

    public ArrayList<ChannelItem> getAllVisibleChannels() {
        ArrayList<ChannelItem> channelList = new ArrayList<>();
        ArrayList<ChannelItem> channels = getChannelsList();

        for (ChannelItem channel : channels) {
            if (channel.isVisible()) {
                channelList.add(channel);
            }
        }

        return channelList;
    }

    /**
     * The channel menu shows exactly the visible channels, in list order.
     */
    public List<ChannelItem> getChannelsForChannelMenu() {
        return getAllVisibleChannels();
    }

    public List<ChannelItem> getChannelsByCategory(long categoryId) {
        List<ChannelItem> channelListFiltered = new ArrayList<>();

        for (ChannelItem channel : channelsList) {
            if (channel.getCategory() == categoryId) {
                channelListFiltered.add(channel);
            }
        }

        return channelListFiltered;
    }

    /**
     * Returns null for an unknown id, unlike getChannelItemByID, which falls back to the first
     * channel.
     */
    public ChannelItem getChannelById(String id) {
        ChannelItem channel = null;

        for (ChannelItem item : channelsList) {
            if (item.getId().equals(id)) {
                channel = item;
                break;
            }
        }

        return channel;
    }

    /**
     * An unknown id reads as unlocked.
     */
    public boolean getChannelItemLockedState(String id) {
        boolean channelState = false;

        for (ChannelItem channelItem : channelsList) {
            if (channelItem.getId().equals(id)) {
                channelState = channelItem.isLocked();
                break;
            }
        }

        return channelState;
    }

    /**
     * An unlock is active while unlock time plus period is still after the current server time.
     * Example: unlocked at 1000000 with the default 300000 period, it holds until just before
     * 1300000. Unknown or null ids count as not unlocked.
     */
    public boolean isTemporaryUnlocked(String chanId) {
        if (temporaryUnlockedChannels == null || chanId == null) {
            return false;
        }

        Long unlockTime = temporaryUnlockedChannels.get(chanId);

        if (unlockTime == null) {
            return false;
        }

        Long timeWhenUnlockExpires = unlockTime + unlockChannelPeriod;
        return timeWhenUnlockExpires > ServerTimeHelper.getCurrentTime();
    }

    /**
     * Keeps programme entries only for channels that are known, visible and not locked; this
     * checks the permanent lock flag and ignores temporary unlocks.
     */
    public List<EPG> getVisibleAndUnlockedChannelsShows(List<EPG> data) {
        List<EPG> filteredData = new ArrayList<>();
        for (EPG epg : data) {
            ChannelItem channelItem = this.getChannelById(epg.getChan_id());
            if (channelItem == null) {
                continue;
            }

            if (channelItem.isVisible() && !channelItem.isLocked()) {
                filteredData.add(epg);
            }
        }

        return filteredData;
    }

    public Long getUnlockChannelPeriod() {
        return unlockChannelPeriod != null ? unlockChannelPeriod : DEFAULT_TEMPORARY_UNLOCK_PERIOD;
    }

    public boolean getIsClockAlwaysOn() {
        return isClockAlwaysOn;
    }

    public void setIsClockAlwaysOn(boolean isClockAlwaysOn) {
        this.isClockAlwaysOn = isClockAlwaysOn;
    }

    /**
     * Clears every lock flag for good, not temporarily, and saves the result to the server.
     */
    public void unlockAllChannels() {
        for (ChannelItem channelItem : channelsList) {
            channelItem.setLocked(false);
        }

        SettingsHelper.saveSettingsOnServer();
    }

    public void temporaryUnlockChannelsWithSamePin(String chanId) {
        // An id missing from the list gives index -1, and get then throws
        // IndexOutOfBoundsException.
        ChannelItem channelItem = channelsList.get(getChannelIndexByID(chanId));
        String lockedPin = channelItem.getLockedPin();

        for (ChannelItem item : channelsList) {
            // Every locked channel that shares the selected channel's PIN is unlocked together,
            // including the selected channel itself when it is locked.
            if (item.getLockedPin().equals(lockedPin) && item.isLocked()) {
                temporaryUnlockChannel(item.getId());
            }
        }

        // Saved once after the loop; temporaryUnlockChannel alone does not persist anything.
        saveTempUnlockedChannelMapToPreffs();
    }

    public void temporaryUnlockChannel(String chanId) {
        // Re-unlocking overwrites the stored time, which restarts the unlock period.
        temporaryUnlockedChannels.put(chanId, ServerTimeHelper.getCurrentTime());
    }

    public void updateGlobalChannelPin(String value) {
        // Overwrites the PIN on channels currently in the list only; channels added later are not
        // updated here.
        for (ChannelItem channelItem : channelsList) {
            channelItem.setLockedPin(value);
        }
    }

    private void getTempUnlockChannelsMapFromPreffs() {
        Gson gson = new Gson();
        String json = SharedPreferencesHelper.getAppPrefs().getString(_TEMP_UNLOCK_KEY, "");

        // Nothing stored means the map keeps its empty initial value.
        if (json.isEmpty()) {
            return;
        }

        Type type = new TypeToken<HashMap<String, Long>>(){}.getType();
        // Replaces the map with the one parsed from JSON, so only entries saved earlier survive.
        temporaryUnlockedChannels = gson.fromJson(json, type);

        // Expired entries are dropped right after loading, so stale unlocks never reach
        // isTemporaryUnlocked.
        cleanTemporaryUnlockList();
    }

    private void saveTempUnlockedChannelMapToPreffs() {
        // Unlocks with a one-day period are not persisted
        if (this.getUnlockChannelPeriod() == 86400000L) {
            return;
        }

        Gson gson = new Gson();
        String json = gson.toJson(temporaryUnlockedChannels);

        // The whole map is written each time, replacing the earlier JSON.
        SharedPreferencesHelper.getAppPrefs().edit().putString(_TEMP_UNLOCK_KEY, json).apply();
    }

    /**
     * Builds a new map of entries whose expiry is still in the future and swaps it in, instead of
     * removing while iterating the key set.
     */
    private void cleanTemporaryUnlockList() {
        Map<String, Long> clearedMap = new HashMap<>();

        for (String id : temporaryUnlockedChannels.keySet()) {
            Long timeWhenUnlockExpires = temporaryUnlockedChannels.get(id) + unlockChannelPeriod;
            if (timeWhenUnlockExpires > ServerTimeHelper.getCurrentTime()) {
                clearedMap.put(id, temporaryUnlockedChannels.get(id));
            }
        }

        temporaryUnlockedChannels = clearedMap;
    }
}
