/*
 * Gson-mapped per-channel settings record: channel id, audio, subtitles and resolution values,
 * each with a flag for whether the user changed it. Instances come either from JSON or from
 * getDeviceSettingsChannelFromChannel, which copies a ChannelItem. The JSON keys in
 * @SerializedName are what the server sees, so fields can be renamed freely but the keys cannot.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;
import com.brivofen.android.ottplayer.model.ChannelItem;

public class DeviceSettingsChannel {

    @SerializedName("id")
    private String id;

    @SerializedName("audio")
    private String audio;

    @SerializedName("subtitles")
    private String subtitles;

    @SerializedName("resolution")
    private String resolution;

    /**
     * The flag fields are primitives, so a key missing from the JSON leaves them false.
     */
    @SerializedName("audioIsChangedByUser")
    private boolean audioIsChangedByUser;

    /**
     * The JSON key uses the "are...ChangedByUser" word order while the field uses
     * "subtitlesAre...", so the key must stay as written.
     */
    @SerializedName("areSubtitlesChangedByUser")
    private boolean subtitlesAreChangedByUser;

    @SerializedName("resolutionIsChangedByUser")
    private boolean resolutionIsChangedByUser;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(String subtitles) {
        this.subtitles = subtitles;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public boolean getAudioIsChangedByUser() {
        return audioIsChangedByUser;
    }

    public void setAudioIsChangedByUser(boolean audioIsChangedByUser) {
        this.audioIsChangedByUser = audioIsChangedByUser;
    }

    public boolean getSubtitlesAreChangedByUser() {
        return subtitlesAreChangedByUser;
    }

    public void setSubtitlesAreChangedByUser(boolean subtitlesAreChangedByUser) {
        this.subtitlesAreChangedByUser = subtitlesAreChangedByUser;
    }

    public boolean getResolutionIsChangedByUser() {
        return resolutionIsChangedByUser;
    }

    public void setResolutionIsChangedByUser(boolean resolutionIsChangedByUser) {
        this.resolutionIsChangedByUser = resolutionIsChangedByUser;
    }

    /**
     * Returns null for a null item instead of an empty record.
     */
    public static DeviceSettingsChannel getDeviceSettingsChannelFromChannel(ChannelItem item, boolean isAdaptiveStreaming) {
        if(item == null) {
            return null;
        }

        DeviceSettingsChannel channel = new DeviceSettingsChannel();
        channel.id = item.getId();
        channel.audio = item.getAudio();
        channel.subtitles = item.getSubtitles();
        // With adaptive streaming the resolution is always the literal "auto", whatever the item
        // holds; e.g. an item with "720p" still yields "auto".
        channel.resolution = isAdaptiveStreaming ? "auto" : item.getResolution();

        // The flags are copied unchanged even when the resolution was replaced by "auto".
        channel.audioIsChangedByUser = item.getAudioIsChangedByUser();
        // The resolution flag comes from the item's video flag.
        channel.resolutionIsChangedByUser = item.getVideoIsChangedByUser();
        channel.subtitlesAreChangedByUser = item.getAreSubtitlesChangedByUser();

        return channel;
    }
}
