package com.brivofen.android.ottplayer.backend.rest.model;

import java.util.List;

/**
 * Option list: language codes or resolutions ("auto" or "WxH").
 */
public class GlobalSettingsListResponse {

    /**
     * Resolution entries look like "auto" or "1920x1080".
     */
    private List<String> data;

    public List<String> getData() {
        return data;
    }
}
