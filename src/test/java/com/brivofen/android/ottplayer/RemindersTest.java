package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel;
import com.brivofen.android.ottplayer.reminder.ReminderHelper;
import com.brivofen.android.ottplayer.tv.StandInServer;
import com.brivofen.android.ottplayer.tv.TvStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Reminders: set from the mini EPG, the conflict dialog, the reminder dialog and the checks. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final StandInServer server = StandInServer.start();
    /**
     * A process-wide singleton, so rows written by one test are still there for the next unless
     * setUp clears them.
     */
    private final DBManager db = DBManager.Companion.getInstance(RuntimeEnvironment.getApplication());
    private TvStandIn tv;

    @Before
    public void setUp() {
        server.reset();
        // With the largest long as the cutoff, every stored reminder counts as expired, so each
        // test starts with none.
        db.deleteExpiredReminders(Long.MAX_VALUE); // the database outlives a test
    }

    /**
     * Seconds since the epoch, the unit the EPG and reminder times use here; for example start +
     * 1800 is half an hour later.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The database answers through a callback, so this polls up to 50 times with 20 ms of settling
     * each, about one second. It returns null if no answer came in that time, and tv must already
     * be set.
     */
    private List<ReminderModel> reminders(String channel) {
        AtomicReference<List<ReminderModel>> out = new AtomicReference<>();
        db.getRemindersByChannel(channel, list -> {
            out.set(list);
            return kotlin.Unit.INSTANCE;
        });
        for (int i = 0; i < 50 && out.get() == null; i++) tv.settle(20);
        return out.get();
    }

    private static EPG epg(String channel, long start, String title) {
        // The first argument is the stop time, so each programme built here lasts 30 minutes from
        // start.
        return new EPG(start + 1800, "News", title, start, "", channel, "", new ArrayList<>());
    }

    private DialogFragment dialog(String tag) {
        // Null when no fragment with that tag is attached to the resumed activity, which is how
        // the tests check that no dialog showed.
        return (DialogFragment) ((FragmentActivity) tv.resumed()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks the future programme as a card of the mini EPG would; returns what it reported. */
    private String click(EPG epg) {
        // Ends as "added", "removed", or "" when neither callback ran, as when the conflict dialog
        // opens instead.
        StringBuilder said = new StringBuilder();
        ReminderHelper.INSTANCE.handleReminderClick(epg, (FragmentActivity) tv.resumed(),
                () -> { said.append("added"); return kotlin.Unit.INSTANCE; },
                () -> { said.append("removed"); return kotlin.Unit.INSTANCE; });
        // Lets the asynchronous database write and the posted UI work finish before the caller
        // asserts.
        tv.settle(300);
        return said.toString();
    }

    /** Stores a reminder due now and runs a check at once; returns the dialog, if one shows. */
    private DialogFragment fire(String channel, long startsIn) {
        // An alarm one second in the past makes the reminder due now, and the programme starts
        // startsIn seconds ahead; 270 s is later shown as "4" minutes.
        db.insertReminder(new ReminderModel(channel, now() + startsIn, "Soon Show", now() - 1));
        tv.settle(200);
        // Runs the check directly rather than waiting for the periodic task.
        ReminderHelper.INSTANCE.triggerReminderChecks(db);
        tv.settle(500);
        return dialog("TAG_REMINDER_DIALOG");
    }

    @Test
    public void aReminderIsSetAndRemovedFromTheMiniEpgCardAndTheNextProgrammePanel() {
        tv = PlayerTest.player(server, true);
        // The next programme starts where the playing one stops, so this is the start the reminder
        // should store.
        long nextStart = PlayerTest.fragment(tv).getVideo().getStop();
        // The keys end on the next programme's card and press OK on it, which stores the reminder
        // for channel 101.
        tv.play("DPAD_CENTER,DPAD_DOWN,DPAD_RIGHT,DPAD_CENTER");
        View card = tv.topWindow().findFocus();
        assertEquals(nextStart, reminders("101").get(0).getEpgStartTime());
        assertTrue(card.findViewById(R.id.reminderImageView).isShown());
        View panel = tv.topWindow().findViewById(R.id.playback_next_epg);
        assertTrue(panel.findViewById(R.id.reminderImageView).isShown());

        // A second OK on the same focused card removes the reminder and hides its icon.
        tv.press("DPAD_CENTER");
        assertTrue(reminders("101").isEmpty());
        assertFalse(card.findViewById(R.id.reminderImageView).isShown());
        // The next-programme panel toggles the reminder as well, setting it again here.
        panel.performClick();
        tv.settle(300);
        assertEquals(nextStart, reminders("101").get(0).getEpgStartTime());
        assertTrue(panel.findViewById(R.id.reminderImageView).isShown());
    }

    @Test
    public void aReminderOverlappingAnotherAsksWhetherToReplaceIt() {
        tv = PlayerTest.player(server, true);
        long start = now() + 3600;
        assertEquals("added", click(epg("101", start, "First")));
        // Same start on another channel: neither callback runs, because the conflict dialog asks
        // first.
        assertEquals("", click(epg("104", start, "Second")));
        DialogFragment conflict = dialog("TAG_REMINDER_CONFLICT");
        String message = ((TextView) conflict.requireView().findViewById(R.id.reminder_conflict_dialog_tv_message)).getText().toString();
        assertEquals(tv.resumed().getString(R.string.message_conflicting_reminder, "First"), message);
        // Yes replaces the reminder: the first one is removed and only the second is kept.
        conflict.requireView().findViewById(R.id.reminder_conflict_dialog_btn_yes).performClick();
        tv.settle(300);
        assertTrue(reminders("101").isEmpty());
        assertEquals("Second", reminders("104").get(0).getTitle());
    }

    @Test
    public void aDueReminderShowsTheDialogWhoseButtonsGoSnoozeAndCancel() throws Exception {
        tv = PlayerTest.player(server, true);
        DialogFragment shown = fire("102", 270);
        String message = ((TextView) shown.requireView().findViewById(R.id.reminder_dialog_tv_message)).getText().toString();
        assertEquals(tv.resumed().getString(R.string.message_reminder, "Soon Show", "4"), message);
        // Go-to switches to the reminded channel, starts its playlist and drops the reminder.
        shown.requireView().findViewById(R.id.reminder_dialog_btn_go_to).performClick();
        tv.settle(1000);
        assertEquals("102", ChannelController.INSTANCE.getChannel().getId());
        assertTrue(PlayerTest.waitPlaying(tv, server, "102").startsWith("playlists/102/"));
        assertTrue(reminders("102").isEmpty());

        tv.settle(2000); // toasts closer than 2 s are dropped
        // Taken before fire() so the snoozed alarm can be compared: snooze adds 120 s to it.
        long alarm = now() - 1;
        fire("103", 270).requireView().findViewById(R.id.reminder_dialog_btn_snooze).performClick();
        tv.settle(300);
        assertEquals(tv.resumed().getString(R.string.reminer_postponed), ShadowToast.getTextOfLatestToast());
        assertEquals(alarm + 120, reminders("103").get(0).getAlarmTime());
        tv.settle(2000);

        // Cancel removes the reminder and confirms with a toast.
        fire("104", 270).requireView().findViewById(R.id.reminder_dialog_btn_cancel).performClick();
        tv.settle(300);
        assertEquals(tv.resumed().getString(R.string.reminder_removed), ShadowToast.getTextOfLatestToast());
        assertTrue(reminders("104").isEmpty());
    }

    @Test
    public void onTheChannelPlayingNoDialogShowsButTheReminderIsSnoozedOrRemoved() {
        tv = PlayerTest.player(server, true);
        // Channel 101 is the one playing, so no dialog shows; with 270 s to go the reminder is
        // snoozed by 120 s, allowing one second of drift.
        assertNull(fire("101", 270));
        assertEquals(now() - 1 + 120, reminders("101").get(0).getAlarmTime(), 1);
        // Removed by hand so the next fire() can insert a fresh one for 101.
        db.deleteReminder("101", reminders("101").get(0).getEpgStartTime());
        // With only 50 s to go on the playing channel, the reminder is removed instead of snoozed.
        assertNull(fire("101", 50));
        assertTrue(reminders("101").isEmpty());
    }

    @Test
    public void theChecksStartWithThePlayerAndStopWhenReleased() throws Exception {
        tv = PlayerTest.player(server, true);
        // The private handler is read by reflection to see whether the periodic check is queued.
        java.lang.reflect.Field f = ReminderHelper.class.getDeclaredField("handler");
        f.setAccessible(true);
        android.os.Handler handler = (android.os.Handler) f.get(ReminderHelper.INSTANCE);
        assertTrue(handler.hasMessagesOrCallbacks());
        ReminderHelper.INSTANCE.releaseReminderTask();
        assertFalse(handler.hasMessagesOrCallbacks());
        // After release, a due reminder inserted here raises no dialog because no check runs.
        db.insertReminder(new ReminderModel("102", now() + 270, "Soon Show", now() - 1));
        tv.settle(500);
        assertNull(dialog("TAG_REMINDER_DIALOG"));
    }

    @Test
    public void rulesOfTheReminders() {
        tv = PlayerTest.player(server, true);
        // Two hours ahead, far from any alarm, so only the click rules are in play.
        long start = now() + 7200;
        // a second click removes; a different start is no conflict
        assertEquals("added", click(epg("101", start, "A")));
        // Starting 30 minutes later on another channel is no overlap, so it is added without a
        // dialog.
        assertEquals("added", click(epg("104", start + 1800, "B")));
        assertNull(dialog("TAG_REMINDER_CONFLICT"));
        assertEquals("removed", click(epg("101", start, "A")));
        assertTrue(reminders("101").isEmpty());
        assertEquals(1, reminders("104").size());
        // a reminder fires only once its alarm time is near: minutes of a programme about to start say "now"
        db.insertReminder(new ReminderModel("102", now() + 600, "Later", now() + 300));
        // Alarm 300 s in the future: the check below must not show a dialog yet.
        tv.settle(200);
        ReminderHelper.INSTANCE.triggerReminderChecks(db);
        tv.settle(300);
        assertNull(dialog("TAG_REMINDER_DIALOG"));
        // Starting in 30 s, the message says the programme starts now, without a minute count.
        DialogFragment now = fire("103", 30);
        assertNotNull(now);
        String message = ((TextView) now.requireView().findViewById(R.id.reminder_dialog_tv_message)).getText().toString();
        assertEquals(tv.resumed().getString(R.string.message_reminder_now, "Soon Show"), message);
    }
}
