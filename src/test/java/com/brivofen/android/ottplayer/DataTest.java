/*
 * Robolectric tests of the app's data layer. Some tests log in through the app, which drives the
 * EPG and recommended update jobs against the server the test instance starts. Others call the
 * database manager, the channel controller and the content provider directly. Each test begins
 * with emptied tables, a removed EPG stamp and a cleared androidx enqueuer map, because the
 * database helper and that map outlive one test's application. Update events reach events as
 * strings, so a test can compare their exact order, and await idles the main looper until a
 * database callback answers.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteAccessPermException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.brivofen.android.ottplayer.backend.rest.model.Channel;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.backend.rest.model.Person;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBHelper;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.DbTable;
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel;
import com.brivofen.android.ottplayer.dbupdateservice.DbModelMapperKt;
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFailedEvent;
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFinishedEvent;
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateProgressEvent;
import com.brivofen.android.ottplayer.dbupdateservice.UpdateDbManager;
import com.brivofen.android.ottplayer.dbupdateservice.UpdateEPGDbService;
import com.brivofen.android.ottplayer.dbupdateservice.UpdateRecommendedDBService;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.model.ChannelSettings;
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem;
import com.brivofen.android.ottplayer.tv.StandInServer;
import com.brivofen.android.ottplayer.tv.TvStandIn;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The local database, the update services, the launcher's provider and the channel list. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * The account the server grants, and the preference keys of the EPG update stamp and of the
     * recommended update stamp.
     */
    private static final String USER = "demo@example.com", STAMP = "last_epg_update_key",
            RECOMMENDED_STAMP = "last_recommended_update_timestamp";
    /**
     * One hour in milliseconds, used for job latencies and the recommended stamp; programme times
     * here are epoch seconds from now().
     */
    private static final long HOUR_MS = 3600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInServer server = StandInServer.start();
    /**
     * Synchronized so that appends from whichever thread posts an event are kept; the subscriber
     * methods below append, and tests compare the whole list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Test JSON here uses unquoted keys and values, which Gson's lenient reading of fromJson
     * accepts.
     */
    private final Gson gson = new Gson();

    @Before
    public void setUp() {
        // Drops the server's earlier state and lets USER log in.
        server.reset().grantAccess(USER);
        // The database helper outlives a test's application: empty its tables.
        for (String table : new String[]{"epg", "channels", "recommended_epg", "config"}) db().delete(table, null, null);
        // commit writes synchronously, so the first read in a test already sees the stamp gone.
        prefs().edit().remove(STAMP).commit(); // and the stamp that goes with them
        // androidx keeps the JobScheduler of the first test's application for JobIntentService.enqueueWork.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        // Registering makes the @Subscribe methods record events; tearDown unregisters so a
        // finished test instance stops receiving them.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void on(DbUpdateProgressEvent e) {
        // Records each progress report with its value, e.g. "progress 45".
        events.add("progress " + e.getProgress());
    }

    @Subscribe
    public void on(DbUpdateFinishedEvent e) {
        events.add("finished");
    }

    @Subscribe
    public void on(DbUpdateFailedEvent e) {
        // Keeps the failure's message, which the failure test matches against the login dialog's
        // text.
        events.add("failed " + e.getThrowable().getMessage());
    }

    // ---- the jobs, through the app

    @Test
    public void loginFillsTheEpgAndASecondStartWithNothingChangedDoesNotFetchIt() {
        TvStandIn tv = TvStandIn.loggingIn(USER, "demo1234");
        assertTrue(tv.waitFor("MainActivity", 20000));
        // A first login reports progress 10, progress 45 twice, then finished, with no failure in
        // between.
        assertEquals(List.of("progress 10", "progress 45", "progress 45", "finished"), events);
        // Programmes arrive for six distinct channels.
        assertEquals(6, count("SELECT COUNT(DISTINCT chan_id) FROM epg"));
        assertTrue(count("SELECT COUNT(*) FROM epg WHERE valid < ?", now()) > 0); // the server sends three days back
        // The update stores the server's stamp after a fetch.
        long stamp = prefs().getLong(STAMP, 0);
        assertTrue(stamp > 0);

        // Finishes resumed activities one by one until none is left, so the next login is a fresh
        // start of the app.
        events.clear();
        while (tv.resumed() != null) {
            tv.resumed().finish();
            tv.settle(200);
        }
        assertTrue(TvStandIn.loggingIn(USER, "demo1234").waitFor("MainActivity", 20000));
        // With the server unchanged, only progress 10 and finished are reported: no fetch happens.
        assertEquals(List.of("progress 10", "finished"), events);
        // Expired rows are gone after the second start, and the unchanged stamp shows nothing was
        // refetched.
        assertEquals(0, count("SELECT COUNT(*) FROM epg WHERE valid < ?", now()));
        assertEquals(stamp, prefs().getLong(STAMP, 0));
    }

    @Test
    public void aServerFailureGivesTheLoginScreensDialog() {
        // The changes endpoint answers 500 once, so the login's EPG update fails after its first
        // two progress steps.
        server.failNext("/api/v1/epgs/changes", 500, "");
        TvStandIn tv = TvStandIn.loggingIn(USER, "demo1234");
        // Polls up to 10 s in 100 ms steps for the dialog's message.
        for (int i = 0; i < 100 && !tv.texts().contains("Something went wrong."); i++) tv.settle(100);
        assertEquals(List.of("progress 10", "progress 45", "failed Something went wrong."), events);
        assertEquals("LoginActivity", tv.resumed().getClass().getSimpleName());
        // The shown texts are the assertion message, so a failure prints what was on screen.
        assertTrue(tv.texts().toString(), tv.texts().containsAll(List.of("Login error", "Something went wrong.", "OK")));
    }

    @Test
    public void recommendedAreTheServersMostWatchedAndTheNextRunIsBooked() {
        TvStandIn tv = TvStandIn.loggingIn(USER, "demo1234");
        assertTrue(tv.waitFor("MainActivity", 20000));
        tv.settle(1000); // the player has asked for the channel's stream: the server counts it as watched
        SharedPreferences recommended = SharedPreferencesHelper.getUpdateRecommendedDBServiceSharedPreferences(app);
        // Backdating the stamp by 7 h makes the recommended update due; it runs only once six
        // hours have passed since the stamp.
        recommended.edit().putLong(RECOMMENDED_STAMP, System.currentTimeMillis() - 7 * HOUR_MS).commit();
        long before = System.currentTimeMillis();
        UpdateDbManager.INSTANCE.updateRecommended(tv.resumed());
        tv.settle(1500);

        String playing = ChannelController.INSTANCE.getCurrentChannel().getId();
        // The first recommended row, by _id, is the programme now on the playing channel, the one
        // show the server counted as watched.
        assertEquals(one("SELECT chan_id || ':' || start FROM epg WHERE chan_id = ? AND start <= ? AND stop > ?", playing, now(), now()),
                one("SELECT chan_id || ':' || start FROM recommended_epg ORDER BY _id"));
        // The run stores its own time as the new stamp.
        assertTrue(recommended.getLong(RECOMMENDED_STAMP, 0) >= before);
        // Job id 0 is the booked next run; its minimum latency must lie strictly between 4 and 6
        // hours.
        JobInfo next = app.getSystemService(JobScheduler.class).getPendingJob(0);
        assertEquals(UpdateRecommendedDBService.class.getName(), next.getService().getClassName());
        assertTrue(next.getMinLatencyMillis() > 4 * HOUR_MS && next.getMinLatencyMillis() < 6 * HOUR_MS);
    }

    @Test
    public void whileWatchingAnEpgThatRanOutIsRefreshed() {
        TvStandIn tv = TvStandIn.loggingIn(USER, "demo1234");
        assertTrue(tv.waitFor("MainActivity", 20000));
        tv.settle(1500);
        // Captures the login's stamp, the current second and the number of scheduler threads
        // before the refresh.
        long stamp = prefs().getLong(STAMP, 0), now = now(), schedulers = schedulerThreads();
        db().delete("epg", "chan_id = '106' AND start > ?", new String[]{String.valueOf(now - 5 * 3600)}); // its last start 5 h ago
        prefs().edit().putLong(STAMP, 1).commit(); // the server has changed since
        UpdateDbManager.INSTANCE.setLastUpdate(now - 2 * 3600); // the last check was two hours ago

        ((MainActivity) tv.resumed()).playChannel("102"); // as a zap or a reminder's "Go to" does
        // Polls up to 10 s until the refresh replaces the stamp of 1.
        for (int i = 0; i < 100 && prefs().getLong(STAMP, 0) == 1; i++) tv.settle(100); // until the refresh stores its stamp
        assertEquals("102", ChannelController.INSTANCE.getCurrentChannel().getId());
        // All six channels again have programmes starting after now, including 106, whose later
        // rows were deleted.
        assertEquals(6, count("SELECT COUNT(DISTINCT chan_id) FROM epg WHERE start > ?", now));
        // The server answers with the same stamp the login stored.
        assertEquals(stamp, prefs().getLong(STAMP, 0));
        assertEquals(schedulers, schedulerThreads()); // the refresh's fetch reused the login's scheduler thread
    }

    @Test
    public void theLauncherReadsRecommendedAndConfigAnotherPackageIsRefused() {
        TvStandIn tv = TvStandIn.loggingIn(USER, "demo1234");
        assertTrue(tv.waitFor("MainActivity", 20000));
        for (int i = 0; i < 100 && count("SELECT COUNT(*) FROM channels") < 6; i++) tv.settle(100); // written once the settings load
        // Copies each channel's current programme into recommended_epg, one row per channel in id
        // order, so the provider has rows to filter.
        db().execSQL("INSERT INTO recommended_epg (chan_id, start, title) SELECT chan_id, start, title FROM epg"
                + " WHERE start <= ? AND stop > ? ORDER BY chan_id", new Object[]{now(), now()});

        callAs("com.brivofen.android.launcher.msatpro");
        assertEquals(List.of("101", "102", "103", "104", "106"), column(query("recommended_epg"), "chan_id")); // 105 is locked
        // The config path gives one row, the base url of the server the app talks to.
        assertEquals(List.of(server.baseUrl()), column(query("config"), "base_url"));
        callAs("com.example.other");
        // A package not allowed to read gets SQLiteAccessPermException from the provider.
        assertThrows(SQLiteAccessPermException.class, () -> query("recommended_epg"));
    }

    @Test
    public void theChannelListIsTheServersNumberedWithStreamAndThumbnailUrlsTheServerAnswers() throws Exception {
        assertTrue(TvStandIn.loggingIn(USER, "demo1234").waitFor("MainActivity", 20000));
        ChannelController channels = ChannelController.INSTANCE;
        // Channel numbers follow the server's order, 1 to 6, and locked 105 keeps its number.
        assertEquals("101:1 102:2 103:3 104:4 105:5 106:6", numbered());
        assertTrue(channels.getChannelById("105").isLocked());

        long now = now();
        // getThumbWithOffset adds the offset to the time: now - 600 + 240 = now - 360 is the last
        // part of the thumbnail path.
        String live = channels.liveChannelForID("101", now), thumb = channels.getThumbWithOffset("101", now - 600, 240);
        assertEquals(server.baseUrl() + "playlists/101/playlist.m3u8?begin=" + now, live);
        // A VOD url is the live url with an end parameter appended.
        assertEquals(live + "&end=" + (now + 60), channels.getVODForID("101", now, now + 60));
        assertEquals(server.baseUrl() + "tumblrs/101/" + (now - 360), thumb);
        assertEquals("", channels.getThumbWithOffset("101", now + 60, 240)); // not begun: no picture yet
        // The server serves both urls with the logged-in user's token.
        assertEquals(200, status(live));
        assertEquals(200, status(thumb));
    }

    // ---- the rules they rest on

    @Test
    public void expiredProgrammesGoOneRowPerChannelAndStartAndTheRunOutTimeIsTheEarliestLastStart() {
        DBManager dbm = DBManager.Companion.getInstance(app);
        long now = now();
        // Channel a gets three programmes, one with valid at now - 1, one at exactly now and one
        // later; channel b gets one.
        dbm.updateEPGs(List.of(epg("a", now - 9000, now - 1, "expired"), epg("a", now - 7200, now, "valid"),
                epg("a", now - 3600, now + 9, "old"), epg("b", now - 5400, now + 9, "b")), null);
        // A second programme at the same channel and start replaces the first: rows are unique per
        // channel and start.
        dbm.updateEPGs(List.of(epg("a", now - 3600, now + 9, "new")), null);
        // Removes rows whose valid lies before now: "expired" goes, and "valid", whose valid
        // equals now, stays.
        dbm.deleteExpiredEpgs(now);

        List<EpgDbModel> a = await(cb -> dbm.getSortedEpgsDesc("a", now, cb));
        // Newest start first: "new" at now - 3600, then "valid" at now - 7200.
        assertEquals(List.of("new", "valid"), a.stream().map(EpgDbModel::getTitle).collect(Collectors.toList()));
        // Each channel's last start is a: now - 3600 and b: now - 5400; the earlier of the two,
        // now - 5400, is returned.
        assertEquals(Long.valueOf(now - 5400), await(cb -> dbm.getFirstTimeWithoutFutureEpgs(List.of("a", "b"), now, cb)));
        // A channel without rows gives null.
        assertNull(await(cb -> dbm.getFirstTimeWithoutFutureEpgs(List.of("c"), now, cb)));
    }

    @Test
    public void aFailedTableUpgradeRollsBackAndKeepsTheRows() {
        // An in-memory database holding the old table layout.
        SQLiteDatabase old = SQLiteDatabase.create(null);
        old.execSQL("CREATE TABLE reminders (chan_id TEXT, epg_start INTEGER, title TEXT)");
        old.execSQL("INSERT INTO reminders VALUES ('a', 1, 'x'), ('a', 1, 'y')"); // the new key refuses the copy
        // The upgraded table adds UNIQUE(chan_id, epg_start), so copying the two duplicate rows
        // fails.
        new DbTable("reminders", List.of(new Pair<>("chan_id", "TEXT"), new Pair<>("epg_start", "INTEGER"),
                new Pair<>("title", "TEXT")), "UNIQUE(chan_id, epg_start)").onUpgrade(old, 1, 2);
        // Both rows are still there: the failed upgrade rolled back.
        assertEquals(2, DatabaseUtils.longForQuery(old, "SELECT COUNT(*) FROM reminders", null));
        // No temporary table is left behind.
        assertEquals(0, DatabaseUtils.longForQuery(old, "SELECT COUNT(*) FROM sqlite_master WHERE name LIKE 'temp%'", null));
    }

    @Test
    public void recommendedWaitsForAnAnswerThatCameBeforeItWaited() throws InterruptedException {
        UpdateRecommendedDBService.MostWatchedShowsCallback answer = new UpdateRecommendedDBService.MostWatchedShowsCallback();
        // The answer arrives before anyone waits for it.
        answer.failure(null, null); // a quick failure
        Thread worker = new Thread(answer::await);
        // Daemon, so a worker stuck in await can't keep the JVM alive after the test.
        worker.setDaemon(true);
        worker.start();
        worker.join(2000);
        // await returned within 2 s although the failure came first.
        assertFalse(worker.isAlive());
    }

    @Test
    public void programmesAndPersonsMatchOnTheirFieldsEvenWithOneMissing() {
        EPG news = gson.fromJson("{title:News,start:100,stop:200}", EPG.class), untitled = gson.fromJson("{start:100,stop:200}", EPG.class);
        // Adding a chanId doesn't change equality with news.
        assertEquals(news, gson.fromJson("{title:News,start:100,stop:200,chanId:b}", EPG.class));
        // news differs from null, from an object of another type, and from a programme without a
        // title.
        assertFalse(news.equals(null) || news.equals("News") || untitled.equals(news));
        // Two programmes without a title but with equal times are equal.
        assertEquals(untitled, gson.fromJson("{start:100,stop:200}", EPG.class));
        Person nameless = gson.fromJson("{function:director}", Person.class);
        // A person without a name differs from a named one with the same function.
        assertFalse(nameless.equals(new Person("director", "Ann")));
        // contains finds the nameless person by an equal copy, so equals handles a missing name on
        // both sides.
        assertTrue(List.of(new Person("director", "Ann"), nameless).contains(gson.fromJson("{function:director}", Person.class)));
    }

    @Test
    public void theProviderGivesVisibleChannelsInServerOrderAndRefusesOtherCallersAndWrites() {
        DBManager dbm = DBManager.Companion.getInstance(app);
        // Channel a is visible and unlocked; h is hidden.
        db().execSQL("INSERT INTO channels (id, visibility, locked) VALUES ('a', 1, 0), ('h', 0, 0)");
        dbm.replaceRecommendedEpgs(List.of(epg("a", 50, 9, "replaced")));
        // The second replacement drops the first one's row; h's programme is stored but belongs to
        // a hidden channel.
        dbm.replaceRecommendedEpgs(List.of(epg("a", 200, 9, "later"), epg("h", 100, 9, "hidden"), epg("a", 100, 9, "earlier")));
        // Waits on a database load's callback before reading through the provider.
        await(cb -> dbm.getChannel("a", cb));

        callAs("com.brivofen.android.launcher.msatpro");
        // Only visible channel a's rows come back, "later" before "earlier", and "replaced" is
        // gone.
        assertEquals(List.of("later", "earlier"), column(query("recommended_epg"), "title"));
        // The provider has no epg path and answers IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> query("epg"));
        Uri config = Uri.withAppendedPath(EPG_PROVIDER, "config");
        // Inserts, updates and deletes are refused even for the allowed package.
        assertThrows(SQLiteAccessPermException.class, () -> app.getContentResolver().insert(config, new ContentValues()));
        assertThrows(SQLiteAccessPermException.class, () -> app.getContentResolver().update(config, new ContentValues(), null, null));
        assertThrows(SQLiteAccessPermException.class, () -> app.getContentResolver().delete(config, null, null));
        ShadowBinder.setCallingUid(0); // root: no package to check
        // Reads are refused too for uid 0.
        assertThrows(SQLiteAccessPermException.class, () -> query("config"));
    }

    @Test
    public void savedSettingsOrderTheChannelsAndNewOnesGoInAfterTheClosestSmallerPosition() {
        ChannelController controller = ChannelController.INSTANCE;
        Map<String, ChannelSettings> saved = new HashMap<>(Map.of("b", settings(1), "d", settings(2), "a", settings(7)));
        // Saved settings cover b, d and a; c has none and is placed by its server position.
        controller.updateChannelSettings(channels("a:0", "b:1", "c:2", "d:3"), saved, null);
        assertEquals("b:1 c:2 d:3 a:4", numbered()); // saved numbers made compact; new "c" after "b" (position 1 < 2)

        controller.updateChannelSettings(channels("d:3", "b:1", "a:0", "c:2"), new HashMap<>(Map.of("x", settings(1))), null);
        assertEquals("a:1 b:2 c:3 d:4", numbered()); // settings that match no channel: every channel is new

        // Device settings hide b and give it German audio at position 1; a is at position 2; c has
        // no entry.
        List<DeviceSettingsChannelItem> device = gson.fromJson("[{channelInfo:{id:b,audio:deu},channelSettings:"
                + "{visible:false,locked:false,timeshift:true,position:1}},{channelInfo:{id:a},channelSettings:{position:2}}]",
                new TypeToken<List<DeviceSettingsChannelItem>>() { }.getType());
        // With no saved map, the device list supplies the settings.
        controller.updateChannelSettings(channels("a:0", "b:1", "c:2"), null, device);
        // b keeps 1, new c (server position 2) goes in after b, and a follows.
        assertEquals("b:1 c:2 a:3", numbered());
        // Audio and visibility come from the device entry.
        assertEquals("deu", controller.getChannelById("b").getAudio());
        assertEquals(false, controller.getChannelById("b").isVisible());
    }

    @Test
    public void recommendedRunAtMostEverySixHoursAndTheEpgCheckAtMostHourlyOnceItRanOut() {
        SharedPreferences recommended = SharedPreferencesHelper.getUpdateRecommendedDBServiceSharedPreferences(app);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // A stamp a minute short of six hours old: not yet due, so no job is booked.
        recommended.edit().putLong(RECOMMENDED_STAMP, System.currentTimeMillis() - 6 * HOUR_MS + 60_000).commit();
        UpdateDbManager.INSTANCE.updateRecommended(app);
        assertNull(jobs.getPendingJob(0));
        // Exactly six hours old: the job is booked.
        recommended.edit().putLong(RECOMMENDED_STAMP, System.currentTimeMillis() - 6 * HOUR_MS).commit();
        UpdateDbManager.INSTANCE.updateRecommended(app);
        assertNotNull(jobs.getPendingJob(0));

        long now = now();
        DBManager dbm = DBManager.Companion.getInstance(app);
        // The watched list holds only channel a.
        ArrayList<ChannelItem> watched = new ArrayList<>(List.of(new ChannelItem(channels("a:0").get(0), 1)));
        dbm.updateEPGs(List.of(epg("a", now - 5 * 3600, now + 9, "ran out 1 h ago")), null);
        assertNull(checkStarts(watched, now - 3500)); // checked within the hour
        // A check made exactly an hour ago is due and starts the EPG service.
        assertEquals(UpdateEPGDbService.class.getName(), checkStarts(watched, now - 3600));
        // The check records its own time as lastUpdate.
        assertTrue(UpdateDbManager.INSTANCE.getLastUpdate() >= now);
        dbm.updateEPGs(List.of(epg("a", now - 3 * 3600, now + 9, "may still run")), null);
        // With a's last start only 3 h back the EPG isn't taken as run out, so nothing starts
        // although the hour has passed.
        assertNull(checkStarts(watched, now - 3600));
    }

    // ---- helpers

    private static final Uri EPG_PROVIDER = Uri.parse("content://com.brivofen.android.ottplayer.msatpro.EpgProvider");

    /** Live threads of scheduled pools: an idle one waits in its pool's delayed work queue. */
    private static long schedulerThreads() {
        // Counts each live thread with a DelayedWorkQueue frame anywhere in its stack.
        return Thread.getAllStackTraces().values().stream().filter(frames -> Arrays.stream(frames)
                .anyMatch(f -> f.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue"))).count();
    }

    /** The EPG check while watching, the last one made at lastUpdate; the service it started, if any. */
    private String checkStarts(ArrayList<ChannelItem> watched, long lastUpdate) {
        UpdateDbManager.INSTANCE.setLastUpdate(lastUpdate);
        UpdateDbManager.INSTANCE.checkForEpgUpdate(app, watched);
        await(cb -> DBManager.Companion.getInstance(app).getChannel("a", cb)); // the check's lookup has answered
        // Robolectric's record of the next started service, null when none was started.
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    /** Runs a database load and waits for its callback on the main thread. */
    @SuppressWarnings("unchecked")
    private static <T> T await(Consumer<Function1<T, Unit>> load) {
        // The value is wrapped in an array so a null result can be told apart from no answer yet.
        AtomicReference<Object[]> result = new AtomicReference<>();
        load.accept(value -> {
            result.set(new Object[]{value});
            return Unit.INSTANCE;
        });
        // Up to 500 rounds of idling the main looper and parking 10 ms: about 5 s.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        // If the callback never ran, the null array makes this line throw and the test fails.
        return (T) result.get()[0];
    }

    private EpgDbModel epg(String channel, long start, long valid, String title) {
        // Builds a 30-minute programme (stop = start + 1800) from JSON and maps it to the database
        // model.
        return DbModelMapperKt.mapEpgModel(gson.fromJson(String.format("{chanId:%s,start:%d,stop:%d,valid:%d,title:'%s'}",
                channel, start, start + 1800, valid, title), EPG.class));
    }

    private ArrayList<Channel> channels(String... idColonPosition) {
        ArrayList<Channel> list = new ArrayList<>();
        for (String c : idColonPosition) {
            // Splits "id:position", e.g. "c:2" gives a channel with id c at position 2.
            list.add(gson.fromJson(String.format("{id:%s,position:%s}", c.split(":")[0], c.split(":")[1]), Channel.class));
        }
        return list;
    }

    private static ChannelSettings settings(int number) {
        // Only the number differs between the settings tests make; the three flags are the same
        // for each.
        return new ChannelSettings(true, false, true, number);
    }

    private static String numbered() {
        // Lists the controller's channels as id:number pairs joined by spaces, e.g. "b:1 c:2".
        return ChannelController.INSTANCE.getChannelsList().stream().map(c -> c.getId() + ":" + c.getChannelNumber())
                .collect(Collectors.joining(" "));
    }

    private void callAs(String packageName) {
        // The remainder keeps the hash in 0..9999, so each package gets a uid from 20000 to 29999,
        // and the same package always gets the same one.
        int uid = 20000 + Math.abs(packageName.hashCode() % 10000);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
        // The provider then sees this uid, and so this package, as its caller.
        ShadowBinder.setCallingUid(uid);
    }

    private Cursor query(String path) {
        return app.getContentResolver().query(Uri.withAppendedPath(EPG_PROVIDER, path), null, null, null, null);
    }

    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        // try-with-resources closes the cursor once every row is read.
        try (Cursor c = cursor) {
            while (c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        return values;
    }

    private int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Sends the logged-in user's access token as a bearer token.
        connection.setRequestProperty("Authorization", "Bearer " + AuthenticationManager.getInstance().getLoginData().getAccessToken());
        return connection.getResponseCode();
    }

    private SQLiteDatabase db() {
        // The shared helper's database, the same one the app and the provider use.
        return DBHelper.Companion.getInstance(app).getWritableDatabase();
    }

    private String one(String sql, Object... args) {
        String[] strings = new String[args.length];
        // Arguments are passed as strings; stringForQuery then returns the first column of the
        // first row.
        for (int i = 0; i < args.length; i++) strings[i] = String.valueOf(args[i]);
        return DatabaseUtils.stringForQuery(db(), sql, strings);
    }

    private long count(String sql, Object... args) {
        // Parses a COUNT result from one().
        return Long.parseLong(one(sql, args));
    }

    private static SharedPreferences prefs() {
        return SharedPreferencesHelper.getAppPrefs();
    }

    private static long now() {
        // Epoch seconds, the unit of programme start, stop and valid times.
        return System.currentTimeMillis() / 1000;
    }
}
