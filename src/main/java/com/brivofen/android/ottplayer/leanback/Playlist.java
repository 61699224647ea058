/*
 * Holds an ordered list of EPG entries and a current index. getNext and previous-style methods
 * only read the entries on either side of that index. Only setCurrentPosition and the constructors
 * change the index.
 */
package com.brivofen.android.ottplayer.leanback;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;

import java.util.ArrayList;
import java.util.List;

public class Playlist {
    private List<EPG> playlist;
    private int currentPosition;

    public Playlist() {
        playlist = new ArrayList<>();
        currentPosition = 0;
    }

    /**
     * Keeps the given list reference, so later add and clear calls change the caller's list too.
     */
    public Playlist(List<EPG> playlist, int currentPosition) {
        this.playlist = playlist;
        this.currentPosition = currentPosition;
    }

    public List<EPG> getPlaylist() {
        return playlist;
    }

    public void addAll(List<EPG> result) {
        playlist.addAll(result);
    }

    public void clear() {
        playlist.clear();
    }

    public void add(EPG epg) {
        playlist.add(epg);
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Matches by equals and returns the first match; 0 is returned both for a match at index 0 and
     * for no match.
     */
    public int findCurrentPosition(EPG epg) {
        if (playlist != null && !playlist.isEmpty()) {
            for (int i = 0 ; i < playlist.size() ; i++) {
                EPG tmp = playlist.get(i);
                if (tmp.equals(epg)) {
                    return i;
                }
            }
        }

        return 0;
    }

    public int size() {
        return playlist.size();
    }

    public EPG getNext() {
        // With size 3 and index 2, 3 < 3 fails and null is returned.
        if (currentPosition + 1 < size()) {
            return playlist.get(currentPosition + 1);
        } else {
            return null;
        }
    }

    public EPG getPrevious() {
        // Index 0 has no previous entry, so null is returned.
        if (currentPosition - 1 >= 0) {
            return playlist.get(currentPosition - 1);
        } else {
            return null;
        }
    }

    /**
     * Same lookup as getNext; the current index does not advance.
     */
    public EPG next() {
        if (currentPosition + 1 < size()) {
            return playlist.get(currentPosition + 1);
        } else {
            return null;
        }
    }

    /**
     * Same lookup as getPrevious; the current index is not moved back.
     */
    public EPG previous() {
        if (currentPosition - 1 >= 0) {
            return playlist.get(currentPosition - 1);
        } else {
            return null;
        }
    }
}
