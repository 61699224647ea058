/*
 * Applies a channel's saved or global subtitle, audio and video preferences to an ExoPlayer
 * DefaultTrackSelector as per-renderer selection overrides. It also builds the leanback track
 * chooser and writes the user's pick back to both the channel and the selector.
 * updateTrackSelections refreshes the shared trackInfo and then adjusts the text, audio and video
 * renderers in turn; it returns early until setCurrentChannel has given it a channel.
 * showChooserFragment returns until trackInfo is set, and isTrackGroupEnabled and the
 * getCurrentPlaying methods read trackInfo directly, so all of these must follow the first update.
 * The override, isDisabled, isAutoAdaptiveOn and trackGroupsAdaptive fields hold the chooser's
 * state between building the list and handling a click.
 */
package com.brivofen.android.ottplayer.leanback;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.Parameters;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.base.BaseApplication;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlaybackRowPresenter;
import com.brivofen.android.ottplayer.model.ChannelItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Helper class for displaying track selection dialogs.
 */
public final class TrackSelectionHelper {
    /**
     * Stored as the chosen video value when the auto item is picked and autoResolution is empty;
     * its upper-case form is the default audio name.
     */
    public static final String AUTO_TRACK_SELECTION = "auto";
    /**
     * Stored in the channel when a track type is switched off, and used as the audio value when
     * the channel has none.
     */
    public static final String DISABLED_TRACK_SELECTION = "zxx";
    /**
     * Global default value meaning no global preference, so the channel's own value is used
     * instead.
     */
    public static final String UNDETERMINED_TRACK_SELECTION = "und";
    /**
     * Bundle key under which the chooser items are handed to ChannelSettingsChooserFragment.
     */
    public static final String ITEMS_LIST = "list";

    /**
     * Marks that getSelectionOverride has not yet found a track.
     */
    private static final int TRACK_INDEX_NOT_FOUND = -1;
    /**
     * Group and track index carried by the "off" item; real group indices start at 0, so negatives
     * cannot collide with them.
     */
    public static final int DISABLE_INDEX = -1;
    /**
     * Group and track index carried by the "auto" item; it differs from DISABLE_INDEX so
     * handleOnNewTrackSelected can tell the two apart.
     */
    public static final int AUTO_ADAPTATION_INDEX = -2;
    /**
     * Returned by getCurrentPlayingSubName when no subtitle language is set or none matches.
     */
    private static final String SUBTITLES_OFF = "off";

    private final DefaultTrackSelector selector;
    private final ExoTrackSelection.Factory adaptiveTrackSelectionFactory;

    /**
     * Refreshed only by updateTrackSelections; null before the first update.
     */
    private MappingTrackSelector.MappedTrackInfo trackInfo;
    /**
     * One flag per track group of the renderer last shown in the chooser. A flag is true only when
     * a factory exists, the group supports adaptation and it holds more than one track.
     */
    private boolean[] trackGroupsAdaptive;
    /**
     * Chooser snapshot of the renderer's disabled state; a click writes it back to the selector.
     */
    private boolean isDisabled;
    /**
     * Chooser snapshot of the renderer's override; null means no override, which is shown as the
     * auto or off item being selected.
     */
    private SelectionOverride override;
    private ChannelItem channel;
    /**
     * Written from outside; when non-empty it replaces "auto" as the value stored for the auto
     * video item.
     */
    public String autoResolution = "";
    /**
     * Set when video falls back to automatic selection or the auto item is picked. While set,
     * tracks in adaptive groups are not marked selected in the chooser.
     */
    private boolean isAutoAdaptiveOn = false;
    private PlaybackFragment.OnTrackSelectedListener onTrackSelectedListener;

