package com.brivofen.android.ottplayer.backend.service;

/**
 * A server error whose subcode the caller handles itself.
 */
public class SubCodeException extends RuntimeException {

    private final int subcode;

    public SubCodeException(int subcode) {
        // The message is the subcode as text, e.g. 200003 gives "200003".
        super(String.valueOf(subcode));
        this.subcode = subcode;
    }

    public int getSubcode() {
        return subcode;
    }
}
