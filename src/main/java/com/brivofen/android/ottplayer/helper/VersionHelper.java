package com.brivofen.android.ottplayer.helper;

import android.util.Pair;

/**
 * Splits a version string on dots and reads the first two parts as base-10 numbers.
 */
public class VersionHelper {

    /**
     * Returns the major and minor parts of a dotted version string.
     *
     */
    public static Pair<Integer, Integer> components(String version) {
        // Needs at least two parts. "3" throws ArrayIndexOutOfBoundsException, and a part that is
        // not a number throws NumberFormatException. "2.5.1" gives (2, 5).
        String[] pieces = version.split("\\.");
        int major = Integer.parseInt(pieces[0], 10);
        int minor = Integer.parseInt(pieces[1], 10);
        return new Pair<>(major, minor);
    }

}