    /**
     * @param selector The track selector.
     * @param adaptiveTrackSelectionFactory A factory for creating selections that contain multiple tracks,
     *     or {@code null} if adaptive selections should not be offered.
     */
    TrackSelectionHelper(DefaultTrackSelector selector, ExoTrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.selector = selector;
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    public ChannelItem getChannel() {
        return channel;
    }

    void setCurrentChannel(ChannelItem channel){
        this.channel = channel;
    }

    /**
     * Creates an array telling for the text, audio and video track types whether a choice between tracks exists.
     * @param textRendererIndex index of the text renderer
     * @param audioRendererIndex index of the audio renderer
     * @param videoRendererIndex index of the video renderer
     * @return array keyed by track type with the enabled state
     */
    SparseBooleanArray getTrackConstantEnableArray(int textRendererIndex, int audioRendererIndex, int videoRendererIndex){
        // Keys are C track-type constants rather than renderer indices, so callers look entries up
        // by type.
        SparseBooleanArray setting = new SparseBooleanArray();
        setting.put(C.TRACK_TYPE_TEXT, isTrackGroupEnabled(C.TRACK_TYPE_TEXT, textRendererIndex));
        setting.put(C.TRACK_TYPE_AUDIO, isTrackGroupEnabled(C.TRACK_TYPE_AUDIO, audioRendererIndex));
        setting.put(C.TRACK_TYPE_VIDEO, isTrackGroupEnabled(C.TRACK_TYPE_VIDEO, videoRendererIndex));
        return setting;
    }

    /**
     * Check whether the renderer is enable or not.
     * @param rendererType track type of the renderer
     * @param rendererIndex index of the renderer
     * @return true if more than one selectable option exists
     */
    private boolean isTrackGroupEnabled(int rendererType, int rendererIndex){
        // Counts only tracks whose support is FORMAT_HANDLED, so tracks the device cannot play
        // give no choice.
        int selectableTrackCount = 0;
        TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);

        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup trackGroup = trackGroups.get(groupIndex);
            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                Format format = trackGroup.getFormat(trackIndex);

                // CEA-608 subtitles and video tracks without width are not counted
                if(rendererType == C.TRACK_TYPE_TEXT && format.sampleMimeType.equalsIgnoreCase(MimeTypes.APPLICATION_CEA608))
                    continue;
                else if(rendererType == C.TRACK_TYPE_VIDEO && format.width <= 0)
                    continue;

                boolean trackSupported = trackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) == C.FORMAT_HANDLED;
                if(trackSupported) selectableTrackCount++;
            }
        }

        // subtitles also have the "off" option
        if(selectableTrackCount > 0 && rendererType == C.TRACK_TYPE_TEXT){
            // Example: one playable subtitle counts 1, and adding "off" makes 2, so true. A single
            // audio track stays at 1, so false.
            selectableTrackCount++;
        }

        return (selectableTrackCount > 1); // more than one option is needed to offer a choice
    }

    /** Method to do when track updated */
    void updateTrackSelections(int textRendererIndex, int audioRendererIndex, int videoRendererIndex) {
        // Without a channel, nothing is refreshed and trackInfo keeps its earlier value.
        if(channel == null) return;

        // Each setter below reads the selector's current parameters and writes them back, so the
        // text, audio and video changes build on one another in this order.
        this.trackInfo = selector.getCurrentMappedTrackInfo();
        setSubTitleOverride(textRendererIndex);
        setAudioOverride(audioRendererIndex);
        setVideoOverride(videoRendererIndex);

        // Passes false here, while a chooser click passes true.
        if(onTrackSelectedListener != null) onTrackSelectedListener.onTrackUpdated(false, channel);
    }

    private void setVideoOverride(int rendererIndex) {
        TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
        // getPriorityVideo decides between the global default and the channel's own resolution.
        String priority = getPriorityVideo();
        boolean isSetToUndetermined = DemoUtil.checkIfVideoIsUndetermined(priority);

        DefaultTrackSelector.Parameters.Builder builder = selector.getParameters().buildUpon();
        // The video renderer is re-enabled on every update, even if a chooser click had disabled
        // it.
        builder.setRendererDisabled(rendererIndex, false);

        if(isSetToUndetermined) { // clear selection override and set it to auto
            // Removes the override only for the current groups, leaving the track choice to the
            // selector's own logic.
            builder.clearSelectionOverride(rendererIndex, trackGroups);
            isAutoAdaptiveOn = true;
        }
        else {
            String resolution = DemoUtil.getWidthStringFromResolution(priority, null, false);
            // A null width string makes getSelectionOverride take the first supported track.
            boolean isResolutionNull = resolution == null;

            // Video matching compares the width string with String.valueOf(format.width); for
            // example "1920" matches a 1920-wide track. When no track matches, the first track of
            // the first group is used.
            SelectionOverride override = getSelectionOverride(isResolutionNull, rendererIndex, trackGroups, resolution, C.TRACK_TYPE_VIDEO);

            // For video, the override is null only when the renderer has no track groups; the
            // earlier override then stays in place.
            if (override != null) {
                isAutoAdaptiveOn = false;
                builder.setSelectionOverride(rendererIndex, trackGroups, override);
            }
        }

        selector.setParameters(builder);
    }

    private String getPriorityVideo(){
        String resolutionFromChannel = channel.getResolution();
        if(ChannelController.INSTANCE.getDefaultSettings() == null) {
            return resolutionFromChannel;
        }
        // The global video default counts only when it is not "und".
        boolean isDefaultGlobal = !ChannelController.INSTANCE.getDefaultSettings().getVideo().equals(UNDETERMINED_TRACK_SELECTION);
        // The global default wins only while the user has not changed this channel's video;
        // otherwise the channel's resolution is used.
        return !channel.getVideoIsChangedByUser() && isDefaultGlobal
                            ? ChannelController.INSTANCE.getDefaultSettings().getVideo()
                            : resolutionFromChannel;
    }

    private void setAudioOverride(int rendererIndex) {
        TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
        // Yields the ISO 639-2 code of the matched or first language track, or "AUTO".
        // getSelectionOverride normalizes it again before comparing.
        String audioFormat = getCurrentPlayingAudioName(rendererIndex);

        // When undetermined, isAuto is true, so the first supported audio track is taken
        // regardless of language.
        boolean isSetToUndetermined = DemoUtil.checkIfAudioIsUndetermined(channel);
        SelectionOverride override = getSelectionOverride(isSetToUndetermined, rendererIndex, trackGroups, audioFormat, C.TRACK_TYPE_AUDIO);

        // Built after the subtitle update, so it already contains that change.
        DefaultTrackSelector.Parameters.Builder builder = selector.getParameters().buildUpon();
        // A null override disables the audio renderer. getSelectionOverride returns null only for
        // a non audio, video or text type, a text CEA-608 first track, or a renderer without
        // tracks, so audio normally gets an override.
        builder.setRendererDisabled(rendererIndex, override == null);
        if (override != null) { // if override is null, disable
            builder.setSelectionOverride(rendererIndex, trackGroups, override);
        } else {
            builder.clearSelectionOverride(rendererIndex, trackGroups);
        }
        selector.setParameters(builder);
    }

    private String getPriorityAudio(){
        // A missing channel or missing channel audio both yield DISABLED_TRACK_SELECTION.
        String audioForChannel = channel != null ? channel.getAudio() : null;
        if(audioForChannel == null) audioForChannel = DISABLED_TRACK_SELECTION;

        // The global default applies only when defaults exist and their audio is not "und".
        boolean isAudioSetFromGlobal = ChannelController.INSTANCE.getDefaultSettings() != null &&
                !ChannelController.INSTANCE.getDefaultSettings().getAudio().equals(UNDETERMINED_TRACK_SELECTION);
        return channel != null && !channel.getAudioIsChangedByUser() && isAudioSetFromGlobal ? ChannelController.INSTANCE.getDefaultSettings().getAudio() : audioForChannel;
    }

    private void setSubTitleOverride(int rendererIndex) {
        TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
        DefaultTrackSelector.Parameters.Builder builder = selector.getParameters().buildUpon();
        // Both undetermined and explicitly-off subtitles disable the text renderer.
        boolean isUndetermined = DemoUtil.checkIfSubtitlesAreUndetermined(channel) || DemoUtil.checkIfSubtitlesAreTurnedOff(channel);

        // undetermined subtitles are turned off
        if (isUndetermined){
            builder.setRendererDisabled(rendererIndex, true);
            builder.clearSelectionOverride(rendererIndex, trackGroups);
            selector.setParameters(builder);
            // Saving the off value makes later reads such as getPrioritySubs see subtitles as off.
            channel.setSubtitles(TrackSelectionHelper.DISABLED_TRACK_SELECTION);
        }
        else{
            // isAuto is false, so a language match is tried first, with the first track as the
            // fallback.
            SelectionOverride override = getSelectionOverride(
                    false,
                    rendererIndex,
                    trackGroups,
                    getPrioritySubs(),
                    C.TRACK_TYPE_TEXT);

            // No override leaves the earlier renderer state and override in place. This happens
            // when the first text track is CEA-608 and no language matched, or the stream has no
            // text tracks.
            if (override != null) { // if override is null, keep the original settings
                builder.setRendererDisabled(rendererIndex, false);
                builder.setSelectionOverride(rendererIndex, trackGroups, override);
                selector.setParameters(builder);
            }
        }
    }

    private String getPrioritySubs() {
        String loadedSubs = channel.getSubtitles();
        if(ChannelController.INSTANCE.getDefaultSettings() == null) {
            return loadedSubs;
        }
        boolean isGlobal = !ChannelController.INSTANCE.getDefaultSettings().getSubtitles().equals(UNDETERMINED_TRACK_SELECTION);
        // Same rule as the video priority: the global value is used unless it is "und" or the user
        // changed this channel's subtitles.
        return !channel.getAreSubtitlesChangedByUser() && isGlobal ? ChannelController.INSTANCE.getDefaultSettings().getSubtitles() : loadedSubs;
    }

    private SelectionOverride getSelectionOverride(
            boolean isAuto,
            int rendererIndex,
            TrackGroupArray trackGroups,
            String lang,
            int trackType) {
        // Audio and text preferences are normalized so they compare with Format.language. Video
        // widths are compared as given.
        String normalizedLang = (trackType == C.TRACK_TYPE_TEXT || trackType == C.TRACK_TYPE_AUDIO) ? Util.normalizeLanguageCode(lang) : lang;

        // Find the corresponding track target
        int groupIndex = 0;
        int trackIndex = TRACK_INDEX_NOT_FOUND;
        search:
        for (int i = 0; i < trackGroups.length; ++i) {
            TrackGroup trackGroup = trackGroups.get(i);
            for (int j = 0; j < trackGroup.length; ++j) {
                Format format = trackGroup.getFormat(j);

                // CEA-608 subtitles are skipped
                if(trackType == C.TRACK_TYPE_TEXT && format.sampleMimeType.equalsIgnoreCase(MimeTypes.APPLICATION_CEA608))
                    continue;

                // Only fully handled tracks can be chosen by either the auto rule or a match, but
                // the fallback below ignores support.
                boolean trackSupported = trackInfo.getTrackSupport(rendererIndex, i, j) == C.FORMAT_HANDLED;

                // Set index and break
                if (isAuto && trackSupported) {
                    groupIndex = i;
                    trackIndex = j;
                    break search;
                } else {
                    String formatVal = getFormatLabel(trackType, format);

                    // no label for this track type
                    if (formatVal == null) {
                        // getFormatLabel gives null only for track types other than video, audio
                        // and text; no override is made for those types.
                        return null;
                    }

                    // match by language code, or by width for video
                    if (trackSupported && !TextUtils.isEmpty(formatVal) && normalizedLang.equals(formatVal)) {
                        groupIndex = i;
                        trackIndex = j;
                        // Leaves only the inner loop; the check after it then ends the outer loop.
                        break;
                    }
                }
            }

            // stop at the first group with a match
            if (trackIndex != TRACK_INDEX_NOT_FOUND) break;
        }

        // no match found: fall back to the first track
        if (trackIndex == TRACK_INDEX_NOT_FOUND && trackGroups.length > 0) {
            // no fallback when the first text track is CEA-608
            if(trackType == C.TRACK_TYPE_TEXT && trackGroups.get(0).getFormat(0).sampleMimeType.equalsIgnoreCase(MimeTypes.APPLICATION_CEA608))
                return null;
            // Example: a preference of "de" with tracks labeled "en" and "fr" gives an override of
            // group 0, track 0, even if that track is not FORMAT_HANDLED.
            groupIndex = 0;
            trackIndex = 0;
        }

        // A renderer without track groups has no track to override.
        if (trackIndex == TRACK_INDEX_NOT_FOUND) return null;
        // The override names exactly one track.
        return new SelectionOverride(groupIndex, trackIndex);
    }

    private void setUpdateSelection(int trackType, String trackSelection){
        // Video values and values that cannot be converted are stored as given.
        String updateTrackSelection = trackSelection;

        if(trackType == C.TRACK_TYPE_TEXT || trackType == C.TRACK_TYPE_AUDIO){
            try {
                // Converts a language tag to a three-letter code, e.g. "en" to "eng". Ill-formed
                // tags and tags without a three-letter code throw, and the catch keeps the
                // original text.
                Locale locale = new Locale.Builder().setLanguageTag(trackSelection).build();
                updateTrackSelection = locale.getISO3Language();
            }
            catch (Exception e){
                updateTrackSelection = trackSelection;
            }
        }

        switch (trackType) {
            case C.TRACK_TYPE_TEXT:
                // Setting the user-changed flag makes getPrioritySubs prefer this channel value
                // over the global default.
                channel.setAreSubtitlesChangedByUser(true);
                channel.setSubtitles(updateTrackSelection);
                break;
            case C.TRACK_TYPE_AUDIO:
                // Makes getPriorityAudio keep this channel value instead of the global default.
                channel.setAudioIsChangedByUser(true);
                channel.setAudio(updateTrackSelection);
                break;
            case C.TRACK_TYPE_VIDEO:
                // The stored value is "WxH", "auto" or autoResolution. getCurrentPlayingResolution
                // compares it with each track's "WxH" string.
                channel.setVideoIsChangedByUser(true);
                //FOR NOW USE RESOLUTION IN WIDTHxHEIGHT FORMAT
                channel.setResolution(trackSelection);
                break;
            default:
                break;
        }
    }

    /**
     * Produces the string that getSelectionOverride compares with the normalized preference.
     */
    private String getFormatLabel(int trackType, Format format) {
        switch (trackType) {
            case C.TRACK_TYPE_VIDEO:
                // Only the width is compared, so tracks of equal width but different height cannot
                // be told apart.
                return String.valueOf(format.width);
            case C.TRACK_TYPE_AUDIO:
            case C.TRACK_TYPE_TEXT:
                return format.language != null ? format.language : format.id;
            default:
                return null;
        }
    }


    /**
     * Shows a dialog to select tracks from the specified rendererIndex.
     *
     * @param rendererIndex The renderer index.
     * @param trackType The track type. One of {@link C#TRACK_TYPE_VIDEO}, {@link C#TRACK_TYPE_TEXT}
     *     and {@link C#TRACK_TYPE_AUDIO}.
     */
    void showChooserFragment(FragmentActivity context, int rendererIndex, int trackType) {
        if(trackInfo == null) {
            return;
        }

        TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
        // Rebuilt on every open, indexed by group; getCreatedItem reads it while the list is built
        // below.
        trackGroupsAdaptive = new boolean[trackGroups.length];
        for (int i = 0; i < trackGroups.length; i++) {
            trackGroupsAdaptive[i] =
                    adaptiveTrackSelectionFactory != null
                            && trackInfo.getAdaptiveSupport(rendererIndex, i, /* includeCapabilitiesExceededTracks= */ false)
                            != RendererCapabilities.ADAPTIVE_NOT_SUPPORTED
                            && trackGroups.get(i).length > 1;
        }

        // The lambda captures this parameter snapshot, so the click rebuilds from the parameters
        // as they were when the dialog opened.
        Parameters parameters = selector.getParameters();
        isDisabled = parameters.getRendererDisabled(rendererIndex);
        override = parameters.getSelectionOverride(rendererIndex, trackGroups);

        // Must follow the snapshot of override, since each item's selected flag comes from it. For
        // text, building the list also sets isDisabled to true.
        ArrayList<Item> list = getItems(context, trackType, trackGroups);
        ChannelSettingsChooserFragment fragment = new ChannelSettingsChooserFragment();
        fragment.setType(trackType);

        // Runs per picked item. The channel is updated and listeners notified only when a listener
        // is set; the selector is updated in both cases.
        fragment.setiGuidedActionsClicked(guidedAction -> {
            if(onTrackSelectedListener != null){
                // The item's group and track indices are turned into the value to save, such as
                // "1280x720", a language code or "zxx".
                setUpdateSelection(trackType, getUpdateSelection(trackGroups, trackType, guidedAction.getGroupIndex(), guidedAction.getTrackIndex()));
                CustomPlaybackRowPresenter.settingsChanged = true;
                onTrackSelectedListener.onTrackUpdated(true, channel);
            }

            // Updates override and isDisabled before they are copied into the builder below.
            handleOnNewTrackSelected(trackType, rendererIndex, guidedAction);
            DefaultTrackSelector.Parameters.Builder builder = parameters.buildUpon();
            builder.setRendererDisabled(rendererIndex, isDisabled);

            if (override != null) {
                builder.setSelectionOverride(rendererIndex, trackGroups, override);
            } else {
                // Clears every override of this renderer, not only the ones for the current
                // groups.
                builder.clearSelectionOverrides(rendererIndex);
            }
            selector.setParameters(builder);
        });

        Bundle bundle = new Bundle();
        // Items go through the Bundle as a Parcelable list.
        bundle.putParcelableArrayList(ITEMS_LIST, list);
        fragment.setArguments(bundle);

        // Adds the chooser as a guided step on the activity's fragment manager.
        GuidedStepSupportFragment.add(context.getSupportFragmentManager(), fragment);
    }

    private String getUpdateSelection(TrackGroupArray trackGroups, int trackType, int groupIndex, int trackIndex){
        // Off and auto items carry their sentinel as the group index, so they are handled before
        // any track lookup.
        if(groupIndex == DISABLE_INDEX) return DISABLED_TRACK_SELECTION;
        else if(groupIndex == AUTO_ADAPTATION_INDEX) {
            return autoResolution.isEmpty() ? AUTO_TRACK_SELECTION : autoResolution;
        }

        Format format = trackGroups.get(groupIndex).getFormat(trackIndex);
        switch (trackType) {
            case C.TRACK_TYPE_VIDEO:
                // Saved in the same "WxH" form that getCurrentPlayingResolution and the chooser
                // labels use.
                return String.format(Locale.US, "%dx%d", format.width, format.height);
            case C.TRACK_TYPE_AUDIO:
            case C.TRACK_TYPE_TEXT:
                return format.language != null ? format.language : format.id;
            default:
                return null;
        }
    }

    private void handleOnNewTrackSelected(int trackType, int rendererIndex, Item action) {
        int groupIndex = action.getGroupIndex();
        int trackIndex = action.getTrackIndex();
        switch (groupIndex) {
            // Auto drops the override so the selector can adapt freely.
            case AUTO_ADAPTATION_INDEX: // Auto only sets for video
                isDisabled = false;
                isAutoAdaptiveOn = true;
                override = null;
                break;
            // Off removes the override and disables the renderer.
            case DISABLE_INDEX:
                override = null;
                isDisabled = true;
                break;
            default:
                isDisabled = false;
                // The override is replaced on the next line anyway, so this branch only clears the
                // auto flag. Afterwards the picked video track is shown as selected even in an
                // adaptive group.
                if (isAutoAdaptiveOn && trackType == C.TRACK_TYPE_VIDEO) {
                    override = null;
                    isAutoAdaptiveOn = false;
                }
                override = new SelectionOverride(groupIndex, trackIndex);
                break;
        }
    }

    private ArrayList<Item> getItems(FragmentActivity context, int trackType, TrackGroupArray trackGroups) {
        ArrayList<Item> list = new ArrayList<>();
        // Video lists start with "auto" and text lists with "off"; audio gets no extra item.
        switch (trackType) {
            case C.TRACK_TYPE_VIDEO:
                addAutoItem(context, list);
                break;
            case C.TRACK_TYPE_TEXT:
                addOffItem(context, list);
                break;
            default:
                break;
        }

        // Counts only the items actually added, so unknown-language tracks are numbered 1, 2, …
        // without gaps.
        int idx = 0;
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup trackGroup = trackGroups.get(groupIndex);
            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                Format format = trackGroup.getFormat(trackIndex);

                // CEA-608 subtitles are not listed
                if(trackType == C.TRACK_TYPE_TEXT && format.sampleMimeType.equalsIgnoreCase(MimeTypes.APPLICATION_CEA608))
                    continue;

                Item item = getCreatedItem(trackType, groupIndex, trackIndex, format, idx);
                if(item != null){
                    list.add(item);
                    idx += 1;
                }
            }
        }
        return list;
    }

    /** Method to add auto item to list (resolution) */
    private void addAutoItem(FragmentActivity context, ArrayList<Item> list) {
        // Auto shows as selected when there is no override or auto was chosen.
        boolean selected = override == null || isAutoAdaptiveOn;
        Item item = new Item(context.getResources().getString(R.string.track_selection_auto), selected, AUTO_ADAPTATION_INDEX, AUTO_ADAPTATION_INDEX);
        list.add(0 ,item);
    }

    /** Method to add off item to list (subs) */
    private void addOffItem(FragmentActivity context, ArrayList<Item> list) {
        // Off shows as selected whenever no override is set.
        boolean selected = override == null;
        // Whatever the snapshot said, a text chooser starts from the disabled state; a click then
        // sets it again through handleOnNewTrackSelected.
        isDisabled = true;
        Item item = new Item(context.getResources().getString(R.string.track_selection_off), selected, DISABLE_INDEX, DISABLE_INDEX);
        list.add(0, item);
    }

    private Item getCreatedItem(int trackType, int groupIndex, int trackIndex, Format format, int idx){
        String trackName;

        switch (trackType) {
            case C.TRACK_TYPE_VIDEO:
                trackName = String.format(Locale.US, "%dx%d", format.width, format.height);
                break;
            case C.TRACK_TYPE_AUDIO:
            case C.TRACK_TYPE_TEXT:
                if (format.language == null) {
                    int id = (trackType == C.TRACK_TYPE_TEXT) ? R.string.subtitle_track_unknown_lang_item_name: R.string.audio_track_unknown_lang_item_name;
                    // The resource is a format string filled with the item's position, e.g. 1 for
                    // the first unnamed track.
                    trackName = String.format(BaseApplication.getAppContext().getResources().getString(id), idx + 1);
                } else {
                    trackName = format.language;
                }
                break;
            default:
                trackName = null;
                break;
        }

        // Needs trackGroupsAdaptive, which showChooserFragment fills for the same renderer before
        // building the list.
        boolean isAutoAdaptiveOnCurrent = trackGroupsAdaptive[groupIndex] && isAutoAdaptiveOn;
        boolean isOverriddenTrack = override != null && override.groupIndex == groupIndex && override.containsTrack(trackIndex)  ;
        // A track is marked selected only when it is in the override and auto is not active for
        // its adaptive group.
        boolean selected = !isAutoAdaptiveOnCurrent && isOverriddenTrack;

        Item item = null;
        // Items without a name are dropped; getItems then does not advance its counter.
        if (!TextUtils.isEmpty(trackName)) {
            item = new Item(trackName, selected, groupIndex, trackIndex);
        }

        return item;
    }

    public String getCurrentPlayingSubName(int rendererIndex){
        TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);

        String currentPlaying = getPrioritySubs();
        // The saved value is normalized before comparing with Format.language.
        String sub = Util.normalizeLanguageCode(currentPlaying);

        // no subtitle language set
        if (sub == null || sub.isEmpty()) {
            return SUBTITLES_OFF;
        }

        // get subs by lang
        for (int trackGroupIdx = 0; trackGroupIdx < trackGroups.length; trackGroupIdx++) {
            TrackGroup trackGroup = trackGroups.get(trackGroupIdx);
            for (int trackIdx = 0; trackIdx < trackGroup.length; trackIdx++) {
                Format format = trackGroup.getFormat(trackIdx);
                String lang = format.language;

                // Comparison is exact against the track's language as given; tracks without a
                // language never match.
                if (sub.equals(lang)) {
                    try {
                        // Returns the three-letter form of the matched language; if conversion
                        // fails, the normalized preference is returned instead.
                        Locale locale = new Locale.Builder().setLanguageTag(lang).build();
                        lang = locale.getISO3Language();
                    }
                    catch (Exception e){
                        lang = sub;
                    }
                    return lang;
                }
            }
        }
        return SUBTITLES_OFF;
    }

    public String getCurrentPlayingAudioName(int rendererIndex){
        TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);

        String prioritizedAudio = getPriorityAudio();
        String audio = Util.normalizeLanguageCode(prioritizedAudio);
        String audioTrackName =  AUTO_TRACK_SELECTION.toUpperCase();
        boolean isFirstAudio = true;

        for (int trackGroupIdx = 0; trackGroupIdx < trackGroups.length; trackGroupIdx++) {
            TrackGroup trackGroup = trackGroups.get(trackGroupIdx);
            for (int trackIdx = 0; trackIdx < trackGroup.length; trackIdx++) {
                Format format = trackGroup.getFormat(trackIdx);
                // Only a non-empty preferred code can match.
                boolean isSpecificAudio = (audio != null && !audio.isEmpty() && audio.equals(format.language));

                if (isSpecificAudio) { // track matches the preferred language
                    try {
                        Locale locale = new Locale.Builder().setLanguageTag(audio).build();
                        audio = locale.getISO3Language();
                    }
                    catch (Exception e){
                        // keep the language code as is
                    }
                    // A match wins even after a fallback name has been recorded.
                    return audio;
                }

                // fallback: first track with a language
                if (format.language != null && isFirstAudio) {
                    audioTrackName = format.language;
                    try {
                        Locale locale = new Locale.Builder().setLanguageTag(audioTrackName).build();
                        audioTrackName = locale.getISO3Language();
                    }
                    catch (Exception e){
                        // keep the language code as is
                    }
                    isFirstAudio = false;
                }
            }
        }

        // "AUTO" is returned only when no track has a language.
        return audioTrackName;
    }


    public String getCurrentPlayingResolution(int rendererIndex){
        TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);

        String selectedResolution = getPriorityVideo();

        for (int trackGroupIdx = 0; trackGroupIdx < trackGroups.length; trackGroupIdx++) {
            TrackGroup trackGroup = trackGroups.get(trackGroupIdx);
            for (int trackIdx = 0; trackIdx < trackGroup.length; trackIdx++) {
                Format format = trackGroup.getFormat(trackIdx);
                // Example: a 1920x1080 track yields "1920x1080", and a matching preference returns
                // "1080p".
                String resolution = String.format(Locale.US, "%dx%d", format.width, format.height);

                if (selectedResolution.equals(resolution)) return format.height + "p";
            }
        }

        // When no track matches, the raw saved channel value such as "auto" is returned, not a "p"
        // form.
        return channel.getResolution();
    }

    public String getCurrentPlayingResolution(Format format){
        String selectedResolution =  getPriorityVideo();

        String resolution = String.format(Locale.US, "%dx%d", format.width, format.height);

        // Same rule as the overload above, but for a single given format.
        if(selectedResolution.equals(resolution)) return format.height + "p";
        else return channel.getResolution();
    }


    void setOnTrackSelectedListener(PlaybackFragment.OnTrackSelectedListener listener){
        onTrackSelectedListener = listener;
    }
}
