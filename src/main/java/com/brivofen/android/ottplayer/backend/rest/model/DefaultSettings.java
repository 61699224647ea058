/*
 * Holds the account's default audio, video and subtitle tracks.
 * SettingsService.saveDefaultSettingsLists sends it, and DefaultSettingsResponse returns it.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

/**
 * Global track defaults; "und" means no global default.
 */
public class DefaultSettings {

    private String audio = "und";

    /**
     * Video gets the same "und" default as audio and subtitles, so all three start unset.
     */
    private String video = "und";

    private String subtitles = "und";

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(String subtitles) {
        this.subtitles = subtitles;
    }
}
