/*
 * Robolectric tests of the settings menu that the SETTINGS key opens from the player. The menu has
 * three rows of cards: channels, global settings and account. Its screens are reached either by
 * arrow keys through openCard or directly by intent with a "card_id" extra through openScreen.
 * Navigation comes from EpgGridTest's helpers, and openCard returns to MainActivity and clears the
 * remembered row, column and toast timestamp first, so every visit starts from the same place.
 * Persistence is checked by restart() with the account's current password, then reading
 * ChannelController state.
 */
package com.brivofen.android.ottplayer;

import static com.brivofen.android.ottplayer.EpgGridTest.channel;
import static com.brivofen.android.ottplayer.EpgGridTest.name;
import static com.brivofen.android.ottplayer.EpgGridTest.open;
import static com.brivofen.android.ottplayer.EpgGridTest.player;
import static com.brivofen.android.ottplayer.EpgGridTest.restart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper;
import com.brivofen.android.ottplayer.backend.rest.model.Settings;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.helper.PasswordHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.leanback.ChannelSettingsChooserFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.GlobalSettingsActivity;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsRowFragmentKt;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.model.SettingsWrapper;
import com.brivofen.android.ottplayer.tv.TvStandIn;
import com.brivofen.android.ottplayer.utils.ToastUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings rows and the screens their cards open, from the player, and the rules they keep. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** From the player: SETTINGS, into the cards, to the card at row/column, OK. */
    static void openCard(TvStandIn tv, int row, int column) {
        // At most four BACK presses to reach the player, so a screen that does not close cannot
        // loop forever.
        for (int i = 0; i < 4 && !"MainActivity".equals(name(tv.resumed())); i++) tv.press("BACK");
        // The menu keeps the selected row and column across visits. Setting both to -1 makes the
        // DOWN and RIGHT counts below start from the same card every time.
        SettingsRowFragmentKt.setSelectedSettingsRow(-1);
        SettingsRowFragmentKt.setSelectedSettingsCol(-1);
        // Toasts closer together than the throttle allows are dropped, so the timestamp is zeroed
        // to let the next one show.
        ToastUtil.INSTANCE.setToastTimestamp(0);
        open(tv, "SETTINGS", "ChannelsMenuActivity");
        if (!tv.texts().contains("GLOBAL SETTINGS")) tv.press("DPAD_CENTER"); // from the menu's header into the cards
        // Rows are 0 channels, 1 global settings, 2 account; for example openCard(tv, 1, 3) opens
        // subtitles and (2, 1) the password form.
        for (int i = 0; i < row; i++) tv.press("DPAD_DOWN");
        for (int i = 0; i < column; i++) tv.press("DPAD_RIGHT");
        tv.press("DPAD_CENTER");
        tv.settle(1000);
    }

    static List<String> ids(List<ChannelItem> channels) {
        List<String> ids = new ArrayList<>();
        // Joins id and number, so "102#1" is channel 102 at number 1, and one list compares both
        // order and numbering.
        for (ChannelItem c : channels) ids.add(c.getId() + "#" + c.getChannelNumber());
        return ids;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static ChannelSettingsChooserFragment chooser(TvStandIn tv) {
        // The guided step on top of the resumed activity; its actions are the choices the screen
        // offers.
        return (ChannelSettingsChooserFragment) GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(((FragmentActivity) tv.resumed()).getSupportFragmentManager());
    }

    @Test
    public void settingsKeyShowsThreeRowsOfCards() {
        TvStandIn tv = player();
        open(tv, "SETTINGS", "ChannelsMenuActivity");
        // When the menu opens on its header, OK moves into the cards so their titles are listed.
        if (!tv.texts().contains("GLOBAL SETTINGS")) tv.press("DPAD_CENTER");
        assertEquals("ChannelsMenuActivity", name(tv.resumed()));
        assertTrue(tv.texts().toString(), tv.texts().containsAll(Arrays.asList("CHANNELS", "REORDER", "VISIBILITY", "LOCKED CHANNELS",
                "GLOBAL SETTINGS", "PIN", "AUDIO", "VIDEO", "SUBTITLES", "UNLOCK TIME", "CLOCK", "ACCOUNT", "CHANGE ACCOUNT", "PASSWORD", "RESTORE DEFAULTS")));
    }

    @Test
    public void channelOrderVisibilityAndLocksAreSavedAndSeenAfterARestart() {
        TvStandIn tv = player();
        openCard(tv, 0, 0);
        assertEquals("ChannelSettingsActivity", name(tv.resumed()));
        tv.play("DPAD_CENTER,DPAD_RIGHT,DPAD_CENTER"); // pick News One up, move it right, drop it
        // Moving channel 102 to the front renumbers every channel to match its place.
        assertEquals(Arrays.asList("102#1", "101#2", "103#3", "104#4", "105#5", "106#6"), ids(ChannelController.INSTANCE.getChannelsList()));
        openCard(tv, 0, 1);
        tv.press("DPAD_CENTER"); // hide Cinema Plus
        openCard(tv, 0, 2);
        tv.press("DPAD_CENTER"); // lock Cinema Plus at once
        // Channel 105 needs the default PIN 0000 to unlock, typed next.
        tv.play("DPAD_RIGHT,DPAD_RIGHT,DPAD_RIGHT,DPAD_RIGHT,DPAD_CENTER"); // unlocking Late Movies asks for the PIN
        assertTrue(channel("105").isLocked());
        tv.play("0,0,0,0");
        assertFalse(channel("105").isLocked());

        // Restart logs in again with the unchanged password, then reads back what was saved.
        restart(tv, "demo1234");
        assertEquals(Arrays.asList("102#1", "101#2", "103#3", "104#4", "105#5", "106#6"), ids(ChannelController.INSTANCE.getChannelsList()));
        // The channel menu leaves out hidden channel 102.
        assertEquals(Arrays.asList("101#2", "103#3", "104#4", "105#5", "106#6"), ids(ChannelController.INSTANCE.getChannelsForChannelMenu()));
        assertTrue(channel("102").isLocked());
        assertFalse(channel("105").isLocked());
        assertEquals("101", ChannelController.INSTANCE.getChannel().getId());
        tv.press("CHANNEL_DOWN"); // from number 2: number 1 is hidden, so the last one
        assertEquals("106", ChannelController.INSTANCE.getChannel().getId());
    }

    @Test
    public void globalSettingsAreSavedAndSeenAfterARestartAndRestoredToDefaults() {
        TvStandIn tv = player();
        openCard(tv, 1, 0);
        // Old PIN 0000, then the new PIN 1234 twice, then OK.
        tv.play("text:0000,DPAD_DOWN,text:1234,DPAD_DOWN,text:1234,DPAD_DOWN,DPAD_CENTER");
        assertEquals(tv.resumed().getString(R.string.pin_change_succes), toast());
        openCard(tv, 1, 1);
        assertEquals(4, chooser(tv).getActions().size()); // Default and the audio languages
        tv.play("DPAD_DOWN,DPAD_CENTER"); // audio: Bulgarian
        openCard(tv, 1, 2);
        tv.play("DPAD_DOWN,DPAD_CENTER"); // video: the first resolution after Auto
        openCard(tv, 1, 3);
        assertEquals(3, chooser(tv).getActions().size()); // Off and the subtitle languages, not the audio list
        tv.play("DPAD_DOWN,DPAD_DOWN,DPAD_CENTER"); // subtitles: English
        openCard(tv, 1, 4);
        tv.play("DPAD_DOWN,DPAD_CENTER,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_CENTER"); // unlock time: 60 minutes
        assertTrue(tv.texts().toString(), tv.texts().contains(" 60  " + tv.resumed().getString(R.string.minutes)));
        openCard(tv, 1, 5);
        tv.press("DPAD_CENTER"); // clock: always on, and the player shows it
        for (int i = 0; i < 4 && !"MainActivity".equals(name(tv.resumed())); i++) tv.press("BACK");
        tv.settle(1000);
        // Alpha 1 on the clock's container means the player shows the clock.
        assertEquals(1f, ((View) tv.resumed().findViewById(com.brivofen.android.ottplayer.msatpro.R.id.channelListTime).getParent()).getAlpha(), 0.01);
        openCard(tv, 2, 1);
        // Changes the account password, so the restart below must use demo5678.
        tv.play("text:demo1234,DPAD_DOWN,text:demo5678,DPAD_DOWN,text:demo5678,DPAD_DOWN,DPAD_CENTER");
        assertEquals(tv.resumed().getString(R.string.account_pass_change_success), toast());

        restart(tv, "demo5678");
        // The channel's lock PIN follows the global PIN set above.
        assertEquals("1234", channel("105").getLockedPin());
        assertEquals(Arrays.asList("bul", "1920x1080", "eng"), Arrays.asList(ChannelController.INSTANCE.getDefaultSettings().getAudio(),
                ChannelController.INSTANCE.getDefaultSettings().getVideo(), ChannelController.INSTANCE.getDefaultSettings().getSubtitles()));
        // 60 minutes is 3 600 000 ms.
        assertEquals(3600000L, (long) ChannelController.INSTANCE.getUnlockChannelPeriod());
        assertTrue(ChannelController.INSTANCE.getIsClockAlwaysOn());

        openCard(tv, 2, 2);
        tv.play("DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_CENTER,DPAD_LEFT,DPAD_CENTER"); // global settings, OK
        tv.settle(1000);
        // Restored defaults: PIN 0000, 300 000 ms (5 minutes) unlock time, clock off, audio "und".
        assertEquals("0000", channel("105").getLockedPin());
        assertEquals(300000L, (long) ChannelController.INSTANCE.getUnlockChannelPeriod());
        assertFalse(ChannelController.INSTANCE.getIsClockAlwaysOn());
        assertEquals("und", ChannelController.INSTANCE.getDefaultSettings().getAudio());
    }

    @Test
    public void changeAccountReturnsToTheLoginForm() {
        TvStandIn tv = player();
        openCard(tv, 2, 0);
        assertTrue(tv.texts().contains(tv.resumed().getString(R.string.change_account)));
        // The dialog's CANCEL has the focus, so LEFT moves to OK before pressing it.
        tv.play("DPAD_LEFT,DPAD_CENTER"); // the dialog's CANCEL has the focus: left to OK
        tv.settle(1000);
        assertEquals("LoginActivity", name(tv.resumed()));
        assertNotNull(tv.resumed().findViewById(R.id.login_view_username));
        assertTrue(tv.resumed().findViewById(R.id.login_view_username).isShown());
    }

    /** A settings screen opened straight from the player, as its card would open it. */
    static void openScreen(TvStandIn tv, Class<?> screen, String key, int id) {
        // The "card_id" extra picks the screen: these tests use 5 for the PIN form, 9 for unlock
        // time and 13 for restore defaults.
        tv.resumed().startActivity(new Intent(tv.resumed(), screen).putExtra(key, id));
        tv.settle(1500);
        // Zeroed after opening so the first toast the screen shows is not dropped.
        ToastUtil.INSTANCE.setToastTimestamp(0);
    }

    @Test
    public void pinFormChecksTheOldPinAndTheRepeatAndUnlockTimesKeepTheirPeriods() {
        TvStandIn tv = player();
        openScreen(tv, GlobalSettingsActivity.class, "card_id", 5);
        // Wrong old PIN 1111, so the change is refused with old_pin_not_valid.
        tv.play("text:1111,DPAD_DOWN,text:1234,DPAD_DOWN,text:1234,DPAD_DOWN,DPAD_CENTER");
        assertEquals(tv.resumed().getString(R.string.old_pin_not_valid), toast());
        // Next the old PIN is right but the repeat 4321 differs from the new 1234, which must be
        // refused without changing the PIN.
        ToastUtil.INSTANCE.setToastTimestamp(0);
        ((EditText) tv.resumed().findViewById(R.id.oldPinEditText)).setText("0000");
        ((EditText) tv.resumed().findViewById(R.id.repeatPinEditText)).setText("4321");
        tv.press("DPAD_CENTER");
        assertEquals(tv.resumed().getString(R.string.new_pin_not_valid), toast());
        assertEquals("0000", channel("105").getLockedPin());
        // Blank new PIN and repeat must be refused just the same.
        ToastUtil.INSTANCE.setToastTimestamp(0);
        ((EditText) tv.resumed().findViewById(R.id.newPinEditText)).setText("");
        ((EditText) tv.resumed().findViewById(R.id.repeatPinEditText)).setText("");
        tv.press("DPAD_CENTER"); // the new PIN and its repeat left blank
        assertEquals(tv.resumed().getString(R.string.new_pin_not_valid), toast());
        assertEquals("0000", channel("105").getLockedPin());
        tv.press("BACK");

        openScreen(tv, GlobalSettingsActivity.class, "card_id", 9);
        tv.play("DPAD_CENTER,DPAD_CENTER"); // always locked: on
        // Always locked sets the unlock period to 1000 ms.
        assertEquals(1000L, (long) ChannelController.INSTANCE.getUnlockChannelPeriod());
        tv.play("DPAD_CENTER,DPAD_DOWN,DPAD_CENTER"); // off again
        assertEquals(300000L, (long) ChannelController.INSTANCE.getUnlockChannelPeriod());
        tv.play("DPAD_DOWN,DPAD_CENTER,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_CENTER"); // until restart
        // Until restart is 86 400 000 ms, 24 hours.
        assertEquals(86400000L, (long) ChannelController.INSTANCE.getUnlockChannelPeriod());
        // With until restart chosen, a temporary unlock is kept in memory only, so the stored
        // "temp_unlock" value stays as it was.
        String saved = SharedPreferencesHelper.getAppPrefs().getString("temp_unlock", "");
        ChannelController.INSTANCE.temporaryUnlockChannelsWithSamePin("105");
        assertEquals(saved, SharedPreferencesHelper.getAppPrefs().getString("temp_unlock", "")); // not kept
        assertTrue(ChannelController.INSTANCE.isTemporaryUnlocked("105"));
    }

    @Test
    public void restoreDefaultsPutsBackTheServersOrderAndVisibility() {
        TvStandIn tv = player();
        List<ChannelItem> channels = ChannelController.INSTANCE.getChannelsList();
        // Moves the first channel to index 2 and renumbers from 1, so the order differs from the
        // server's.
        channels.add(2, channels.remove(0));
        for (int i = 0; i < channels.size(); i++) channels.get(i).setChannelNumber(i + 1);
        // Also hides 103, so the visibility restore below has something to put back.
        channel("103").setVisible(false);
        // The server's settings may carry a language the app has no locale for: the save still works.
        SettingsHelper.onSettingsReceived(new SettingsWrapper(new Settings(PasswordHelper.getSavedPassword(), "fr", null, null, null, null, false)));
        // Stores the changed order, visibility and settings on the server before the restore runs.
        SettingsHelper.saveSettingsOnServer();
        openScreen(tv, GlobalSettingsActivity.class, "card_id", 13);
        // The restore dialog opens with CANCEL focused, so LEFT moves to OK.
        tv.play("DPAD_CENTER,DPAD_LEFT,DPAD_CENTER"); // order, OK
        tv.play("DPAD_DOWN,DPAD_CENTER,DPAD_LEFT,DPAD_CENTER"); // visibility, OK
        tv.settle(1000);
        // The server's default order and numbering are back, and 103 is visible again.
        assertEquals(Arrays.asList("101#1", "102#2", "103#3", "104#4", "105#5", "106#6"), ids(ChannelController.INSTANCE.getChannelsForChannelMenu()));
        restart(tv, "demo1234");
        // The restored order and visibility survive a restart.
        assertEquals(Arrays.asList("101#1", "102#2", "103#3", "104#4", "105#5", "106#6"), ids(ChannelController.INSTANCE.getChannelsForChannelMenu()));
    }
}
