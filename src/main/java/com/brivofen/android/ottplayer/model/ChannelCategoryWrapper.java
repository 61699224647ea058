package com.brivofen.android.ottplayer.model;

/**
 * A channel category from channels/categories; categoryId is a numeric string matching
 * Channel.category.
 */
public class ChannelCategoryWrapper {

    /**
     * A string, so a numeric id has to be parsed or turned into text before comparing.
     */
    private String categoryId;
    private String name;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
