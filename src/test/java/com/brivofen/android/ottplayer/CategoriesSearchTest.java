package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Row;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.leanback.categories.CategoriesBrowseFragment;
import com.brivofen.android.ottplayer.leanback.categories.CategoryRowsFragment;
import com.brivofen.android.ottplayer.leanback.categories.holder.CategoriesTitleView;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity;
import com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu.MainMenuBrowseFragment;
import com.brivofen.android.ottplayer.search.SearchFragment;
import com.brivofen.android.ottplayer.tv.StandInServer;
import com.brivofen.android.ottplayer.tv.TvStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Archive categories ("My shows", the server's categories, most watched) and search, over the player. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesSearchTest {
    /**
     * Each test instance gets its own server, reset again before each test.
     */
    private final StandInServer server = StandInServer.start();
    /**
     * The database is shared across tests, so logIn clears what it needs.
     */
    private final DBManager db = DBManager.Companion.getInstance(RuntimeEnvironment.getApplication());
    private TvStandIn tv;

    /**
     * Each test starts on the player, already logged in, with the kept state reset first.
     */
    @Before
    public void logIn() {
        ((Map<?, ?>) ReflectionHelpers.getField(ChannelController.INSTANCE, "temporaryUnlockedChannels")).clear(); // static
        ChannelController.INSTANCE.setCategoryPosition(0); // the last category is remembered across menus
        // With Long.MAX_VALUE as the cut-off, every reminder counts as expired and all are
        // removed.
        db.deleteExpiredReminders(Long.MAX_VALUE); // the database outlives a test
        server.reset();
        tv = PlayerTest.player(server, true);
    }

    /**
     * Seconds, the unit the programme start times are compared in.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Presses the key on the player until the menu opens: a late hide of the start's controls holds keys off 1.5 s. */
    private void openMenu(String key) {
        // There are at most four tries. Later tries first wait 1600 ms, longer than the 1.5 s
        // hold. In the worst case this is 1500 + 3 × 3100 = 10800 ms.
        for (int i = 0; i < 4 && !(tv.resumed() instanceof ChannelsMenuActivity); i++) tv.play((i > 0 ? "wait:1600," : "") + key + ",wait:1500");
    }

    private MainMenuBrowseFragment menu() {
        return (MainMenuBrowseFragment) ((FragmentActivity) tv.resumed()).getSupportFragmentManager()
                .findFragmentById(R.id.channel_list_browser_fragment);
    }

    /** The rows page shown: most watched, or the selected category's page. */
    private RowsSupportFragment page() {
        // The main fragment is either the categories browser, whose own main fragment is the rows
        // page, or the rows page itself.
        Fragment page = menu().getMainFragment();
        return (RowsSupportFragment) (page instanceof CategoriesBrowseFragment ? ((CategoriesBrowseFragment) page).getMainFragment() : page);
    }

    private List<ListRow> pageRows() {
        // This polls up to 50 × 100 ms = 5 s for rows to arrive. It returns an empty list if none
        // come.
        for (int i = 0; i < 50 && page().getAdapter().size() == 0; i++) tv.settle(100);
        return items(page().getAdapter());
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> items(ObjectAdapter adapter) {
        List<T> items = new ArrayList<>();
        // The cast is unchecked, so the caller's element type must match what the adapter holds.
        for (int i = 0; i < adapter.size(); i++) items.add((T) adapter.get(i));
        return items;
    }

    private static List<Object> names(ObjectAdapter rows) {
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) names.add(((Row) rows.get(i)).getHeaderItem().getName());
        return names;
    }

    private static List<EPG> shows(ListRow row) {
        return items(row.getAdapter());
    }

    private SearchFragment search() {
        return (SearchFragment) menu().getMainFragment();
    }

    private List<ListRow> searchRows(int waitMillis) {
        // There are waitMillis / 100 polls of 100 ms; 3000 gives 30. Polling stops at the first
        // row that appears.
        for (int i = 0; i < waitMillis / 100 && search().getMRowsAdapter().size() == 0; i++) tv.settle(100); // 900 ms, then the call
        return items(search().getMRowsAdapter());
    }

    private EditText editor() {
        return tv.topWindow().findViewById(R.id.lb_search_text_editor);
    }

    private int reminders(String channel) {
        // An array lets the lambda write the count. It stays -1 if the callback has not answered
        // within the 300 ms settle.
        int[] count = {-1};
        db.getRemindersByChannel(channel, list -> {
            count[0] = list.size();
            // A Kotlin function type called from Java must return Unit.
            return kotlin.Unit.INSTANCE;
        });
        tv.settle(300);
        return count[0];
    }

    /** Another viewer plays the programmes around these times: the server counts them as watched. */
    private void watchedElsewhere(String channel, long... begins) throws Exception {
        // The plays come from another account, so they count as watched without entering this
        // user's own history.
        server.grantAccess("family@example.com");
        String token = server.loginElsewhere("family@example.com");
        for (long begin : begins) {
            // begin picks the programme by its start time, in seconds.
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "playlists/" + channel + "/playlist.m3u8?begin=" + begin).openConnection();
            c.setRequestProperty("Authorization", "Bearer " + token);
            assertEquals(200, c.getResponseCode());
            c.disconnect();
        }
    }

    private void assertPlaysCatchUp(EPG show) {
        assertTrue(tv.waitFor("MainActivity", 3000));
        // The stream asked for must carry the show's start: playback is catch-up from the
        // beginning, not live.
        assertTrue(PlayerTest.waitPlaying(tv, server, show.getChan_id()).contains("begin=" + show.getStart()));
        EPG current = ((MainActivity) tv.resumed()).getCurrentEpg();
        assertEquals(show.getChan_id(), current.getChan_id());
        assertEquals(show.getStart(), current.getStart());
    }

    /** MENU opens the categories: "My shows" first, then by position; a category has a row per subcategory. */
    @Test
    public void menuOpensCategoriesWithRowsPerSubcategoryAndOkOnAStartedShowPlaysIt() {
        openMenu("MENU");
        // The order asserted here is the rule: "My shows" first, then the server's categories by
        // position.
        assertEquals(List.of("My shows", "News", "Movies", "Sport", "Kids"), names(((CategoriesBrowseFragment) menu().getMainFragment()).getAdapter()));

        // "My shows" is header 0, so two steps down land on the third header.
        tv.play("DPAD_DOWN,DPAD_DOWN,wait:1500"); // Movies
        List<ListRow> rows = pageRows();
        assertEquals(List.of("Drama", "Comedy"), names(page().getAdapter()));
        for (ListRow row : rows) {
            List<EPG> shows = shows(row);
            assertFalse(shows.isEmpty());
            for (EPG show : shows) { // from the server's filtered results: started, the locked 105 left out
                assertEquals("102", show.getChan_id());
                assertTrue(show.getStart() <= now());
                // A show's first category names the row it is placed in.
                assertEquals(row.getHeaderItem().getName(), show.getCategories().get(0));
            }
        }
        EPG first = shows(rows.get(0)).get(0);
        // Moving right selects the first card of the first row, which is the show kept in first.
        tv.play("DPAD_RIGHT,wait:1500");
        View header = ((CategoryRowsFragment) page()).getInfoHeader(); // filled by the selected card
        assertEquals(first.getTitle(), ((TextView) header.findViewById(R.id.epg_title_text)).getText().toString());
        assertEquals("2024", ((TextView) header.findViewById(R.id.year)).getText().toString());
        assertTrue(((TextView) header.findViewById(R.id.director)).getText().toString().matches("Ivo Petrov|Lena Ford"));

        // OK on a card that has already started plays it.
        tv.press("DPAD_CENTER");
        assertPlaysCatchUp(first);
    }

    /** A category with one subcategory cached by an earlier visit and one not gets rows for both; a paused header clock restarts. */
    @Test
    public void aCategoryWithSomeSubcategoriesCachedShowsRowsForAllAndItsClockRestarts() {
        openMenu("MENU");
        pageRows();
        EPG cached = new EPG(now() + 600, "Movies", "Cached Drama", now() - 600, "Cinema Plus", "102", "", new ArrayList<>(List.of("Drama")));
        ((CategoryRowsFragment) page()).getCategoriesHelper().put(11, List.of(cached)); // the holder is shared by the categories
        tv.play("DPAD_DOWN,DPAD_DOWN,wait:1500"); // Movies: Drama cached, Comedy requested
        pageRows();
        // The extra second lets the requested subcategory's row arrive after the cached one.
        tv.settle(1000);
        assertEquals(List.of("Drama", "Comedy"), names(page().getAdapter()));

        // A separate title view lets the test drive its clock directly.
        CategoriesTitleView title = new CategoriesTitleView(tv.resumed());
        TextView time = title.findViewById(R.id.header_time);
        title.updateTime();
        tv.settle(300);
        title.clearTimeTask(); // paused
        // The text is cleared so the final check proves the restarted task wrote it again.
        time.setText("");
        title.updateTime(); // resumed
        tv.settle(300);
        title.clearTimeTask();
        assertFalse(time.getText().toString().isEmpty());
    }

    /** OK on a card of a show not started yet sets its reminder, and OK again removes it. */
    @Test
    public void okOnAFutureCardTogglesItsReminder() {
        EPG next = new EPG(now() + 7200, "News", "Later Show", now() + 3600, "News One", "101", "", new ArrayList<>(List.of("World")));
        openMenu("MENU");
        pageRows();
        ((CategoryRowsFragment) page()).createRow("Coming", List.of(next), 1); // the server's results have all started: a future card is added
        // This reaches the added future card before pressing OK.
        tv.play("DPAD_RIGHT,DPAD_DOWN,wait:500,DPAD_CENTER");
        assertEquals(1, reminders("101"));
        tv.press("DPAD_CENTER");
        assertEquals(0, reminders("101"));
        // OK on a future card stays in the menu, unlike a started card, which opens the player.
        assertEquals("ChannelsMenuActivity", tv.resumed().getClass().getSimpleName());
    }

    /** A long press of OK on a card opens search for its title, quoted, and shows the results. */
    @Test
    public void longPressOnACardSearchesItsTitle() {
        openMenu("MENU");
        tv.play("DPAD_DOWN,DPAD_DOWN,wait:1500");
        String title = shows(pageRows().get(0)).get(0).getTitle();
        tv.play("DPAD_RIGHT,wait:500");
        tv.longPress("DPAD_CENTER");
        assertTrue(tv.waitFor("ChannelsMenuActivity", 3000));
        // The default 9 makes a missing extra fail the check instead of matching.
        assertEquals(2, tv.resumed().getIntent().getIntExtra(MainActivity.CHANNELS_MENU_STATE, 9));
        tv.settle(500);
        // The title is wrapped in quotes.
        assertEquals("\"" + title + "\"", editor().getText().toString());
        List<ListRow> rows = searchRows(5000);
        assertEquals(1, rows.size());
        assertTrue(shows(rows.get(0)).stream().allMatch(s -> s.getTitle().equals(title)));
        tv.settle(500);
        assertTrue(search().getRowsSupportFragment().getView().hasFocus()); // a preset query moves focus to the results
    }

    /** SEARCH: 3+ characters search 900 ms after the last key, one row of started shows on unlocked channels; OK plays. */
    @Test
    public void typingSearchesAfterAPauseAndOkOnAResultPlaysIt() {
        openMenu("SEARCH");
        assertTrue(editor().hasFocus());
        tv.play("text:Qui,wait:400,text:e,wait:300");
        assertEquals(0, search().getMRowsAdapter().size()); // 1000 ms after "Qui", but 600 after the last key
        List<ListRow> rows = searchRows(3000);
        assertEquals(List.of("Results"), names(search().getMRowsAdapter()));
        List<EPG> shows = shows(rows.get(0));
        assertFalse(shows.isEmpty());
        for (EPG show : shows) {
            assertEquals("Quiet Harbour", show.getTitle());
            assertEquals("102", show.getChan_id()); // 105 shows it too, but is locked
            assertTrue(show.getStart() <= now());
        }
        editor().onEditorAction(EditorInfo.IME_ACTION_SEARCH); // the keyboard's search key moves focus to the results
        tv.settle(1000);
        assertTrue(search().getRowsSupportFragment().getView().hasFocus());
        tv.press("DPAD_CENTER");
        assertPlaysCatchUp(shows.get(0));
    }

    /** From the main menu's search header: fewer than 3 characters wait for the keyboard's search action. */
    @Test
    public void aShortQueryIsSearchedOnlyWhenSubmitted() {
        openMenu("BACK");
        // From the main menu, two steps up and one right open the search header's page.
        tv.play("DPAD_UP,DPAD_UP,wait:500,DPAD_RIGHT,wait:500");
        assertTrue(search().isVisible());
        tv.play("text:qu,wait:1500");
        // Two characters plus a 1500 ms pause do not search: the pause rule needs at least 3.
        assertEquals(0, search().getMRowsAdapter().size());
        editor().onEditorAction(EditorInfo.IME_ACTION_SEARCH); // the keyboard's search key
        List<EPG> shows = shows(searchRows(4000).get(0));
        assertFalse(shows.isEmpty());
        assertTrue(shows.stream().allMatch(s -> s.getTitle().toLowerCase().contains("qu")));

        editor().onEditorAction(EditorInfo.IME_ACTION_SEARCH); // the search key again, and SEARCH leaves within 500 ms
        tv.play("SEARCH,wait:1000");
        assertTrue(tv.waitFor("MainActivity", 1000));
    }

    /** "My shows" lists what this user played (the server records the streams), latest first. */
    @Test
    public void myShowsListsWhatThisUserWatched() {
        // This is the show that played after login.
        EPG first = PlayerTest.fragment(tv).getVideo();
        tv.press("DPAD_UP"); // channel 102
        PlayerTest.waitPlaying(tv, server, "102");
        EPG second = PlayerTest.fragment(tv).getVideo();
        PlayerTest.untilKeysReachThePlayer(tv);
        openMenu("MENU");
        List<ListRow> rows = pageRows();
        assertEquals(List.of("My shows"), names(page().getAdapter()));
        List<String> watched = new ArrayList<>();
        for (EPG show : shows(rows.get(0))) watched.add(show.getChan_id() + "/" + show.getStart());
        assertEquals(List.of("102/" + second.getStart(), "101/" + first.getStart()), watched); // latest first
    }

    /** "Most watched": one row per category with at least four shows watched, best rated first. */
    @Test
    public void mostWatchedShowsARowPerCategoryWithEnoughShows() throws Exception {
        long now = now();
        // Each begin is 7300 s, just over two hours, before the last, so the four plays ask for
        // four different times.
        watchedElsewhere("101", now - 7300, now - 2 * 7300, now - 3 * 7300, now - 4 * 7300);
        watchedElsewhere("102", now - 7300, now - 2 * 7300, now - 3 * 7300, now - 4 * 7300);
        // 103 gets only two plays, fewer than four, so no row for its category is expected.
        watchedElsewhere("103", now - 7300, now - 2 * 7300);
        openMenu("BACK");
        tv.play("DPAD_UP,wait:1500");
        List<ListRow> rows = pageRows();
        assertEquals(List.of("News", "Movies"), names(page().getAdapter()));
        assertTrue(shows(rows.get(0)).stream().allMatch(s -> s.getMajorId() == 3));
        List<EPG> movies = shows(rows.get(1));
        // Four plays on channel 102 give exactly four movies.
        assertEquals(4, movies.size());
        for (int i = 1; i < movies.size(); i++) {
            assertTrue(movies.get(i - 1).getRating().getOverall() >= movies.get(i).getRating().getOverall());
        }
    }
}
