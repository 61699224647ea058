/*
 * EPG list answer; EPGService.getEPG wraps each of its entries as an EPGItem.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import java.util.ArrayList;
import java.util.List;

public class EPGResponseNew {

    private List<EPG> epgs = new ArrayList<>();

    public List<EPG> getEpgs() {
        return epgs;
    }
}
