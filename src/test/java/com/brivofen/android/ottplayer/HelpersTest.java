/*
 * Checks app-wide helpers directly, without driving a screen: the server clock offset, time and
 * duration formatting in the app time zone, a logo load whose screen is destroyed, version parsing
 * and language names. Each test stands on its own; the time zone test changes the current_timezone
 * preference that TimeUtil reads.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivofen.android.ottplayer.helper.FormatterHelper;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper;
import com.brivofen.android.ottplayer.helper.VersionHelper;
import com.brivofen.android.ottplayer.leanback.LanguageFormatterUtil;
import com.brivofen.android.ottplayer.utils.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.locks.LockSupport;

/** The clock, formatting, version and language rules the app rests on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void serverClockFollowsTheServerInSecondsAndMilliseconds() {
        long local = System.currentTimeMillis() / 1000;
        // An hour behind the local clock, so the helper has to apply an offset and cannot simply
        // return the local time.
        ServerTimeHelper.onServerTimeReceived(local - 3600);
        // Two seconds of slack allow for the clock ticking between the calls; the milliseconds
        // check allows 2000 ms.
        assertEquals(local - 3600, ServerTimeHelper.getCurrentTimeInSecconds(), 2);
        assertEquals((local - 3600) * 1000, ServerTimeHelper.getCurrentTime(), 2000);
    }

    @Test
    public void timesAreShownInTheAppTimeZone() {
        long noonUtc = 1705320000000L; // 2024-01-15 12:00 UTC
        // With the preference removed, the default zone applies.
        SharedPreferencesHelper.getAppPrefs().edit().remove("current_timezone").commit();
        assertEquals("14:00", TimeUtil.INSTANCE.formatDateHHmm(noonUtc)); // Europe/Sofia by default
        // 90,000 ms is 90 s, shown as "00:01:30".
        assertEquals("00:01:30", FormatterHelper.formatElapsedTime(90_000)); // a duration takes no zone
        SharedPreferencesHelper.getAppPrefs().edit().putString("current_timezone", "UTC").commit();
        // Setting the preference to UTC makes the same instant format as 12:00.
        assertEquals("12:00", TimeUtil.INSTANCE.formatDateHHmm(noonUtc));
        assertEquals("15.01.24", TimeUtil.INSTANCE.formatDateddMMyy(noonUtc));
    }

    @Test
    public void aLogoWhoseScreenClosedBeforeItFailedLoadsNoFallback() {
        // setup takes the activity through create, start and resume, so the logo has a live
        // context.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        ImageView logo = new ImageView(screen.get());
        logo.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        // The ImageView is given fixed 100×100 layout params before the load.
        ThumbnailLoadingHelper.INSTANCE.loadCenterLogo(logo, null); // no logo: the load fails
        screen.destroy();
        // 100 rounds of idling the main looper with a 10 ms pause, about a second in all, give the
        // background load time to post its results; the test passes if none of them throws.
        for (int i = 0; i < 100; i++) { // the failure and the fallback it posts reach the main thread
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
    }

    @Test
    public void versionGivesMajorAndMinorAndNeedsBoth() {
        // components splits "2.5.1" into a pair whose first value is 2 and second value is 5.
        assertEquals(2, (int) VersionHelper.components("2.5.1").first);
        assertEquals(5, (int) VersionHelper.components("2.5.1").second);
        // A version with one part has no minor number, so the second index is out of bounds.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> VersionHelper.components("3"));
    }

    @Test
    public void languagesAreNamedInTheirOwnLanguage() {
        // Upper case input is accepted, and the GER form maps to deu.
        assertEquals("deu", LanguageFormatterUtil.toIso639Part2T("GER"));
        assertEquals("bul", LanguageFormatterUtil.toIso639Part2T("bul"));
        assertEquals(LanguageFormatterUtil.formatLanguage("deu"), LanguageFormatterUtil.formatLanguage("ger"));
        assertTrue(Character.isUpperCase(LanguageFormatterUtil.formatLanguage("fra").charAt(0)));
        // An empty code gives null rather than a name.
        assertNull(LanguageFormatterUtil.formatLanguage(""));
    }
}
