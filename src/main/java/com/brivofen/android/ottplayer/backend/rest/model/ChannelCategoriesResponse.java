/*
 * Wraps the channel categories answer; ChannelsService.getChannelCategories unwraps its data map
 * before handing it to its callback.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper;

import java.util.Map;

public class ChannelCategoriesResponse {

    private Map<String, ChannelCategoryWrapper> data;

    public Map<String, ChannelCategoryWrapper> getData() {
        return data;
    }
}
