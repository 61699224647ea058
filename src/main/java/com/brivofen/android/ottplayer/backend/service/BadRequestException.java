package com.brivofen.android.ottplayer.backend.service;

import com.brivofen.android.ottplayer.backend.rest.model.ErrorBody;

/**
 * An HTTP 400 answer; the error body is null when it could not be read.
 */
public class BadRequestException extends RuntimeException {

    private final ErrorBody errorBody;

    public BadRequestException(ErrorBody errorBody) {
        // The message is the server's description, or null when the body could not be read.
        super(errorBody == null ? null : errorBody.getDescription());
        this.errorBody = errorBody;
    }

    /**
     * May be null; check it before reading the subcode.
     */
    public ErrorBody getErrorBody() {
        return errorBody;
    }
}
