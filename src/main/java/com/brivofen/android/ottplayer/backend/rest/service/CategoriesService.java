/*
 * Fetches the EPG categories: getCategories enqueues an asynchronous call on the given IApi and
 * hands the CategoryResponse to the callback through a ProxyCallback with its default settings.
 */
package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;

public class CategoriesService extends ARestService {

    public void getCategories(WrapperCallback<CategoryResponse> callback, IApi iApi) {
        iApi.getCategories().enqueue(new ProxyCallback<>(callback));
    }
}
