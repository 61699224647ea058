/*
 * On process start, stores the application context in a static field for code that has no Context
 * of its own, sets the Crashlytics user id to a SHA-1 hex digest of the stored login name, and
 * initializes analytics. On devices without a touchscreen it also creates the shared HTTP client
 * early and counts started activities. When that count falls back to zero, it releases the
 * reminder task and ends the process.
 */
package com.brivofen.android.ottplayer.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import at.favre.lib.bytes.Bytes;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brivofen.android.ottplayer.OkHttpClientSingleton;
import com.brivofen.android.ottplayer.analytics.AnalyticsManager;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.reminder.ReminderHelper;
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper;

import java.security.MessageDigest;

public class BaseApplication extends Application {

    /**
     * Set in onCreate and null until then, so getAppContext must not be called before the
     * application is created.
     */
    private static Context appContext;


    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before the next two calls, because both reach the context through
        // getAppContext.
        appContext = getApplicationContext();
        setCrashlyticsUserIdentifier();
        AnalyticsManager.INSTANCE.init(this.getAppContext());

        if (!getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            OkHttpClientSingleton.INSTANCE.get(this);

            // exit the process once no activity is started anymore
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                // Goes up on every start and down on every stop, so zero means no activity of this
                // process is visible any more.
                private int openActivitiesCount = 0;

                @Override
                public void onActivityStarted(Activity activity) {
                    openActivitiesCount++;
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    if (--openActivitiesCount == 0) {
                        ReminderHelper.INSTANCE.releaseReminderTask();
                        // Handler() binds to the main looper here because lifecycle callbacks
                        // arrive on the main thread; postAtFrontOfQueue runs the exit ahead of any
                        // messages already queued.
                        new Handler().postAtFrontOfQueue(() -> {
                                System.exit(0);
                        });
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }


                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {


                }
            });
        }
    }

    /**
     * A null or empty name falls back to the secured preference "loginUsername"; if that is also
     * absent, the Crashlytics id is left untouched. Any exception while hashing or setting the id
     * is caught and ignored.
     */
    public static void setCrashlyticsUserIdentifier(String userName) {
        if (userName == null || userName.isEmpty()) {
            SharedPreferences prefs = SharedPreferencesHelper.getAppPrefs();
            userName = SecuredSharedPrefsHelper.INSTANCE.getSecureString(
                    "loginUsername", null, BaseApplication.getAppContext(), prefs);
        }
        if (userName == null)
            return;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(userName.getBytes());

            // SHA-1 yields 20 bytes, so the hex string is always 40 characters and the plain user
            // name never reaches Crashlytics.
            Bytes b = Bytes.wrap(digest.digest());
            String sha1 = b.encodeHex();
            FirebaseCrashlytics.getInstance().setUserId(sha1);
        } catch (Exception e) {
        }
    }

    /**
     * Used from onCreate, so it always reads the stored login name.
     */
    private static void setCrashlyticsUserIdentifier() {
        setCrashlyticsUserIdentifier(null);
    }
}
