/*
 * Drives the app by key presses on TvStandIn, logged in against StandInServer, and checks the
 * channels menu that opens over the player. logIn clears the static unlocked-channel map, resets
 * the server and logs in. It then waits until the player's start controls are hidden and the Back
 * hold-off has passed, so every test starts on MainActivity with keys reaching the player. Helpers
 * read the resumed activity's menu fragment, the texts on screen or under focus, and reminder
 * counts from the database. idle moves the main looper's clock forward to set off timed closes.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.CustomBrowseSupportFragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;

import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel;
import com.brivofen.android.ottplayer.epggrid.EpgGridFragment;
import com.brivofen.android.ottplayer.helper.FormatterHelper;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.leanback.PlaybackFragment;
import com.brivofen.android.ottplayer.leanback.categories.CategoriesBrowseFragment;
import com.brivofen.android.ottplayer.leanback.categories.CategoryRowsFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsListBrowseFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.StopHandlerEvent;
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.EmptyFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.MainMenuBrowseFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsRowFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.ChannelListCategoryFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow;
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter.RowCardPresenter;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.search.SearchFragment;
import com.brivofen.android.ottplayer.tv.StandInServer;
import com.brivofen.android.ottplayer.tv.TvStandIn;
import com.brivofen.android.ottplayer.views.ModifiedTextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kotlin.Unit;

/** The channels menu over the player: main menu, channel list, channel EPG, keys, Back, auto-close, clock. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Created fresh in logIn for each test; all key input and all screen reading go through it.
     */
    private TvStandIn tv;
    /**
     * The MainActivity resumed after login; tests read its playback state and set
     * menuClosedWithBackTimestamp to 0 so the next close can be seen to write it.
     */
    private MainActivity player;

    /**
     * The unlocked map is cleared because ChannelController.INSTANCE outlives a single test. The
     * server is reset before access and withheld channels are set, so those rules hold for this
     * test only.
     */
    @Before
    public void logIn() {
        ((Map<?, ?>) ReflectionHelpers.getField(ChannelController.INSTANCE, "temporaryUnlockedChannels")).clear(); // static: from earlier tests
        StandInServer server = StandInServer.start().reset();
        server.grantAccess("demo@example.com");
        server.withholdChannel("106"); // channel 6, World Sport: no access
        // Written before launch, so the app starts with is_first_open already false.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).edit().putBoolean("is_first_open", false).commit();
        tv = TvStandIn.launch();
        for (int i = 0; i < 300 && !focusOn(R.id.login_view_username); i++) tv.settle(100); // the form shows once the config is in
        // Typed into the focused username field; down moves to the password, and down then OK
        // submits.
        tv.play("text:demo@example.com,DPAD_DOWN,text:demo1234,DPAD_DOWN,DPAD_CENTER");
        // Allows up to 40 s for MainActivity to resume after login.
        assertTrue(tv.waitFor("MainActivity", 40000));
        player = (MainActivity) tv.resumed();
        for (int i = 0; i < 100 && !focusOn(R.id.playback_progress); i++) tv.settle(100); // the start's controls show
        // Back hides the controls; a hide, by Back or by their own timer, holds Back off for 1.5 s.
        for (int i = 0; i < 100 && (controls().isControlsOverlayVisible() || System.currentTimeMillis() - player.menuClosedWithBackTimestamp < 1600); i++) {
            // Each pass either presses Back while the controls show or waits 100 ms, for at most
            // 100 passes. Back is pressed only while the controls show, so it hides them rather
            // than opening the menu.
            tv.play(controls().isControlsOverlayVisible() ? "BACK" : "wait:100");
        }
        // Fails if the loop ran out or a Back reached the menu instead of the controls.
        assertEquals("MainActivity", on());
    }

    /**
     * Finds the PlaybackFragment among the player's fragments; get() throws if none is attached.
     */
    private PlaybackFragment controls() {
        return (PlaybackFragment) player.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PlaybackFragment).findFirst().get();
    }


    /**
     * True only when the top window has a focused view with this id; false while nothing has
     * focus.
     */
    private boolean focusOn(int id) {
        View focus = tv.topWindow().findFocus();
        return focus != null && focus.getId() == id;
    }

    /**
     * Simple class name of the resumed activity, or "none", so it also serves as an assertion
     * message.
     */
    private String on() {
        return tv.resumed() == null ? "none" : tv.resumed().getClass().getSimpleName();
    }

    /**
     * The cast holds only while a FragmentActivity is resumed, so call this only while the
     * channels menu is on top.
     */
    private MainMenuBrowseFragment menu() {
        return (MainMenuBrowseFragment) ((FragmentActivity) tv.resumed()).getSupportFragmentManager()
                .findFragmentById(R.id.channel_list_browser_fragment);
    }

    /**
     * Recognises the channel EPG page by a text that starts with "Today" and ends with
     * "(upcoming)".
     */
    private boolean epgPageShown() {
        return tv.texts().stream().anyMatch(t -> t.startsWith("Today") && t.endsWith("(upcoming)"));
    }

    /**
     * Depth first: a TextView's text is added before its children's texts. A null view adds
     * nothing, because instanceof is false for null. Returns out so calls can chain.
     */
    private static List<String> textsIn(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            textsIn(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Texts of the focused view and everything under it; empty when nothing has focus.
     */
    private List<String> focusedTexts() {
        return textsIn(tv.topWindow().findFocus(), new ArrayList<>());
    }

    /**
     * The one-element array lets the callback set the count. It stays -1 if the callback has not
     * run by the end of the 300 ms settle.
     */
    private int reminders(String channelId) {
        int[] count = {-1};
        DBManager.Companion.getInstance(RuntimeEnvironment.getApplication()).getRemindersByChannel(channelId, list -> {
            count[0] = list.size();
            return Unit.INSTANCE;
        });
        tv.settle(300);
        return count[0];
    }

    /**
     * Advances the main looper's clock by the given seconds, which runs due timers such as the
     * menu's auto-close, then settles 50 ms for their effects.
     */
    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        tv.settle(50);
    }

    /** Back on the player opens the main menu with its headers; the exit row closes the app. */
    @Test
    public void backOpensTheMainMenuWithItsHeadersAndExitClosesTheApp() {
        tv.press("BACK");
        assertEquals("ChannelsMenuActivity", on());
        List<String> texts = tv.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Search", "Most watched", "TV channels", "Archive", "TV guide",
                "Settings", "Exit", "Version  4.0.7 ")));
        assertEquals(3, menu().getSelectedPosition()); // TV channels
        tv.play("DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_DOWN,DPAD_CENTER"); // exit
        // on() is the message; no resumed activity means the exit row finished the app.
        assertNull(on(), tv.resumed());
    }

    /** BLUE opens the channel list: rows per channel, digits jump, a locked one asks its PIN, OK plays, no access shows the card. */
    @Test
    public void blueOpensTheChannelListWhereDigitsJumpAndOkPlaysAfterPinOrShowsTheSubscriptionCard() {
        // BLUE opens the menu on the channel list; the 1 s settle lets its rows load.
        tv.press("PROG_BLUE");
        tv.settle(1000);
        ObjectAdapter categories = ((ChannelsListBrowseFragment) menu().getMainFragment()).getAdapter();
        List<Object> names = new ArrayList<>();
        // Header names are read in adapter order, so the expected list also fixes the category
        // order.
        for (int i = 0; i < categories.size(); i++) names.add(((Row) categories.get(i)).getHeaderItem().getName());
        assertEquals(List.of("All", "News", "Movies", "Sport", "Kids"), names);
        assertTrue(tv.texts().containsAll(List.of("1", "News One", "2", "Cinema Plus", "5", "Late Movies", "6", "World Sport")));
        // The 3.2 s wait gives the typed digit time to move focus to channel 5 before focus is
        // read.
        tv.play("5,wait:3200");
        assertTrue(focusedTexts().toString(), focusedTexts().contains("Late Movies"));
        tv.press("DPAD_CENTER");
        // Channel 5 is locked, so OK shows the PIN entry instead of playing.
        assertTrue(tv.texts().contains("Enter PIN"));
        // This PIN unlocks it, and OK then plays channel 105 on the player.
        tv.play("0,0,0,0,DPAD_CENTER");
        assertEquals("MainActivity", on());
        assertEquals("105", ChannelController.INSTANCE.getChannel().getId());
        // Back in the list, 6 jumps to the channel logIn withheld. OK still returns to the player,
        // which shows the subscription view instead of a stream.
        tv.play("wait:1200,PROG_BLUE,wait:1000,6,wait:3200,DPAD_CENTER");
        assertEquals("MainActivity", on());
        assertTrue(player.isSubscriptionViewVisible());
    }

    /** From a channel, its EPG page: a future programme toggles its reminder, a past one plays as catch-up. */
    @Test
    public void channelEpgPageTogglesRemindersOfFutureShowsAndPlaysPastOnesAsCatchUp() {
        tv.play("PROG_BLUE,wait:1000,DPAD_DOWN,DPAD_RIGHT,wait:1000"); // Cinema Plus, its EPG page
        assertTrue(tv.texts().toString(), epgPageShown());
        tv.play("DPAD_RIGHT,DPAD_CENTER"); // the next programme, not started yet
        // OK on a programme not yet started adds one reminder for channel 102, and a second OK
        // removes it again.
        assertEquals(1, reminders("102"));
        tv.press("DPAD_CENTER");
        assertEquals(0, reminders("102"));
        tv.play("DPAD_DOWN,DPAD_CENTER"); // the latest programme that has ended
        assertEquals("MainActivity", on());
        // The ended programme plays as catch-up, so the player's EPG belongs to 102 and stopped
        // before the current server time.
        assertEquals("102", player.getCurrentEpg().getChan_id());
        assertTrue(player.getCurrentEpg().getStop() <= ServerTimeHelper.getCurrentTimeInSecconds());
    }

    /** Section keys jump or close, Back walks back page by page, an idle menu closes itself; each close tells the player. */
    @Test
    public void menuKeysJumpOrCloseBackWalksBackAndAnIdleMenuClosesItself() {
        tv.press("BACK");
        tv.press("PROG_YELLOW");
        // Back opened the menu on TV channels (3); YELLOW then moves the selection to the archive
        // header.
        assertEquals(4, menu().getSelectedPosition()); // archive
        player.menuClosedWithBackTimestamp = 0;
        // YELLOW again, with archive already selected, closes the menu and stamps the close time.
        tv.press("PROG_YELLOW");
        assertEquals("MainActivity", on());
        assertTrue(player.menuClosedWithBackTimestamp > 0);

        // The 1.6 s wait outlasts the 1.5 s Back hold-off set by the close; without it this Back
        // would not reopen the menu.
        tv.play("wait:1600,BACK,DPAD_RIGHT,wait:600,DPAD_RIGHT,wait:600,DPAD_RIGHT,wait:1000"); // list, then EPG page
        assertTrue(epgPageShown());
        ChannelsListBrowseFragment channels = (ChannelsListBrowseFragment) menu().getMainFragment();
        // Each Back steps out one level: the EPG page, then channel rows to the channel list's
        // headers, then to the main menu headers, and then it closes the menu.
        tv.press("BACK");
        assertFalse(epgPageShown());
        assertFalse(channels.isShowingHeaders());
        tv.press("BACK");
        assertTrue(channels.isShowingHeaders());
        assertFalse(menu().isShowingHeaders());
        tv.press("BACK");
        assertTrue(menu().isShowingHeaders());
        tv.press("BACK");
        assertEquals("MainActivity", on());

        // Reopens the menu. 120 idle seconds then let its auto-close run, and that close also
        // stamps the timestamp.
        tv.play("wait:1600,BACK");
        player.menuClosedWithBackTimestamp = 0;
        idle(120);
        assertEquals("MainActivity", on());
        assertTrue(player.menuClosedWithBackTimestamp > 0);
    }

    /** The main menu's title clock is running again after the menu was paused (settings opened over it) and resumed. */
    @Test
    public void titleClockKeepsTimeAfterTheMenuIsPausedAndResumed() {
        // RED selects settings and right opens its page. The clock view is taken now because the
        // same view object is checked after the resume.
        tv.play("BACK,PROG_RED,DPAD_RIGHT,wait:600");
        TextView clock = menu().requireView().findViewById(R.id.timeTextView);
        // OK opens a settings screen over the menu, which pauses it.
        tv.play("DPAD_CENTER,wait:600");
        assertFalse(on(), on().equals("ChannelsMenuActivity"));
        // Blanked so the check below passes only if the resumed menu writes the time again.
        clock.setText("");
        tv.play("BACK,wait:300");
        assertEquals("ChannelsMenuActivity", on());
        assertEquals(FormatterHelper.formatTime(ServerTimeHelper.getCurrentTime()), clock.getText().toString());
    }

    /**
     * SEARCH, RED, GREEN, BLUE and MENU each select their header and keep the menu open; a key
     * whose header is already selected closes it.
     */
    @Test
    public void sectionKeysMoveToTheirSectionOrCloseTheMenuWhenItIsAlreadyThere() {
        tv.press("BACK");
        // Parallel arrays: keys[i] must select header positions[i], and each press starts from the
        // previous key's selection.
        String[] keys = {"SEARCH", "PROG_RED", "PROG_GREEN", "PROG_BLUE", "MENU"};
        int[] positions = {1, 6, 5, 3, 4};
        for (int i = 0; i < keys.length; i++) {
            tv.press(keys[i]);
            assertEquals(keys[i], positions[i], menu().getSelectedPosition());
            assertEquals("ChannelsMenuActivity", on());
        }
        tv.press("INFO"); // archive, already selected
        // INFO maps to archive (4), which MENU just selected, so the menu closes to the player.
        assertEquals("MainActivity", on());
    }

    /**
     * Walks all eight headers from the top and checks each position's page class; the first and
     * last headers show an EmptyFragment.
     */
    @Test
    public void eachHeaderOpensThePageOfItsId() {
        // Back opens on TV channels (3), so three ups reach position 0.
        tv.play("BACK,DPAD_UP,DPAD_UP,DPAD_UP");
        Class<?>[] pages = {EmptyFragment.class, SearchFragment.class, CategoryRowsFragment.class, ChannelsListBrowseFragment.class,
                CategoriesBrowseFragment.class, EpgGridFragment.class, SettingsRowFragment.class, EmptyFragment.class};
        for (int i = 0; i < pages.length; i++) {
            // Position 0 is checked before the first move, so positions 0 to 7 are each checked
            // once.
            if (i > 0) tv.press("DPAD_DOWN");
            assertEquals(i, menu().getSelectedPosition());
            assertEquals(pages[i], menu().getMainFragment().getClass());
        }
        tv.play("DPAD_UP,DPAD_UP"); // the grid gets the playing programme's window
        // The grid's start time equals the start of the programme playing on the player.
        assertEquals(player.getCurrentEpg().getStart(), ((EpgGridFragment) menu().getMainFragment()).getCurrentEpgStartTime());
    }

    @Test
    public void autoCloseTimerRestartsOnEachKeyAndStopsOnStopHandlerEvent() {
        tv.press("BACK");
        // The 100 idle seconds and the key show that a key restarts the timer: without the restart
        // the menu would have closed by the second 100 s.
        idle(100);
        tv.press("DPAD_DOWN");
        idle(100);
        assertEquals("ChannelsMenuActivity", on());
        // 21 more seconds make 121 s since the key, and the idle menu closes.
        idle(21);
        assertEquals("MainActivity", on());

        tv.play("wait:1600,BACK");
        // After StopHandlerEvent the timer no longer runs, so the menu is still open after 121
        // idle seconds.
        EventBus.getDefault().post(new StopHandlerEvent());
        idle(121);
        assertEquals("ChannelsMenuActivity", on());
    }

    @Test
    public void changingToTheEpgPageAsksTheLockedChannelsPinUnlocksOnlyThatPinAndRefusesAChannelWithoutAccess() {
        // Channel 104 gets its own PIN, so the last step can show that unlocking 105 did not
        // unlock 104.
        ChannelItem otherPin = ChannelController.INSTANCE.getChannelItemByID("104");
        otherPin.setLocked(true);
        otherPin.setLockedPin("1234");
        // Jumps to 5 and moves right toward its EPG page; the lock stops this at the PIN entry.
        tv.play("PROG_BLUE,wait:1000,5,wait:3200,DPAD_RIGHT");
        assertTrue(tv.texts().contains("Enter PIN"));
        assertFalse(epgPageShown());
        // The right PIN opens the EPG page without an OK.
        tv.play("0,0,0,0,wait:600");
        assertTrue(epgPageShown());
        // Back in the list, 6 has no access, so right shows only the no-access toast and no page.
        tv.play("BACK,6,wait:3200,DPAD_RIGHT");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_access_channel), ShadowToast.getTextOfLatestToast());
        assertFalse(epgPageShown());
        tv.play("4,wait:3200,DPAD_CENTER"); // locked with another PIN
        assertTrue(tv.texts().contains("Enter PIN"));
        assertEquals("ChannelsMenuActivity", on());
    }

    /** Moving in the header lists keeps one presenter per row; header texts take their pixel sizes. */
    @Test
    public void headerListsKeepOnePresenterPerRowAndTheirTextsAtTheirPixelSize() {
        // Moves up and down through the channel list's headers several times.
        tv.play("BACK,DPAD_RIGHT,wait:600,DPAD_DOWN,DPAD_DOWN,DPAD_UP,DPAD_UP,DPAD_DOWN,DPAD_UP");
        CustomBrowseSupportFragment channels = (CustomBrowseSupportFragment) menu().getMainFragment();
        // A mapper no larger than the row count means moving did not add a presenter each time.
        assertTrue(channels.getHeadersSupportFragment().getBridgeAdapter().getPresenterMapper().size() <= channels.getAdapter().size());
        tv.play("BACK,DPAD_DOWN,DPAD_DOWN,DPAD_UP,DPAD_UP,DPAD_DOWN,DPAD_UP");
        assertTrue(menu().getHeadersSupportFragment().getBridgeAdapter().getPresenterMapper().size() <= menu().getAdapter().size());
        List<TextView> labels = new ArrayList<>();
        labelsIn(menu().getHeadersSupportFragment().requireView(), labels);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (TextView label : labels) {
            // The Version row has its own dimension; every other label uses the header item size.
            int size = label.getText().toString().startsWith("Version") ? R.dimen.info_header_item_text_size : R.dimen.header_item_text_size;
            assertEquals(label.getText().toString(), res.getDimension(size), label.getTextSize(), 0.01f);
        }
    }

    /**
     * Like textsIn, but keeps the TextView itself and skips views with empty text.
     */
    private static void labelsIn(View view, List<TextView> out) {
        if (view instanceof TextView && ((TextView) view).length() > 0) out.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) labelsIn(((ViewGroup) view).getChildAt(i), out);
    }

    /** A recycled channel card keeps nothing of its last channel's next programme; a highlight matches as written. */
    @Test
    public void channelListViewsShowOnlyTheirOwnText() {
        // Opens the channel list so that a ChannelListCategoryFragment exists in the page.
        tv.play("PROG_BLUE,wait:1000");
        Fragment page = ((CustomBrowseSupportFragment) menu().getMainFragment()).getMainFragment();
        ChannelListCategoryFragment list = (ChannelListCategoryFragment) page.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChannelListCategoryFragment).findFirst().get();
        ChannelItemRow row = (ChannelItemRow) list.getChannelListCategoryAdapter().get(0);
        long now = ServerTimeHelper.getCurrentTimeInSecconds();
        // Marks every later programme of the first row as reminded, so the first bind shows a next
        // title and a reminder.
        row.getEpgList().stream().filter(e -> e.getStart() > now).forEach(e -> e.setHasReminder(true));
        // A fresh card bound to the full row and then unbound, as a recycled view would be.
        RowCardPresenter presenter = new RowCardPresenter();
        Presenter.ViewHolder card = presenter.onCreateViewHolder(new FrameLayout(tv.resumed()));
        presenter.onBindViewHolder(card, row);
        presenter.onUnbindViewHolder(card);
        // Keeps only programmes already started, so the second row has no next programme.
        List<EpgDbModel> nowOnly = row.getEpgList().stream().filter(e -> e.getStart() <= now).collect(Collectors.toList());
        presenter.onBindViewHolder(card, new ChannelItemRow(row.getChannel(), nowOnly, false, com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.Row.Type.CHANNEL_ROW));
        // Nothing from the first bind may remain: the next title is empty and the reminder icon is
        // gone.
        assertEquals("", ((TextView) card.view.findViewById(R.id.rowCardNextTitle)).getText().toString());
        assertEquals(View.GONE, card.view.findViewById(R.id.rowCardReminder).getVisibility());

        ModifiedTextView text = new ModifiedTextView(tv.resumed());
        text.setColoredText("News [HD]", "[hd]", Color.WHITE, Color.RED);
        ForegroundColorSpan[] spans = ((Spanned) text.getText()).getSpans(0, 9, ForegroundColorSpan.class);
        // In "News [HD]" the bracketed part starts at index 5 and is 4 long, so the second span
        // covers 5 to 9 although the highlight was given as "[hd]".
        assertEquals(5, ((Spanned) text.getText()).getSpanStart(spans[1]));
        assertEquals(9, ((Spanned) text.getText()).getSpanEnd(spans[1]));
    }
}
