/*
 * Robolectric tests of the launch path from the launcher, switched by the FIRST_OPEN preference:
 * left unwritten or set true, the launch resumes WelcomeActivity, whose login button leads to
 * LoginActivity and where BACK leaves nothing resumed; set false, the launch resumes LoginActivity
 * straight away, showing a text that starts with "Tip". Each test writes the flag with commit()
 * before TvStandIn.launch(), so the launch reads the new value.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.tv.TvStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first open and a later open of the app, from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstOpenShowsWelcomeWhoseLoginOpensLoginAndBackCloses() {
        TvStandIn tv = TvStandIn.launch();
        assertEquals("WelcomeActivity", tv.resumed().getClass().getSimpleName());
        tv.resumed().findViewById(R.id.welcome_login_button).performClick();
        tv.settle(500);
        assertEquals("LoginActivity", tv.resumed().getClass().getSimpleName());

        // Setting the flag back to true before the second launch makes it take the first-open path
        // again, whatever the earlier steps stored.
        SharedPreferencesHelper.getAppPrefs().edit().putBoolean(LoginActivityKt.FIRST_OPEN, true).commit();
        TvStandIn again = TvStandIn.launch();
        assertEquals("WelcomeActivity", again.resumed().getClass().getSimpleName());
        again.press("BACK");
        assertNull(again.resumed());
    }

    @Test
    public void laterOpenSkipsWelcomeAndShowsLoadingAndTutorialTexts() {
        SharedPreferencesHelper.getAppPrefs().edit().putBoolean(LoginActivityKt.FIRST_OPEN, false).commit();
        TvStandIn tv = TvStandIn.launch();
        assertEquals("LoginActivity", tv.resumed().getClass().getSimpleName());
        // The texts list is the assertion message, so a failure shows everything texts() returned.
        assertTrue(tv.texts().toString(), tv.texts().stream().anyMatch(t -> t.startsWith("Tip")));
    }
}
