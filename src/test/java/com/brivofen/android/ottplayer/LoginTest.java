package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.tv.StandInServer;
import com.brivofen.android.ottplayer.tv.TvStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Call;

/** The config, the login form, the dev switch, the session limit, the subscription check and API errors. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String USER = "demo@example.com", PASSWORD = "demo1234";
    private StandInServer server;

    @Before
    public void laterOpen() {
        server = StandInServer.start().reset();
        SharedPreferencesHelper.getAppPrefs().edit().putBoolean(LoginActivityKt.FIRST_OPEN, false).commit();
    }

    private static String text(int id, Object... args) {
        // Resource strings with format arguments, compared against toast and dialog texts.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static boolean shows(TvStandIn tv, String text) {
        // Substring match over all visible texts, since a dialog can embed the wanted text in
        // longer text.
        return tv.texts().stream().anyMatch(t -> t.contains(text));
    }

    @Test
    public void configGivesTheBaseUrl() {
        TvStandIn.launch();
        assertEquals(server.baseUrl(), SharedPreferencesHelper.getAppPrefs().getString("base_url", null));
    }

    @Test
    public void withoutConfigNorStoredUrlTheAppSaysNoConnectionAndCloses() {
        // No stored base_url is set here, so when the config fails there is nothing to fall back
        // to.
        server.failNext("/config", 500, "");
        TvStandIn tv = TvStandIn.launch();
        assertEquals(text(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        // No resumed activity left means the app closed itself after the toast.
        assertNull(tv.resumed());
    }

    @Test
    public void configCutOffWhileReadFallsBackToTheStoredBaseUrl() {
        SharedPreferencesHelper.getAppPrefs().edit().putString("base_url", server.baseUrl()).commit();
        // The connection is cut while the config is read; with a stored URL the form still opens.
        server.dropNext("/config");
        TvStandIn tv = form();
        assertTrue(tv.texts().toString(), tv.topWindow().findFocus() instanceof EditText);
    }

    /** A later open, waiting until the login form shows. */
    private static TvStandIn form() {
        TvStandIn tv = TvStandIn.launch();
        tv.settle(1500);
        return tv;
    }

    @Test
    public void formChecksItsFieldsAndTheServerAnswers() {
        TvStandIn tv = form();
        // Both fields are empty when the two downs reach the button and OK presses it.
        tv.play("DPAD_DOWN,DPAD_DOWN,DPAD_CENTER");
        assertEquals(text(R.string.please_fill_fields), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.login_view_username, tv.topWindow().findFocus().getId());

        // A toast within 2 s of the previous one would be dropped and the next assertion would see
        // the old toast.
        tv.settle(2000); // toasts within 2 s of the last one are dropped
        tv.type("demo @example.com");
        // The space is removed from the field and a toast explains why.
        assertEquals(USER, ((EditText) tv.resumed().findViewById(R.id.login_view_username)).getText().toString());
        assertEquals(text(R.string.no_space_allowed), ShadowToast.getTextOfLatestToast());

        // A wrong password is typed; the two-second wait lets the server answer and the dialog
        // show.
        tv.play("DPAD_DOWN,text:wrong,DPAD_DOWN,DPAD_CENTER,wait:2000");
        assertTrue(tv.texts().toString(), shows(tv, text(R.string.login_activity_error_dialog_message_wrong_credentials)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ((EditText) tv.resumed().findViewById(R.id.login_view_username)).setText("demo");
        tv.resumed().findViewById(R.id.login_view_login_button).performClick();
        tv.settle(2000);
        assertTrue(tv.texts().toString(), shows(tv, text(R.string.login_activity_error_dialog_message_invalid_email_address)));
    }

    @Test
    public void rightCredentialsUpdateTheEpgAndOpenThePlayer() {
        server.grantAccess(USER);
        TvStandIn tv = TvStandIn.loggedIn(USER, PASSWORD);
        tv.settle(2000);
        assertEquals("MainActivity", tv.resumed().getClass().getSimpleName());
        // The stored update time is above 0 once the EPG was fetched during login.
        assertTrue(SharedPreferencesHelper.getAppPrefs().getLong("last_epg_update_key", 0) > 0);
    }

    @Test
    public void unpaidAccountLandsOnSubscriptionInactive() {
        // No access is granted in this test, so the login ends on the subscription screen.
        TvStandIn tv = TvStandIn.loggedIn(USER, PASSWORD);
        assertTrue(tv.waitFor("SubscriptionInactiveActivity", 10000));
    }

    @Test
    public void devCodeOnTheLoginButtonFetchesTheDevConfig() {
        TvStandIn tv = form();
        // Digits typed while the login button has focus; the last config request then carries the
        // dev query.
        tv.play("DPAD_DOWN,DPAD_DOWN,8,2,0,1,0,5,wait:1000");
        assertEquals("env=dev", server.configQueries.get(server.configQueries.size() - 1));
        assertTrue(shows(tv, text(R.string.dev_account)));
    }

    @Test
    public void sessionLimitOpensItsScreenWhoseButtonsLogInAgainOrSwitchAccount() {
        server.grantAccess(USER);
        TvStandIn tv = TvStandIn.loggedIn(USER, PASSWORD);
        PlayerTest.untilKeysReachThePlayer(tv);
        // The same account logs in elsewhere, so the app's next server call meets the session
        // limit.
        server.loginElsewhere(USER);
        tv.press("PROG_YELLOW"); // the archive asks the server for its categories
        assertTrue(tv.waitFor("SessionLimitExceededActivity", 10000));

        // try_again goes back to the login form with the username kept.
        tv.resumed().findViewById(R.id.try_again).performClick();
        assertTrue(tv.waitFor("LoginActivity", 5000));
        tv.settle(1000);
        assertEquals(USER, ((EditText) tv.resumed().findViewById(R.id.login_view_username)).getText().toString());

        // Another login elsewhere before this one; the login here still succeeds.
        server.loginElsewhere(USER);
        tv.play("DPAD_DOWN,text:" + PASSWORD + ",DPAD_DOWN,DPAD_CENTER");
        assertTrue(tv.waitFor("MainActivity", 20000));
        PlayerTest.untilKeysReachThePlayer(tv);
        server.loginElsewhere(USER);
        tv.press("PROG_YELLOW");
        assertTrue(tv.waitFor("SessionLimitExceededActivity", 10000));
        // switch_account goes back to the form with the username cleared.
        tv.resumed().findViewById(R.id.switch_account).performClick();
        assertTrue(tv.waitFor("LoginActivity", 5000));
        tv.settle(1000);
        assertEquals("", ((EditText) tv.resumed().findViewById(R.id.login_view_username)).getText().toString());
    }

    @Test
    public void loginErrorsWithoutBodyOrWithAnotherSubcodeSayWhatHappened() {
        TvStandIn tv = form();
        // A 400 whose body holds a subcode and a description; the dialog shows the description
        // followed by the subcode in brackets.
        server.failNext("/api/v1/users/login", 400, "{\"subcode\":200099,\"description\":\"Blocked\"}");
        tv.play("text:" + USER + ",DPAD_DOWN,text:" + PASSWORD + ",DPAD_DOWN,DPAD_CENTER,wait:2000");
        assertTrue(tv.texts().toString(), shows(tv, "Blocked (200099)"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tv.settle(500);
        assertEquals("LoginActivity", tv.resumed().getClass().getSimpleName());

        // A 400 with an empty body gives the invalid-response text, and after OK the app closes.
        server.failNext("/api/v1/users/login", 400, "");
        tv.resumed().findViewById(R.id.login_view_login_button).performClick();
        tv.settle(2000);
        assertTrue(tv.texts().toString(), shows(tv, text(R.string.login_activity_error_dialog_message_invalid_server_response)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tv.settle(500);
        assertNull(tv.resumed());
    }

    @Test
    public void apiErrorShowsTheErrorDialogWhoseTryAgainRepeatsTheCall() {
        server.grantAccess(USER);
        // Only the next device settings call fails; OK on Try again repeats it, the repeat
        // succeeds and the channel list shows.
        server.failNext("/api/v1/users/me/device_settings", 500, "");
        TvStandIn tv = TvStandIn.loggedIn(USER, PASSWORD);
        tv.settle(1000);
        assertTrue(tv.texts().toString(), shows(tv, "Try again"));
        tv.press("DPAD_CENTER");
        tv.settle(2000);
        assertTrue(tv.texts().toString(), !shows(tv, "Try again") && shows(tv, "News One"));
    }

    @Test
    public void errorDialogKeptOverARecreatedScreenClosesOnTryAgain() {
        server.grantAccess(USER);
        server.failNext("/api/v1/users/me/device_settings", 500, "");
        TvStandIn tv = TvStandIn.loggedIn(USER, PASSWORD);
        tv.settle(1000);
        // recreate stands in for a configuration change; the dialog comes back over the new
        // activity and Try again still closes it.
        tv.resumed().recreate(); // as on a configuration change: the system makes the dialog again
        tv.settle(2000);
        assertTrue(tv.texts().toString(), shows(tv, "Try again"));
        tv.press("DPAD_CENTER");
        tv.settle(1000);
        assertTrue(tv.texts().toString(), !shows(tv, "Try again") && shows(tv, "News One"));
    }

    private static <T> ARestService.WrapperCallback<T> failureNamed(String name, List<String> failed) {
        // Records the given name on failure and ignores success, so the test sees which failures
        // reached their callers.
        return new ARestService.WrapperCallback<T>() {
            @Override
            public void failure(Call<T> call, Throwable t) {
                failed.add(name);
            }

            @Override
            public void success(T result) {
            }
        };
    }

    /** A call that asks for no error dialog, or fails while no screen can show one, still tells its caller. */
    @Test
    public void failuresWithoutAnErrorDialogReachTheCaller() {
        server.grantAccess(USER);
        TvStandIn tv = TvStandIn.loggedIn(USER, PASSWORD);
        PlayerTest.untilKeysReachThePlayer(tv);
        List<String> failed = new ArrayList<>();
        server.failNext("/api/v1/search", 500, "");
        // Called directly with a callback of its own, so the failure goes to that callback.
        MHApi.getInstance().search("News", failureNamed("search", failed));
        tv.settle(1000);

        // The menu over the player is open when the categories call fails.
        tv.press("PROG_YELLOW"); // the menu over the player, which no longer shows dialogs
        assertTrue(tv.waitFor("ChannelsMenuActivity", 5000));
        tv.settle(1000);
        server.dropNext("/api/v1/epgs/categories");
        MHApi.getInstance().getCategories(failureNamed("categories", failed));
        tv.settle(1000);
        // Both failures arrived, and in the order the calls were made.
        assertEquals(List.of("search", "categories"), failed);
    }
}
