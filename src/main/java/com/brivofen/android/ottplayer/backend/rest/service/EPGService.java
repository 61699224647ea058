/*
 * Wraps the EPG calls of IApi: one channel's programme list, the programmes of a day for a set of
 * channels, changes since a given time, and a free-text search. Each call is enqueued
 * asynchronously and reports through a ProxyCallback. getEPG converts the answer into EPGItems
 * before the callback sees it, and search returns a listener that cancels that search.
 */
package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsPostModel;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.model.EPGItem;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class EPGService extends ARestService {

    /**
     * Cancels the search it was returned for.
     */
    public interface CancelSearchListener {
        void onCancelSearch();
    }

    public void getEPG(String id, WrapperCallback<List<EPGItem>> callback, IApi iApi) {
        // The second argument of getEPG is always true here; each EPG entry becomes one EPGItem,
        // in the answer's order.
        iApi.getEPG(id, true).enqueue(new ProxyCallback<>(mapCallback(callback, r -> {
            List<EPGItem> items = new ArrayList<>();
            for (EPG epg : r.getEpgs()) {
                items.add(new EPGItem(epg));
            }
            return items;
        })));
    }

    public void getDayEpgs(List<String> channels, int day, WrapperCallback<EPGResponseNew> callback, IApi iApi, boolean reloadFromCache) {
        iApi.getDayEpg(new ChannelsPostModel(channels, day)).enqueue(new ProxyCallback<>(callback, reloadFromCache));
    }

    /**
     * Every error goes to the callback: a 400 arrives as BadRequestException.
     */
    public void getEpgChanges(long when, WrapperCallback<EPGResponseNew> callback, IApi iApi, boolean reloadFromCache) {
        iApi.getEpgUpdates(when).enqueue(new ProxyCallback<>(callback, false));
    }

    /**
     * No dialog: a cancelled search fails too, and that is expected.
     */
    public CancelSearchListener search(String query, WrapperCallback<EPGResponseNew> callback, IApi iApi) {
        // The Call is kept so the returned listener can reach it after enqueueing.
        Call<EPGResponseNew> call = iApi.search(query);
        call.enqueue(new ProxyCallback<>(callback, true, false));
        // The listener holds this Call, so onCancelSearch cancels this search only.
        return call::cancel;
    }
}
