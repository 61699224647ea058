/*
 * Static helpers that decide how stored track choices are shown. Resolutions are split into width
 * or height labels. The audio and subtitle checks first choose between the channel's own value and
 * the global default from ChannelController, then test the result against the undetermined and
 * disabled codes. Nothing is cached: the defaults are read again on each call.
 */
package com.brivofen.android.ottplayer.leanback;

import android.text.TextUtils;

import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.model.ChannelItem;

import static com.brivofen.android.ottplayer.leanback.TrackSelectionHelper.AUTO_TRACK_SELECTION;
import static com.brivofen.android.ottplayer.leanback.TrackSelectionHelper.DISABLED_TRACK_SELECTION;
import static com.brivofen.android.ottplayer.leanback.TrackSelectionHelper.UNDETERMINED_TRACK_SELECTION;

/**
 * Reads the stored track codes: "und" undetermined, "zxx" off, "auto" adaptive video, and
 * resolutions as "WIDTHxHEIGHT" (e.g. "1920x1080").
 */
public final class DemoUtil {

    private DemoUtil() {
    }

    /**
     * For video, "auto" counts as undetermined too, as do "und", empty and null.
     */
    public static boolean checkIfVideoIsUndetermined(String resolution) {
        return isUndetermined(resolution) || AUTO_TRACK_SELECTION.equals(resolution);
    }

    /** "1920x1080" gives "1920"; defaultValue when the value is not WIDTHxHEIGHT. withSuffix appends "p". */
    public static String getWidthStringFromResolution(String resolution, String defaultValue, boolean withSuffix) {
        return getResolutionPart(resolution, 0, defaultValue, withSuffix);
    }

    /** "1920x1080" gives "1080p" (with withSuffix); defaultValue (the auto label) when not WIDTHxHEIGHT. */
    public static String getHeightStringFromResolution(String resolution, String defaultValue, boolean withSuffix) {
        return getResolutionPart(resolution, 1, defaultValue, withSuffix);
    }

    private static String getResolutionPart(String resolution, int part, String defaultValue, boolean withSuffix) {
        // matches needs the whole string to fit. So null, empty, "1920x" or " 1920x1080" all
        // return defaultValue. For example, "720x576" with part 1 and withSuffix gives "576p".
        if (resolution == null || !resolution.matches("\\d+x\\d+")) return defaultValue;
        // After the regex check, the split always gives exactly two digit strings, so part 0 or 1
        // is in range.
        String value = resolution.split("x")[part];
        return withSuffix ? value + "p" : value;
    }

    public static boolean checkIfAudioIsUndetermined(ChannelItem channel) {
        DefaultSettings defaults = ChannelController.INSTANCE.getDefaultSettings();
        // A null DefaultSettings counts as an undetermined global value, so the channel's own
        // audio decides.
        return isUndetermined(getPriorityValue(channel.getAudio(), channel.getAudioIsChangedByUser(),
                defaults == null ? null : defaults.getAudio()));
    }

    public static boolean checkIfSubtitlesAreUndetermined(ChannelItem channel) {
        return isUndetermined(getPrioritySubtitles(channel));
    }

    public static boolean checkIfSubtitlesAreTurnedOff(ChannelItem channel) {
        return DISABLED_TRACK_SELECTION.equals(getPrioritySubtitles(channel));
    }

    private static String getPrioritySubtitles(ChannelItem channel) {
        DefaultSettings defaults = ChannelController.INSTANCE.getDefaultSettings();
        // The same rule as audio, applied to subtitles, so the undetermined check and the
        // turned-off check judge the same chosen value.
        return getPriorityValue(channel.getSubtitles(), channel.getAreSubtitlesChangedByUser(),
                defaults == null ? null : defaults.getSubtitles());
    }

    /**
     * As TrackSelectionHelper's priority getters: a global default other than "und" wins unless
     * the user changed the channel's own value.
     */
    private static String getPriorityValue(String channelValue, boolean changedByUser, String globalValue) {
        // For example, with changedByUser false, a global "eng" and a channel "deu", this gives
        // "eng". If the global value is "und", empty or null, or changedByUser is true, it gives
        // "deu".
        return !changedByUser && !isUndetermined(globalValue) ? globalValue : channelValue;
    }

    private static boolean isUndetermined(String value) {
        // TextUtils.isEmpty is true for null as well as "", so a missing value counts the same as
        // "und".
        return TextUtils.isEmpty(value) || UNDETERMINED_TRACK_SELECTION.equals(value);
    }
}
