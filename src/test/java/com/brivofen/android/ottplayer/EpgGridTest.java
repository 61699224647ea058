package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivofen.android.ottplayer.backend.rest.model.Channel;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel;
import com.brivofen.android.ottplayer.epggrid.EpgGridFragment;
import com.brivofen.android.ottplayer.epggrid.channels.ChannelGridModel;
import com.brivofen.android.ottplayer.epggrid.epg.EpgModel;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.tv.StandInServer;
import com.brivofen.android.ottplayer.tv.TvStandIn;
import com.brivofen.android.ottplayer.utils.TimeUtil;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The TV guide grid, opened from the player with GUIDE, and the rules it lays its rows out by. */
@RunWith(RobolectricTestRunner.class)
public class EpgGridTest {
    /**
     * The account that player() grants access to and that signIn types into the form.
     */
    static final String USER = "demo@example.com";

    /** The player, logged in with access granted (also used by SettingsTest). */
    static TvStandIn player() {
        // reset comes before grantAccess, so the grant is part of the state the login then meets.
        StandInServer.start().reset().grantAccess(USER);
        // Temporary unlocks live in the ChannelController singleton, which outlives activities
        // within the test JVM; clearing them keeps a PIN entered in one test from unlocking
        // channels in the next.
        ReflectionHelpers.<Map<?, ?>>getField(ChannelController.INSTANCE, "temporaryUnlockedChannels").clear(); // a new process
        // Marks the app as opened before, so the launch goes to the login form that signIn waits
        // for.
        SharedPreferencesHelper.getAppPrefs().edit().putBoolean(LoginActivityKt.FIRST_OPEN, false).commit();
        return signIn(TvStandIn.launch(), "demo1234");
    }

    /** Fills the login form once it shows and waits for the player. */
    static TvStandIn signIn(TvStandIn tv, String password) {
        // Polls up to 100 times, 200 ms each (about 20 s of settled time), until the focused view
        // of the top window is a text field; if it never becomes one, the cast on the next line
        // fails the test.
        for (int i = 0; i < 100 && !(tv.topWindow().findFocus() instanceof EditText); i++) tv.settle(200);
        ((EditText) tv.topWindow().findFocus()).setText(""); // the form may offer the last username
        // Types the username, moves down to the password, types it, moves down to the login button
        // and presses it.
        tv.play("text:" + USER + ",DPAD_DOWN,text:" + password + ",DPAD_DOWN,DPAD_CENTER");
        // On failure the message lists every visible text, which shows where the login stopped.
        assertTrue(tv.texts().toString(), tv.waitFor("MainActivity", 30000));
        PlayerTest.untilKeysReachThePlayer(tv);
        return tv;
    }

