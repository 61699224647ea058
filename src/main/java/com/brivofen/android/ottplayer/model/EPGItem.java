/*
 * Wraps one EPG and passes its start and current status through; both getters need a non-null epg.
 */
package com.brivofen.android.ottplayer.model;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;

/**
 * A programme of a channel's EPG list.
 */
public class EPGItem {

    public EPG epg;

    public EPGItem(EPG epg) {
        this.epg = epg;
    }

    public Long getStart() {
        return epg.getStart();
    }

    public boolean isCurrent() {
        return epg.isCurrent();
    }
}
