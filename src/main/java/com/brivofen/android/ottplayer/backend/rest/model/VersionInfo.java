/*
 * Release description read from JSON: download URL, version string and integer build code.
 * compareTo orders releases by the major and minor numbers that VersionHelper.components extracts
 * from the version string, then by code. A positive result means this instance is newer than the
 * argument.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.brivofen.android.ottplayer.helper.VersionHelper;

public class VersionInfo implements Comparable<VersionInfo> {

    @SerializedName("downloadUrl")
    private String downloadUrl;

    @SerializedName("version")
    private String version;

    /**
     * Primitive, so it stays 0 when the JSON has no "code" key.
     */
    @SerializedName("code")
    private int code;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    // Compares the major and minor version components first, then the build code
    @Override
    public int compareTo(VersionInfo other) {
        // Only the two values of each Pair take part in the comparison. E.g. components (2,3)
        // against (2,1) gives 1 whatever the codes are, and equal components with codes 40 and 41
        // give -1.
        Pair<Integer, Integer> currentVersion = VersionHelper.components(version);
        Pair<Integer, Integer> receivedVersion = VersionHelper.components(other.version);
        // The Integer components are unboxed for the comparison, so a null component throws
        // NullPointerException here.
        if (currentVersion.first > receivedVersion.first) {
            return 1;
        } else if (currentVersion.first < receivedVersion.first) {
            return -1;
        } else if (currentVersion.second > receivedVersion.second) {
            return 1;
        } else if (currentVersion.second < receivedVersion.second) {
            return -1;
        } else if (code > other.code) {
            return 1;
        } else if (code < other.code) {
            return -1;
        } else {
            return 0;
        }
    }
}