    /** The app started anew: every screen closes and the launcher opens again. */
    static TvStandIn restart(TvStandIn tv, String password) {
        Application app = RuntimeEnvironment.getApplication();
        // NEW_TASK is needed because the Application is not an activity context; combined with
        // CLEAR_TASK it finishes every activity of the task before LoginActivity starts.
        app.startActivity(new Intent(app, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        tv.settle(500);
        return signIn(tv, password);
    }

    static String name(Activity a) {
        // The simple class name is what the tests compare against strings such as "MainActivity".
        return a.getClass().getSimpleName();
    }

    static ChannelItem channel(String id) {
        return ChannelController.INSTANCE.getChannelById(id);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion failures, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** Presses a key in the player until the named screen opens: the player ignores keys while its overlay fades. */
    static void open(TvStandIn tv, String key, String screen) {
        // At most four presses, stopping as soon as the resumed activity has the wanted name; the
        // settle runs either way and the caller makes the assertion.
        for (int i = 0; i < 4 && !screen.equals(name(tv.resumed())); i++) tv.press(key);
        tv.settle(1000);
    }

    static EpgGridFragment openGrid(TvStandIn tv) {
        open(tv, "GUIDE", "ChannelsMenuActivity");
        assertEquals("ChannelsMenuActivity", name(tv.resumed()));
        if (!list(tv, R.id.channelsRecyclerView).isFocused()) tv.press("DPAD_RIGHT"); // the first arrow brings the focus in
        assertTrue(list(tv, R.id.channelsRecyclerView).isFocused());
        // findFragment walks up from the view to the fragment that hosts it, which is the grid
        // that the reflection helpers read.
        return FragmentManager.findFragment(tv.resumed().findViewById(R.id.epgFragmentParent));
    }

    /**
     * getSelectedEpg is private and is called reflectively; the digit test polls for a null
     * result, which it can return while the grid is being rebuilt.
     */
    static EPG selected(EpgGridFragment grid) {
        try {
            Method m = EpgGridFragment.class.getDeclaredMethod("getSelectedEpg");
            m.setAccessible(true);
            return (EPG) m.invoke(grid);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String detailsTitle(TvStandIn tv) {
        tv.settle(1100); // rapid selections update the details panel a second later
        return ((TextView) tv.resumed().findViewById(R.id.details).findViewById(R.id.epg_title_text)).getText().toString();
    }

    static RecyclerView list(TvStandIn tv, int id) {
        return tv.resumed().findViewById(id);
    }

    /** The cell of a programme shown in the grid. */
    static View cell(TvStandIn tv, EPG epg) {
        // EPG times are in seconds while formatDateHHmm takes milliseconds, hence the
        // multiplication by 1000; the text looks like "10:00 - 10:30", so two showings with the
        // same title stay apart.
        String time = TimeUtil.INSTANCE.formatDateHHmm(epg.getStart() * 1000) + " - " + TimeUtil.INSTANCE.formatDateHHmm(epg.getStop() * 1000);
        RecyclerView rows = list(tv, R.id.epgRecyclerView);
        // Only attached children of each row are searched, so a programme scrolled off screen ends
        // in the AssertionError below.
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = rows.getChildAt(r).findViewById(R.id.singleEpgRecycler);
            for (int c = 0; c < row.getChildCount(); c++) {
                View cell = row.getChildAt(c);
                if (((TextView) cell.findViewById(R.id.titleTextView)).getText().toString().equals(epg.getTitle())
                        && ((TextView) cell.findViewById(R.id.timeTextView)).getText().toString().equals(time)) return cell;
            }
        }
        throw new AssertionError("no cell for " + epg.getTitle() + " " + time);
    }

    static int x(View v) {
        int[] at = new int[2];
        // Only the x coordinate is returned, because the now line and the cells are compared
        // horizontally.
        v.getLocationOnScreen(at);
        return at[0];
    }

    static long focusSeconds(EpgGridFragment grid) {
        // The fragment keeps the focus time in milliseconds; dividing by 1000 puts it on the same
        // scale as EPG start and stop.
        return (Long) field(grid, "currentFocusTimestamp") / 1000;
    }

    static void assertCovers(EPG epg, String chanId, long seconds) {
        assertEquals(chanId, epg.getChan_id());
        // Both ends are inclusive, so a moment exactly on a boundary counts as covered by both
        // adjoining programmes.
        assertTrue(epg.getTitle() + " " + epg.getStart() + "-" + epg.getStop() + " at " + seconds, epg.getStart() <= seconds && seconds <= epg.getStop());
    }

    @Test
    public void guideOpensTheGridAroundThePlayingChannelWithRowsNowLineAndDetails() {
        TvStandIn tv = player();
        String playing = ChannelController.INSTANCE.getCurrentChannel().getId();
        EpgGridFragment grid = openGrid(tv);
        long now = ServerTimeHelper.getCurrentTimeInSecconds();

        assertEquals(6, list(tv, R.id.channelsRecyclerView).getAdapter().getItemCount());
        assertEquals(6, list(tv, R.id.epgRecyclerView).getAdapter().getItemCount());
        // Each header item is half an hour wide (see the last grid test), so a week is 7 × 48 =
        // 336 items; the threshold of 326 leaves a slack of ten.
        assertTrue(list(tv, R.id.timeRecyclerView).getAdapter().getItemCount() > 7 * 48 - 10); // the header spans the data
        assertTrue(tv.texts().containsAll(Arrays.asList("News One", "Late Movies", "World Sport", TimeUtil.INSTANCE.formatDateHHmm(now * 1000))));
        EPG current = selected(grid);
        // The first selection is the programme airing now on the channel the player was playing.
        assertCovers(current, playing, now);
        assertEquals(current.getTitle(), detailsTitle(tv));
        assertEquals(View.VISIBLE, tv.resumed().findViewById(R.id.hourLineView).getVisibility());
        assertTrue(cell(tv, current).isShown());
    }

    @Test
    public void arrowsPageKeysAndDigitsMoveTheSelection() {
        TvStandIn tv = player();
        EpgGridFragment grid = openGrid(tv);
        EPG first = selected(grid);
        // Presses right up to six times, until the selection starts at a different time from the
        // first one.
        for (int i = 0; i < 6 && selected(grid).getStart().equals(first.getStart()); i++) tv.press("DPAD_RIGHT");
        // The stop of the first show equals the start of the next, so moving right stays on one
        // channel without a gap.
        assertEquals(first.getStop(), selected(grid).getStart()); // the next show of the same channel

        // The focus time is read once, and every later row check uses it: up, down and page moves
        // are expected to keep or shift this moment rather than reset it.
        long focus = focusSeconds(grid);
        tv.press("DPAD_DOWN");
        assertCovers(selected(grid), "102", focus); // the next channel at the same time
        tv.press("PAGE_DOWN");
        // PAGE_DOWN moves the focus forward by 24 × 3600 = 86400 seconds on the same channel.
        assertCovers(selected(grid), "102", focus + 24 * 3600);
        assertEquals(TimeUtil.INSTANCE.formatDateddMMyy((focus + 24 * 3600) * 1000),
                ((TextView) tv.resumed().findViewById(R.id.currentEpgDateTextView)).getText().toString().split(" ")[1]);
        tv.press("PAGE_UP");
        assertCovers(selected(grid), "102", focus);
        tv.press("DPAD_UP");
        assertCovers(selected(grid), "101", focus);

        tv.press("4");
        // A typed digit is taken as a channel number after a delay; this polls up to 25 × 200 ms
        // and tolerates a null selection while the grid rebuilds.
        for (int i = 0; i < 25 && (selected(grid) == null || !"104".equals(selected(grid).getChan_id())); i++) tv.settle(200);
        assertEquals("104", selected(grid).getChan_id()); // rebuilt around channel 4
        // The rebuilt grid's current row index points at channel 104's row as well as its
        // selection.
        assertEquals("104", ((List<EpgModel>) field(grid, "epgGridInfoList")).get((Integer) field(grid, "currentChannelIndex")).getChanId());
    }

    @Test
    public void okUnlocksSamePinRowsTogglesRemindersSkipsExpiredShowsAndPlaysTheRest() {
        TvStandIn tv = player();
        channel("106").setLocked(true); // shares the PIN 0000 of the locked 105
        channel("104").setLocked(true);
        channel("104").setLockedPin("9999");
        channel("103").setAccess(0); // not paid for
        EpgGridFragment grid = openGrid(tv);
        // Rows 101 to 106 sit at positions 0 to 5, so four downs select 105 at position 4, and OK
        // asks for its PIN.
        tv.play("DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_CENTER");
        assertTrue(tv.texts().toString(), tv.texts().contains("Enter PIN"));
        // One PIN entry unlocks every locked channel that shares it: 105 and 106, but not 104.
        tv.play("0,0,0,0");
        assertTrue(ChannelController.INSTANCE.isTemporaryUnlocked("105"));
        assertTrue(ChannelController.INSTANCE.isTemporaryUnlocked("106"));
        assertFalse(ChannelController.INSTANCE.isTemporaryUnlocked("104"));
        // Position 4 is 105, whose cover is gone after the unlock.
        assertEquals(View.GONE, list(tv, R.id.epgRecyclerView).findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.lockedChannelTextView).getVisibility());
        // Position 2 is 103, the unpaid channel: it shows the paid text and its row has no
        // programmes.
        View paid = list(tv, R.id.epgRecyclerView).findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.VISIBLE, paid.findViewById(R.id.lockedChannelTextView).getVisibility()); // the unpaid row stays covered, without programmes
        assertEquals(tv.resumed().getString(R.string.paid_channel), ((TextView) paid.findViewById(R.id.lockedChannelTextView)).getText().toString());
        assertEquals(0, ((RecyclerView) paid.findViewById(R.id.singleEpgRecycler)).getAdapter().getItemCount());
        // Position 3 is 104, still covered because its PIN differs.
        View otherPin = list(tv, R.id.epgRecyclerView).findViewHolderForAdapterPosition(3).itemView;
        assertEquals(View.VISIBLE, otherPin.findViewById(R.id.lockedChannelTextView).getVisibility()); // 104 keeps its own PIN
        tv.play("DPAD_UP");
        // With 104 selected, the details panel shows the locked text in place of a programme
        // title.
        assertEquals(tv.resumed().getString(R.string.locked_channel), detailsTitle(tv));
        tv.press("DPAD_CENTER");
        assertTrue(tv.texts().toString(), tv.texts().contains("Enter PIN"));
        assertFalse(ChannelController.INSTANCE.isTemporaryUnlocked("104"));

        // BACK dismisses the PIN prompt, and three ups go from 104 to 101.
        tv.play("BACK,DPAD_UP,DPAD_UP,DPAD_UP");
        long now = ServerTimeHelper.getCurrentTimeInSecconds();
        // Moves right until the selected show starts after now, because only a future show takes a
        // reminder.
        for (int i = 0; i < 6 && selected(grid).getStart() <= now; i++) tv.press("DPAD_RIGHT");
        EPG future = selected(grid);
        tv.press("DPAD_CENTER");
        assertEquals(View.VISIBLE, cell(tv, future).findViewById(R.id.reminderImageView).getVisibility());
        // A second OK on the same show removes the reminder again.
        tv.press("DPAD_CENTER");
        assertEquals(View.GONE, cell(tv, future).findViewById(R.id.reminderImageView).getVisibility());

        // Four pages move four days back, to a show whose valid time has passed.
        tv.play("PAGE_UP,PAGE_UP,PAGE_UP,PAGE_UP");
        assertTrue(selected(grid).getValid() < now);
        tv.press("DPAD_CENTER");
        assertEquals("ChannelsMenuActivity", name(tv.resumed())); // past its catch-up time: nothing
        // Two pages forward leave the focus two days before the reminder show, still before its
        // valid time.
        tv.play("PAGE_DOWN,PAGE_DOWN");
        EPG yesterday = selected(grid);
        assertTrue(yesterday.getValid() > now);
        // OK on a past show that is still valid leaves the guide and plays it on the player, on
        // channel 101.
        tv.press("DPAD_CENTER");
        tv.settle(1000);
        assertEquals("MainActivity", name(tv.resumed()));
        assertEquals("101", ChannelController.INSTANCE.getCurrentChannel().getId());
    }

    @Test
    public void everyMinuteCellsRecolourAndTheNowLineMovesAndGuideGoesBack() {
        TvStandIn tv = player();
        EpgGridFragment grid = openGrid(tv);
        EPG current = selected(grid);
        View line = tv.resumed().findViewById(R.id.hourLineView);
        int before = x(line);
        // One minute after the selected show ends, so that show has become past.
        long later = current.getStop() + 60;
        try {
            ServerTimeHelper.onServerTimeReceived(later);
            // Moving the clock alone changes nothing on screen; idling the main looper for 61 s
            // lets the guide's minute tick run and redraw.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            tv.settle(300);
            assertEquals(TimeUtil.INSTANCE.formatDateHHmm(later * 1000),
                    ((TextView) tv.resumed().findViewById(R.id.currentHourTextView)).getText().toString());
            assertTrue(x(line) > before);
            int past = ContextCompat.getColor(tv.resumed(), R.color.epg_grid_past_event_background_color);
            // The show that just ended takes the past-programme background colour.
            assertEquals(past, ((ColorDrawable) cell(tv, current).getBackground()).getColor());
        } finally {
            // Put back even if an assertion fails, so later steps and tests run on the real time.
            ServerTimeHelper.onServerTimeReceived(System.currentTimeMillis() / 1000);
        }

        // A plain Activity on top pauses the guide, which the BACK below resumes.
        tv.resumed().startActivity(new Intent(tv.resumed(), Activity.class)); // another screen covers the guide
        tv.settle(500);
        tv.press("BACK"); // and the guide shows again: its minute tick goes on
        assertEquals("ChannelsMenuActivity", name(tv.resumed()));
        // Ten minutes on from the previous shift, so a new header time proves that the tick ran
        // after the resume.
        long again = later + 600;
        try {
            ServerTimeHelper.onServerTimeReceived(again);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            tv.settle(300);
            assertEquals(TimeUtil.INSTANCE.formatDateHHmm(again * 1000),
                    ((TextView) tv.resumed().findViewById(R.id.currentHourTextView)).getText().toString());
        } finally {
            ServerTimeHelper.onServerTimeReceived(System.currentTimeMillis() / 1000);
        }
        // GUIDE inside the guide closes it and returns to the player.
        tv.press("GUIDE");
        assertEquals("MainActivity", name(tv.resumed()));
    }

    @Test
    public void aGuideWhoseDataEndedBeforeNowStillHasASelection() {
        TvStandIn tv = player();
        try {
            // Five days (432000 s) ahead of the real clock.
            ServerTimeHelper.onServerTimeReceived(System.currentTimeMillis() / 1000 + 5 * 24 * 3600); // past the data
            tv.press("CHANNEL_UP"); // no programme airs now on the next channel
            // 3.5 s lets the channel change settle before the guide opens.
            tv.settle(3500);
            EpgGridFragment grid = openGrid(tv);
            tv.settle(500);
            assertNotNull(selected(grid));
            tv.press("DPAD_CENTER");
            // OK with no programme airing now neither plays nor leaves the guide.
            assertEquals("ChannelsMenuActivity", name(tv.resumed()));
        } finally {
            ServerTimeHelper.onServerTimeReceived(System.currentTimeMillis() / 1000);
        }
    }

    @Test
    public void aChannelNumberTypedJustBeforeLeavingTheGuideIsDropped() {
        TvStandIn tv = player();
        openGrid(tv);
        tv.play("4,BACK,GUIDE"); // BACK closes the number, GUIDE leaves within its three seconds
        assertEquals("MainActivity", name(tv.resumed()));
        // 3.5 s is longer than the number's three-second delay; still being on the player means
        // the digit was dropped, not acted on.
        tv.settle(3500);
        assertEquals("MainActivity", name(tv.resumed()));
    }

    @Test
    public void rowsFillGapsStayInStepWithTheChannelsAndFollowTheTimeAxis() {
        TvStandIn tv = player();
        DBManager db = DBManager.Companion.getInstance(RuntimeEnvironment.getApplication());
        // Channel 101's stored programmes in ascending order; the last one's stop is where its
        // data ends.
        List<EpgDbModel> news = db.getSortedEpgsAsc(Arrays.asList("101"), 0).get("101");
        long end = news.get(news.size() - 1).getStop();
        // Two new programmes one hour after the end and three hours after it leave two one-hour
        // gaps, which the grid fills with "no info" rows.
        db.updateEPGs(Arrays.asList(programme("101", end + 3600, end + 7200), programme("101", end + 3 * 3600, end + 4 * 3600)), null);
        // The Gson round trip gives the new channel its own copy of 101's info, not a shared
        // object.
        Channel info = new Gson().fromJson(new Gson().toJson(channel("101").getChannelInfo()), Channel.class);
        ChannelItem empty = new ChannelItem(info, 2);
        empty.setId("199"); // a channel without programmes, second in the list
        // Inserted at index 1, so it becomes the second row of the seven.
        ChannelController.INSTANCE.getChannelsList().add(1, empty);
        tv.settle(500);
        EpgGridFragment grid = openGrid(tv);

        List<EpgModel> rows = field(grid, "epgGridInfoList");
        List<ChannelGridModel> column = field(grid, "channelsDataList");
        assertEquals(7, rows.size());
        // Row i belongs to the same channel as entry i of the channel column.
        for (int i = 0; i < rows.size(); i++) assertEquals(column.get(i).getChannel().getId(), rows.get(i).getChanId());
        assertTrue(rows.get(1).getEpgItem().isEmpty());
        List<EPG> row = rows.get(0).getEpgItem();
        int fillers = 0;
        for (int i = 1; i < row.size(); i++) {
            // Neighbouring programmes, fillers included, meet within ten seconds of each other.
            assertTrue(row.get(i).getTitle() + " at " + i, Math.abs(row.get(i).getStart() - row.get(i - 1).getStop()) <= 10);
            if (tv.resumed().getString(R.string.no_info).equals(row.get(i).getTitle())) fillers++;
        }
        assertEquals(2, fillers); // both trailing gaps

        long now = ServerTimeHelper.getCurrentTimeInSecconds();
        EPG current = selected(grid);
        float perMinute = tv.resumed().getResources().getDimension(R.dimen.half_hour_width) / 30;
        View cell = cell(tv, current);
        // Width is whole minutes times the half-hour width over 30; the long division truncates
        // first. For example, with 300 px per half hour, a 90-minute show is 90 × 10 = 900 px.
        assertEquals((int) ((current.getStop() - current.getStart()) / 60 * perMinute), cell.getWidth());
        // The now line is expected at the cell's left edge plus the minutes elapsed since the show
        // started, with a tolerance of one minute's width plus 2 px.
        int lineAt = x(cell) + (int) ((now - current.getStart()) / 60 * perMinute);
        assertEquals(lineAt, x(tv.resumed().findViewById(R.id.hourLineView)), perMinute + 2);
        // The first header item is exactly half an hour wide.
        assertEquals((int) (30 * perMinute), list(tv, R.id.timeRecyclerView).getChildAt(0).getWidth());
    }

    @Test
    public void theChannelWindowGrowsAtItsEdgesAndDigitsRebuildIt() {
        TvStandIn tv = player();
        // Fourteen extra channels numbered 7 to 20 with ids "97" to "920", which brings the list
        // to twenty.
        for (int n = 7; n <= 20; n++) {
            ChannelItem extra = new ChannelItem(new Gson().fromJson(new Gson().toJson(channel("101").getChannelInfo()), Channel.class), n);
            extra.setId("9" + n);
            extra.setName("Extra " + n);
            ChannelController.INSTANCE.getChannelsList().add(extra);
        }
        EpgGridFragment grid = openGrid(tv);
        List<ChannelGridModel> column = field(grid, "channelsDataList");
        List<EpgModel> rows = field(grid, "epgGridInfoList");
        assertEquals(16, column.size());
        // Presses down until the window changes size, at most twelve times.
        for (int i = 0; i < 12 && column.size() == 16; i++) tv.press("DPAD_DOWN");
        tv.settle(500);
        assertEquals(20, column.size()); // four more at the bottom edge
        assertEquals(20, rows.size());
        assertEquals(20, list(tv, R.id.channelsRecyclerView).getAdapter().getItemCount());

        // Two digits select channel 19; the four-second settle is past the number's delay.
        tv.play("1,9");
        tv.settle(4000);
        // The rebuilt window runs from channel 9 to channel 20, twelve entries around channel 19.
        assertEquals(12, column.size()); // 9..20 around channel 19
        assertEquals(9, (int) column.get(0).getChannelNumber());
        assertEquals("919", rows.get((Integer) field(grid, "currentChannelIndex")).getChanId());
        // Presses up until the first entry is no longer channel 9.
        for (int i = 0; i < 10 && column.get(0).getChannelNumber() == 9; i++) tv.press("DPAD_UP");
        tv.settle(500);
        assertEquals(5, (int) column.get(0).getChannelNumber()); // four more at the top edge
        assertEquals(16, rows.size());
        // The current index still points at a row after rows are added at the top.
        assertNotNull(rows.get((Integer) field(grid, "currentChannelIndex")));
    }

    /**
     * Builds a stored programme from positional arguments: the title is "Late " plus the start, so
     * each is distinct, and the value after the channel id is stop plus two days (172800 s).
     */
    private static EpgDbModel programme(String chanId, long start, long stop) {
        return new EpgDbModel(stop, null, "Late " + start, start, "News One", chanId, null, stop + 2 * 24 * 3600,
                null, null, null, null, null, null, null, null, null, null, null, null, null);
    }
}
