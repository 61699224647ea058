package com.brivofen.android.ottplayer.backend.rest.model;

import java.util.Map;

/**
 * Channels keyed by channel id, in the backend's order.
 */
public class ChannelsResponse {

    /**
     * Code that needs the backend order must not copy this into an unordered map.
     */
    private Map<String, Channel> data;

    public Map<String, Channel> getData() {
        return data;
    }
}
