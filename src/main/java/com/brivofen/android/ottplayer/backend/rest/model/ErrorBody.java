package com.brivofen.android.ottplayer.backend.rest.model;

/**
 * JSON body of an error answer (HTTP 400).
 */
public class ErrorBody {

    /**
     * 0 when the body has no subcode.
     */
    private int subcode;

    private String description;

    public int getSubcode() {
        return subcode;
    }

    public String getDescription() {
        return description;
    }
}
