/*
 * Wraps the categories answer: a data map from string key to Category.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import java.util.Map;

public class CategoryResponse {

    private Map<String, Category> data;

    public Map<String, Category> getData() {
        return data;
    }
}
