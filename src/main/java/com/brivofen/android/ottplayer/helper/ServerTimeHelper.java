package com.brivofen.android.ottplayer.helper;

import android.content.SharedPreferences;

import com.brivofen.android.ottplayer.utils.TimeUtil;

import java.text.DateFormat;

/**
 * Keeps the offset between local clock time and server time. The value is cached in memory and
 * also saved to preferences, so it is still there after a restart.
 */
public class ServerTimeHelper {

    private static final String SERVER_TIME_OFFSET_KEY = "server_time_offset_key";
    private static boolean serverTimeReceived = false;
    private static long serverTimeOffset = 0;

    public static void onServerTimeReceived(long serverTimeInSeconds) {
        onServerTimeReceived(serverTimeInSeconds, null);
    }

    /**
     * Accepts server time in seconds.
     *
     */
    public static void onServerTimeReceived(long serverTimeInSeconds, DateFormat formatter) {
        serverTimeReceived = true;

        // The offset is in seconds: local seconds minus server seconds. For example, local 1000
        // and server 990 give an offset of 10.
        serverTimeOffset = TimeUtil.INSTANCE.getGmT2TimeZoneInMillis(formatter) / 1000 - serverTimeInSeconds;

        SharedPreferences mPrefs = SharedPreferencesHelper.getAppPrefs();
        mPrefs.edit().putLong(SERVER_TIME_OFFSET_KEY, serverTimeOffset).apply();
    }

    public static long getCurrentTime(){
        return getCurrentTime(null);
    }

    /**
     * In millis.
     * Returns the current time corrected by the server time offset.
     *
     */
    public static long getCurrentTime(DateFormat formatter) {
        // The offset is in seconds, so it is scaled to milliseconds before it is subtracted.
        return TimeUtil.INSTANCE.getGmT2TimeZoneInMillis(formatter) - getServerTimeOffset() * 1000;
    }

    @Deprecated
    public static long getCurrentSofiaTime(){
        return getCurrentTime();
    }

    /**
     * In seconds.
     * Returns the current time corrected by the server time offset.
     *
     */
    public static long getCurrentTimeInSecconds(){
        return getCurrentTimeInSecconds(null);
    }

    public static long getCurrentTimeInSecconds(DateFormat formatter){
        return (TimeUtil.INSTANCE.getGmT2TimeZoneInMillis(formatter) - getServerTimeOffset() * 1000) / 1000;
    }

    private static long getServerTimeOffset() {
        // Before a server time has arrived in this process, the last saved offset is used. If none
        // was saved, the offset is 0.
        if (serverTimeReceived) {
            return serverTimeOffset;
        }
        SharedPreferences mPrefs = SharedPreferencesHelper.getAppPrefs();
        return mPrefs.getLong(SERVER_TIME_OFFSET_KEY, 0);
    }
}
