package com.brivofen.android.ottplayer.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivofen.android.ottplayer.base.BaseApplication;

/**
 * The app's preference files. getAppPrefs needs no context, so it also works before an activity's
 * onCreate.
 */
public class SharedPreferencesHelper {

    private static final String APP_PREFS = "app_prefs";
    private static final String UPDATE_RECOMMENDED_DB_SERVICE_PREFS = "update_recommended_db_service_prefs";

    public static SharedPreferences getAppPrefs() {
        // The application context means no activity is needed. MODE_PRIVATE keeps the file to this
        // app.
        return BaseApplication.getAppContext().getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A file apart from app_prefs, so clearing one leaves the other.
     */
    public static SharedPreferences getUpdateRecommendedDBServiceSharedPreferences(Context context) {
        return context.getSharedPreferences(UPDATE_RECOMMENDED_DB_SERVICE_PREFS, Context.MODE_PRIVATE);
    }
}
