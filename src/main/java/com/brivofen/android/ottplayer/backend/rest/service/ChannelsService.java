/*
 * Fetches the available channels and the channel categories through the given IApi. Both calls are
 * enqueued asynchronously and report through a ProxyCallback.
 */
package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelCategoriesResponse;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper;

import java.util.Map;

public class ChannelsService extends ARestService {

    /**
     * With reloadFromCache false (background database update) every failure goes to the callback
     * instead of the default handling and the dialog.
     */
    public void getAvailableChannels(WrapperCallback<ChannelsResponse> callback, IApi iApi, boolean reloadFromCache) {
        iApi.getAvailableChannels().enqueue(new ProxyCallback<>(callback, reloadFromCache));
    }

    public void getChannelCategories(WrapperCallback<Map<String, ChannelCategoryWrapper>> callback, IApi iApi) {
        // mapCallback unwraps the response with getData, so the callback receives the bare map of
        // ChannelCategoryWrapper by key instead of the wrapper response.
        iApi.getChannelCategories().enqueue(new ProxyCallback<>(mapCallback(callback, ChannelCategoriesResponse::getData)));
    }
}
