package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew;
import com.brivofen.android.ottplayer.backend.service.ARestService;

public class FilteredResultsService extends ARestService {

    public void getFilteredResult(String category, String subcategory, WrapperCallback<EPGResponseNew> callback, IApi iApi) {
        // Default handling: a failure may show a dialog instead of reaching the callback.
        iApi.getFilteredResults(category, subcategory).enqueue(new ProxyCallback<>(callback));
    }

    /**
     * With reloadFromCache false (background update of the recommendations) every failure goes
     * to the callback instead of the default handling and the dialog.
     */
    public void getFilteredResultForMostWatched(WrapperCallback<EPGResponseNew> callback, IApi iApi, boolean reloadFromCache) {
        // false is for background updates, where no dialog should appear.
        iApi.getFilteredResultForMostWatched().enqueue(new ProxyCallback<>(callback, reloadFromCache));
    }

    public void getMyShows(WrapperCallback<EPGResponseNew> callback, IApi iApi) {
        // Same default handling as getFilteredResult.
        iApi.getFilteredResultForMyShows().enqueue(new ProxyCallback<>(callback));
    }
}
