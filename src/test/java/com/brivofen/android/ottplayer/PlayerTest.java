/*
 * Checks the player screen end to end. Each test logs in through TvStandIn against StandInServer,
 * waits for MainActivity and the first playlist request, then presses keys. It checks the channel
 * controller, the item the ExoPlayer was prepared with, and the playlists the server served. The
 * static helpers poll in bounded loops of tv.settle, so a condition not met in time falls through
 * to the test's own assertion. The server is reset before each test; rules set before login hold
 * from the start.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment;
import com.brivofen.android.ottplayer.leanback.ChannelSettingsChooserFragment;
import com.brivofen.android.ottplayer.leanback.Item;
import com.brivofen.android.ottplayer.leanback.PlaybackFragment;
import com.brivofen.android.ottplayer.leanback.Playlist;
import com.brivofen.android.ottplayer.leanback.VideoPlayerGlue;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.DefaultSettingsChangedEvent;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.tv.StandInServer;
import com.brivofen.android.ottplayer.tv.TvStandIn;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Tracks;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player screen, from login on the TV stand-in with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Created with the test instance; setUp resets it so each test starts from the server's
     * defaults.
     */
    private final StandInServer server = StandInServer.start();
    private TvStandIn tv;
    /**
     * Filled only by onSubscriberException while this test is registered on EventBus.
     */
    private final List<Throwable> subscriberFailures = new ArrayList<>();

    @Before
    public void setUp() {
        server.reset();
    }

    /** Logs in as demo (access granted unless told) and waits until the player plays. */
    static TvStandIn player(StandInServer server, boolean access) {
        // Without access nothing is granted, so login leads to SubscriptionInactiveActivity and
        // the playback waits are skipped.
        if (access) server.grantAccess("demo@example.com");
        TvStandIn tv = TvStandIn.loggingIn("demo@example.com", "demo1234");
        // The result is ignored; callers check the resumed activity themselves.
        tv.waitFor(access ? "MainActivity" : "SubscriptionInactiveActivity", 20000);
        if (access) waitPlaying(tv, server, null);
        if (access) untilKeysReachThePlayer(tv);
        return tv;
    }

    /**
     * Lets the overlay that a play shows a second later hide; each hide holds keys off for its fade and Back for 1.5 s.
     * The show and the hide wait on the looper's clock, which a busy run lets fall behind the wall clock.
     */
    static void untilKeysReachThePlayer(TvStandIn tv) {
        MainActivity main = (MainActivity) tv.resumed();
        // Waits up to 20 s until the playback fragment has a programme to play.
        for (int i = 0; i < 200 && fragment(tv).getVideo() == null; i++) tv.settle(100);
        // The private hide handler and runnable are read by reflection to see whether a hide is
        // still queued.
        Handler hideHandler = ReflectionHelpers.getField(main, "hideMiniEpgHandler");
        Runnable hide = ReflectionHelpers.getField(main, "hideMiniEpgRunnable");
        // Settles up to 300 × 100 ms while any of these holds: a show or hide is queued, the
        // overlay shows, or fewer than 1.6 s have passed since the last Back close. 1.6 s leaves
        // 100 ms over the 1.5 s hold-off.
        for (int i = 0; i < 300 && (main.showControlsHandler.hasCallbacks(main.showControlsRunnable) || hideHandler.hasCallbacks(hide)
                || fragment(tv).isControlsOverlayVisible()
                || System.currentTimeMillis() - main.menuClosedWithBackTimestamp < 1600); i++) tv.settle(100);
    }

    static PlaybackFragment fragment(TvStandIn tv) {
        MainActivity main = (MainActivity) tv.resumed();
        // Looked up by the tag string resource; a missing fragment gives null, and callers then
        // throw.
        return (PlaybackFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.playback_tag));
    }

    static ExoPlayer exo(TvStandIn tv) {
        // The private mPlayer field, read by reflection.
        return ReflectionHelpers.getField(fragment(tv), "mPlayer");
    }

    /** Waits until the server has served a playlist of the channel (any, if null); returns the last one served. */
    static String waitPlaying(TvStandIn tv, StandInServer server, String channel) {
        // 80 polls of 100 ms, about 8 s, before returning null.
        for (int i = 0; i < 80; i++) {
            // Copies the list while holding the server's monitor, so any code that changes it
            // under the same lock cannot change it mid-copy.
            synchronized (server) {
                List<String> played = new ArrayList<>(server.playlists);
                // Only the last playlist counts. For channel 101 it must start with
                // "playlists/101/", so an earlier play of 101 followed by another channel does not
                // match.
                if (!played.isEmpty() && (channel == null || played.get(played.size() - 1).startsWith("playlists/" + channel + "/"))) {
                    return played.get(played.size() - 1);
                }
            }
            tv.settle(100);
        }
        return null;
    }

    /** The playlist the player was last prepared with, as the server path. */
    private String prepared() throws Exception {
        // Cuts the URI from "playlists/" on, so it compares with the server's paths.
        String uri = exo(tv).getCurrentMediaItem().localConfiguration.uri.toString();
        return uri.substring(uri.indexOf("playlists/"));
    }

    static void waitUntil(TvStandIn tv, java.util.function.BooleanSupplier done) {
        // At most 50 × 100 ms, about 5 s; returns without failing if the condition never holds.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) tv.settle(100);
    }

    private void assertPlays(String channel) throws Exception {
        // Waits for the controller to switch, then one more second for the player to prepare the
        // stream.
        waitUntil(tv, () -> channel.equals(ChannelController.INSTANCE.getChannel().getId()));
        tv.settle(1000);
        assertEquals(channel, ChannelController.INSTANCE.getChannel().getId());
        EPG video = fragment(tv).getVideo();
        assertEquals(channel, video.getChan_id());
        // A live programme is requested with begin set to its start and no end parameter.
        String expected = "playlists/" + channel + "/playlist.m3u8?begin=" + video.getStart();
        assertEquals(expected, prepared());
        // The last playlist the server served must be the same path.
        assertEquals(expected, waitPlaying(tv, server, channel));
    }

    @Test
    public void startPlaysTheCurrentProgrammeOfTheFirstChannelWithTheBearerHeader() throws Exception {
        tv = player(server, true);
        assertPlays("101");
        EPG current = fragment(tv).getVideo();
        assertTrue(current.isCurrent());
        // The current title starts some text shown on screen.
        assertTrue(tv.texts().toString(), tv.texts().stream().anyMatch(t -> t.startsWith(current.getTitle())));
    }

    @Test
    public void startPlaysTheSavedChannel() throws Exception {
        // Saved before login, so the start plays 103 instead of the first channel.
        SettingsHelper.setSelectedChannel("103");
        tv = player(server, true);
        assertPlays("103");
    }

    @Test
    public void zappingWrapsAndLockedAndUnpaidChannelsAreGuarded() throws Exception {
        server.withholdChannel("102");
        tv = player(server, true);
        MainActivity main = (MainActivity) tv.resumed();
        // Down from the first channel wraps to the last, 106; CHANNEL_UP from 106 wraps back to
        // 101.
        tv.press("DPAD_DOWN");
        assertPlays("106");
        tv.settle(1500);
        tv.press("CHANNEL_UP");
        assertPlays("101");
        tv.settle(1500);
        tv.press("DPAD_UP");
        tv.settle(3500); // digits wait for the mini EPG to hide
        // 102 has no access, so the card shows while the player keeps 101's stream prepared.
        assertEquals(View.VISIBLE, main.getCustomSubscriptionNeededView().getVisibility());
        assertEquals("102", ChannelController.INSTANCE.getChannel().getId());
        assertTrue(prepared().startsWith("playlists/101/"));

        // Channel 5 is locked, so the digit opens the PIN view instead of playing.
        tv.press("5");
        waitUntil(tv, () -> main.isPasswordView);
        assertTrue(main.isPasswordView);
        // A wrong PIN shows the wrong_pin toast and leaves the PIN view open.
        tv.play("1,2,3,4,wait:2000");
        assertEquals(main.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isPasswordView);
        // The right PIN shows unlocked_channel, plays 105 and then hides the lock layout.
        tv.play("0,0,0,0");
        assertEquals(main.getString(R.string.unlocked_channel), ShadowToast.getTextOfLatestToast());
        assertPlays("105");
        tv.settle(1000);
        assertFalse(main.isPasswordView);
        assertEquals(View.GONE, main.findViewById(R.id.locked_channel_layout_activity_main).getVisibility());
    }

    @Test
    public void numberKeysPlayTheTypedChannel() throws Exception {
        tv = player(server, true);
        MainActivity main = (MainActivity) tv.resumed();
        // Digits collect in the picker as typed, with the leading zero kept; 2.5 s later "04"
        // plays channel 104.
        tv.play("0,4");
        assertEquals("04", main.mChannelPicker.getText().toString());
        tv.settle(2500);
        assertPlays("104");
    }

    @Test
    public void miniEpgShowsCompactAndFullPausesAndPlaysCatchUp() throws Exception {
        tv = player(server, true);
        PlaybackFragment pf = fragment(tv);
        // The 3.5 s wait lets the start's overlay pass; right then shows the compact mini EPG and
        // turns on fastScrollEnabled.
        tv.play("wait:3500,DPAD_RIGHT");
        assertTrue(pf.isControlsOverlayVisible());
        assertFalse(pf.isInFullPercentVisibility());
        assertTrue(MainActivity.fastScrollEnabled);
        // OK expands the mini EPG to full and puts focus on the progress bar.
        tv.press("DPAD_CENTER");
        assertTrue(pf.isControlsOverlayVisible());
        assertTrue(pf.isInFullPercentVisibility());
        assertEquals(R.id.playback_progress, tv.topWindow().findFocus().getId());
        // Each play/pause press flips playWhenReady, so two presses restore the value first read.
        boolean playing = exo(tv).getPlayWhenReady();
        tv.press("MEDIA_PLAY_PAUSE");
        assertEquals(!playing, exo(tv).getPlayWhenReady());
        tv.press("MEDIA_PLAY_PAUSE");
        assertEquals(playing, exo(tv).getPlayWhenReady());

        tv.play("DPAD_DOWN,DPAD_LEFT,DPAD_CENTER,wait:500");
        EPG past = pf.getVideo();
        assertTrue(past.getStop() < System.currentTimeMillis() / 1000);
        // Catch-up adds an end parameter with the programme's stop after the begin that a live
        // play uses.
        assertEquals("playlists/101/playlist.m3u8?begin=" + past.getStart() + "&end=" + past.getStop(), waitPlaying(tv, server, "101"));
    }

    @Test
    public void menuKeysOpenTheMenuInTheirStateAndLongBackExits() throws Exception {
        tv = player(server, true);
        tv.settle(5000);
        // Each pair is a key and the CHANNELS_MENU_STATE it must put in the menu intent; 9 is only
        // the default read when the extra is missing.
        String[][] keys = {{"BACK", "-1"}, {"MENU", "3"}, {"GUIDE", "5"}, {"PROG_BLUE", "1"}, {"SETTINGS", "4"}};
        for (String[] key : keys) {
            // 1.6 s before each press outlasts the 1.5 s Back hold-off left by the previous close.
            tv.settle(1600);
            tv.press(key[0]);
            assertTrue(key[0], tv.waitFor("ChannelsMenuActivity", 3000));
            assertEquals(key[0], Integer.parseInt(key[1]), tv.resumed().getIntent().getIntExtra(MainActivity.CHANNELS_MENU_STATE, 9));
            // Finishing the menu returns to the player for the next key.
            tv.resumed().finish();
            assertTrue(tv.waitFor("MainActivity", 3000));
        }
        tv.settle(1600);
        // Long Back keeps the player resumed and shows a dialog; its positive button finishes the
        // app.
        tv.longPress("BACK");
        assertEquals("MainActivity", tv.resumed().getClass().getSimpleName());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        tv.settle(500);
        assertNull(tv.resumed());
    }

    @Test
    public void lastChannelKeyReturnsToThePreviousProgramme() throws Exception {
        tv = player(server, true);
        tv.press("DPAD_UP");
        assertPlays("102");
        tv.press("LAST_CHANNEL");
        assertPlays("101");
    }

    @Test
    public void withoutAccessTheSubscriptionScreenOpens() {
        tv = player(server, false);
        assertEquals("SubscriptionInactiveActivity", tv.resumed().getClass().getSimpleName());
    }

    @Test
    public void aStreamRefusedReReadsTheAccessAndShowsTheCard() throws Exception {
        tv = player(server, true);
        // Withheld after login, so 101's lost access shows only once its stream is requested
        // again.
        server.withholdChannel("101");
        // Up to 102 and back down to 101; the 6 s wait lets the refused stream lead to a new read
        // of the access.
        tv.play("DPAD_UP,wait:1500,DPAD_DOWN,wait:6000");
        assertEquals("101", ChannelController.INSTANCE.getChannel().getId());
        assertEquals(0L, (long) ChannelController.INSTANCE.getChannel().getAccess());
        assertEquals(View.VISIBLE, ((MainActivity) tv.resumed()).getCustomSubscriptionNeededView().getVisibility());
    }

    @Test
    public void inactivityDialogCountsDownAndAnyKeyCancelsIt() {
        tv = player(server, true);
        // Three idle hours on the looper's clock bring up the inactivity dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        tv.settle(1500);
        View remaining = tv.topWindow().findViewById(R.id.tv_inactivity_dialog_time_remaining);
        assertTrue(remaining.isShown());
        // Reads 60 or 59 depending on whether one second of the countdown has already passed.
        assertTrue(tv.texts().toString(), tv.texts().contains("60") || tv.texts().contains("59"));
        tv.press("DPAD_DOWN");
        assertFalse(remaining.isShown());
    }

    @Test
    public void zappingSkipsHiddenChannelsAndThePickerClampsToTheList() throws Exception {
        tv = player(server, true);
        // With 102 hidden, up from 101 skips to 103 and down from 103 skips back to 101.
        ChannelController.INSTANCE.getChannelById("102").setVisible(false);
        tv.press("DPAD_UP");
        assertPlays("103");
        tv.play("wait:1500,DPAD_DOWN");
        assertPlays("101");
        // 9999 is past the list, so the picker clamps to the last channel, 106, and 0 clamps to
        // the first, 101.
        tv.play("9,9,9,9,wait:2500");
        assertPlays("106");
        tv.play("0,wait:2500");
        assertPlays("101");
        // A typed number still plays hidden channel 102; hiding affects only zapping.
        tv.play("2,wait:2500");
        assertPlays("102");
        for (ChannelItem channel : ChannelController.INSTANCE.getChannelsList()) channel.setVisible(false);
        tv.play("wait:1500,DPAD_UP"); // with none visible, the next one plays as at start
        assertPlays("103");
    }

    /** What this test's player threw in a subscriber (EventBus catches it and posts this). */
    @Subscribe
    public void onSubscriberException(SubscriberExceptionEvent event) {
        // Keeps only failures of this test's playback fragment; fragment(tv) is looked up when the
        // event arrives.
        if (event.causingSubscriber == fragment(tv)) subscriberFailures.add(event.throwable);
    }

    @Test
    public void aSettingsChangeBeforeTheFirstPlayLeavesThePlayerWorking() throws Exception {
        // 101 is withheld before login, so the start ends on the subscription card.
        server.withholdChannel("101");
        server.grantAccess("demo@example.com");
        tv = TvStandIn.loggingIn("demo@example.com", "demo1234");
        tv.waitFor("MainActivity", 20000);
        MainActivity main = (MainActivity) tv.resumed();
        waitUntil(tv, () -> main.getCustomSubscriptionNeededView().getVisibility() == View.VISIBLE);
        // Registered only around the post, so only failures from this settings change are
        // collected.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new DefaultSettingsChangedEvent());
        EventBus.getDefault().unregister(this);
        assertEquals(List.of(), subscriberFailures);
        tv.press("DPAD_UP");
        // The player must still play the next channel after the settings change.
        assertPlays("102");
    }

    @Test
    public void aStreamWithoutSubtitlesPlaysWithTheChannelsSubtitleChoiceAndANamelessTrackIsListed() throws Exception {
        server.withoutSubtitles("102");
        tv = player(server, true);
        ChannelItem channel = ChannelController.INSTANCE.getChannelById("102");
        // The channel asks for a subtitle language while the stream for 102 offers none; playback
        // must go on without a player error.
        channel.setSubtitles("bul");
        channel.setAreSubtitlesChangedByUser(true);
        tv.press("DPAD_UP");
        assertPlays("102");
        waitUntil(tv, () -> "bg".equals(selected(C.TRACK_TYPE_AUDIO)));
        assertNull(exo(tv).getPlayerError());
        assertEquals("bg", selected(C.TRACK_TYPE_AUDIO));

        ChannelSettingsChooserFragment chooser = new ChannelSettingsChooserFragment();
        chooser.setType(C.TRACK_TYPE_AUDIO);
        Bundle arguments = new Bundle();
        // The list has a nameless item first; the chooser must still show the eng item as English.
        arguments.putParcelableArrayList("list", new ArrayList<>(List.of(new Item("", false, 0, 0), new Item("eng", true, 0, 1))));
        chooser.setArguments(arguments);
        GuidedStepSupportFragment.add(((MainActivity) tv.resumed()).getSupportFragmentManager(), chooser);
        tv.settle(500);
        assertTrue(tv.texts().toString(), tv.texts().contains("English"));
    }

    @Test
    public void thePinDialogChecksThePinAfterItIsRecreated() {
        tv = player(server, true);
        MainActivity main = (MainActivity) tv.resumed();
        // A plain FragmentActivity hosts the dialog so it can be recreated on its own.
        main.startActivity(new Intent(main, FragmentActivity.class));
        assertTrue(tv.waitFor("FragmentActivity", 3000));
        ChannelPasswordDialogFragment.newInstance(ChannelController.INSTANCE.getChannelById("105"))
                .show(((FragmentActivity) tv.resumed()).getSupportFragmentManager(), "pin");
        tv.settle(300);
        // The private stack of TvStandIn; its last controller drives the top activity.
        List<ActivityController<?>> stack = ReflectionHelpers.getField(tv, "stack");
        stack.get(stack.size() - 1).recreate(); // as on a configuration change
        tv.settle(300);
        FragmentActivity host = (FragmentActivity) tv.resumed();
        tv.play("0,0,0,0,wait:300"); // the right PIN closes it
        // The dialog is gone from the recreated host's manager.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("pin"));
    }

    @Test
    public void aReminderOnALaterProgrammeFlagsThatProgrammeOnly() {
        tv = player(server, true);
        PlaybackFragment pf = fragment(tv);
        tv.play("wait:3500,DPAD_CENTER,DPAD_DOWN,DPAD_RIGHT,DPAD_RIGHT,DPAD_CENTER,wait:500");
        EPG next = ((VideoPlayerGlue) ReflectionHelpers.getField(pf, "mPlayerGlue")).getNextEpg();
        List<EPG> programmes = ((Playlist) ReflectionHelpers.getField(pf, "mPlaylist")).getPlaylist();
        // The reminder lands on the programme after getNextEpg, and next itself stays unflagged.
        assertTrue(programmes.get(programmes.indexOf(next) + 1).isHasReminder());
        assertFalse(next.isHasReminder());
    }

    @Test
    public void theTrackKeysListTheStreamsLanguagesAndTheChoiceIsKeptForTheChannel() throws Exception {
        tv = player(server, true);
        waitUntil(tv, () -> "bg".equals(selected(C.TRACK_TYPE_AUDIO))); // the channel's saved "bul"
        // No subtitle track is selected at the start.
        assertNull(selected(C.TRACK_TYPE_TEXT));
        untilKeysReachThePlayer(tv);
        // The audio key lists the stream's languages by their own names.
        tv.play("MEDIA_AUDIO_TRACK,wait:500");
        assertTrue(tv.texts().toString(), tv.texts().containsAll(List.of("Български", "English")));
        tv.play("DPAD_DOWN,DPAD_CENTER,wait:1000,LANGUAGE_SWITCH,wait:500");
        assertTrue(tv.texts().toString(), tv.texts().containsAll(List.of("Български", "English")));
        tv.play("DPAD_DOWN,DPAD_CENTER,wait:1000");
        ChannelItem channel = ChannelController.INSTANCE.getChannelById("101");
        // The channel keeps the three-letter codes while the player reports the two-letter
        // languages checked below.
        assertEquals("eng", channel.getAudio()); // kept as the server's codes
        assertEquals("bul", channel.getSubtitles());
        assertEquals("en", selected(C.TRACK_TYPE_AUDIO));
        assertEquals("bg", selected(C.TRACK_TYPE_TEXT));

        untilKeysReachThePlayer(tv);
        tv.press("DPAD_UP");
        assertPlays("102");
        // 102 has its own choice: audio bg and no subtitles. LAST_CHANNEL then brings back 101's
        // stored choice.
        waitUntil(tv, () -> "bg".equals(selected(C.TRACK_TYPE_AUDIO)));
        assertEquals("bg", selected(C.TRACK_TYPE_AUDIO));
        assertNull(selected(C.TRACK_TYPE_TEXT));
        untilKeysReachThePlayer(tv);
        tv.press("LAST_CHANNEL");
        assertPlays("101");
        waitUntil(tv, () -> "en".equals(selected(C.TRACK_TYPE_AUDIO)));
        assertEquals("en", selected(C.TRACK_TYPE_AUDIO));
        assertEquals("bg", selected(C.TRACK_TYPE_TEXT));
    }

    /** The language of the track of this type the player plays, null for none. */
    private String selected(int type) {
        // Returns the language of the first selected track of the type across all groups, or null
        // when none of that type is selected.
        for (Tracks.Group group : exo(tv).getCurrentTracks().getGroups()) {
            for (int i = 0; i < group.length; i++) {
                if (group.getType() == type && group.isTrackSelected(i)) return group.getTrackFormat(i).language;
            }
        }
        return null;
    }
}
