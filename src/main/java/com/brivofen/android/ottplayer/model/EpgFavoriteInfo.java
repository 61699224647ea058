package com.brivofen.android.ottplayer.model;

/**
 * A favourite programme as saved in the device settings; timestamp is when it was added (ms).
 */
public class EpgFavoriteInfo {

    /**
     * No setters: a favourite is replaced, not edited.
     */
    private String channelId;
    private long start;
    private long stop;
    private long timestamp;

    public EpgFavoriteInfo(String channelId, long start, long stop, long timestamp) {
        this.channelId = channelId;
        this.start = start;
        this.stop = stop;
        this.timestamp = timestamp;
    }

    public String getChannelId() {
        return channelId;
    }

    public long getStart() {
        return start;
    }

    public long getStop() {
        return stop;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
