/*
 * Drives PlayerService through the notification's buttons, its binder, track ends and stray
 * broadcasts, and checks the broadcasts, the notification and the shared static MediaPlayer. start
 * registers the three sample tracks' media so the player can prepare them, then starts the service
 * as an activity would. play moves the main looper's clock, which is how playback time passes.
 * click re-inflates the latest notification before each press so the press hits current views.
 */
package com.evvotia.mymusic.music.russiansong.timati;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.evvotia.mymusic.music.russiansong.timati.PlayerServiceExample.notificationView;
import static com.evvotia.mymusic.music.russiansong.timati.PlayerServiceExample.trapExit;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    static final ItemListTrack MY_LOVE = new ItemListTrack("1", "My Love", "http://music.example/my love.mp3", "I need you");
    static final ItemListTrack TROPEZ = new ItemListTrack("2", "St. Tropez", "http://music.example/st tropez.mp3", "Welcome");
    /**
     * Has a local path and not a URL, which the offline test uses.
     */
    static final ItemListTrack MOSCOW = new ItemListTrack("3", "Moscow", "/sdcard/Music/moscow night.mp3", "Moscow never sleeps");

    final Application app = RuntimeEnvironment.getApplication();

    /** PlayerService started on these tracks; the device holds each for its id times 100 s. */
    static ServiceController<PlayerService> start(String activity, int selected, ItemListTrack... tracks) {
        // Registers both the raw location and its %20 form, since the tests expect URLs to be
        // played with spaces encoded.
        for (ItemListTrack track : tracks) {
            for (String source : new String[]{track.getTrackUrl(), track.getTrackUrl().replaceAll(" ", "%20")}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                        new ShadowMediaPlayer.MediaInfo(Integer.parseInt(track.getTrackId()) * 100000, 0));
            }
        }
        return PlayerServiceExample.start(new ArrayList<>(Arrays.asList(tracks)), selected, activity);
    }

    /**
     * Scans every broadcast the app has sent and keeps the last whose action matches; null when
     * none does.
     */
    Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void click(PlayerService service, int button) {
        notificationView(service).findViewById(button).performClick();
        // Idling delivers the PendingIntent's broadcast before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertPlays(String source) {
        assertEquals(DataSource.toDataSource(source), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void startPlaysSelectedTrackAndTellsTheApp() {
        PlayerService service = start("online", 1, MY_LOVE, TROPEZ).get();

        // Index 1 picks TROPEZ, whose id 2 gives the 200000 ms checked below.
        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertPlays("http://music.example/st%20tropez.mp3");
        assertEquals("St. Tropez", ((TextView) notificationView(service).findViewById(R.id.player_song_name)).getText().toString());
        assertEquals(200000, service.maxDurations());
    }

    @Test
    public void offlineStartKeepsThePath() {
        // With "offline" the path is expected to reach the player unchanged, spaces and all.
        start("offline", 0, MOSCOW, MY_LOVE);

        assertPlays("/sdcard/Music/moscow night.mp3");
    }

    @Test
    public void notificationButtonsPauseResumeStepWrapAndClose() {
        final PlayerService service = start("online", 0, MY_LOVE, TROPEZ, MOSCOW).get();
        play(5000);

        click(service, R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, notificationView(service).findViewById(R.id.player_play).getVisibility());
        // Paused time does not count: 5000 ms played, then 3000 ms paused, so the position is
        // still 5000 after resuming.
        play(3000);
        click(service, R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(5000, service.currentPositions());
        assertEquals(View.VISIBLE, notificationView(service).findViewById(R.id.player_pause).getVisibility());

        click(service, R.id.player_next);
        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        assertPlays("http://music.example/st%20tropez.mp3");
        click(service, R.id.player_previous);
        assertPlays("http://music.example/my%20love.mp3");
        // Previous from index 0 wraps to the last of three tracks, index 2.
        click(service, R.id.player_previous);
        assertEquals(2, PlayerService.currentSelected);
        // Next from index 2 wraps back to index 0, MY_LOVE.
        click(service, R.id.player_next);
        assertPlays("http://music.example/my%20love.mp3");

        trapExit();
        try {
            // Close is expected to call System.exit(0), which trapExit turns into this exception.
            assertEquals("exitVM.0", assertThrows(SecurityException.class,
                    () -> click(service, R.id.player_close)).getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void shuffleTellsTheTrackItPlays() {
        PlayerService service = start("main", 0, MY_LOVE, TROPEZ, MOSCOW).get();

        // Under "main" the index next picks is not fixed here, so each of ten steps only checks
        // that SELECT and TRACKID name the same track.
        for (int i = 0; i < 10; i++) {
            click(service, R.id.player_next);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            ItemListTrack told = PlayerService.songArray.get(change.getIntExtra("SELECT", -1));
            assertEquals(told.getTrackId(), change.getStringExtra("TRACKID"));
        }
    }

    @Test
    public void secondStartReleasesTheFirstPlayerAndStepsOnce() {
        ServiceController<PlayerService> controller = start("online", 0, MY_LOVE, TROPEZ, MOSCOW);
        ShadowMediaPlayer first = shadowOf(PlayerService.mediaPlayer);

        // A second start on the same service; one next click must land on index 1, not index 2,
        // and the first MediaPlayer must be released.
        click(controller.startCommand(0, 2).get(), R.id.player_next);
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(1, PlayerService.currentSelected);
    }

    @Test
    public void broadcastWithoutTokenChangesNothing() {
        start("online", 0, MY_LOVE, TROPEZ);

        // Bare Intents carrying only an action and the package must leave the index at 0 and
        // playback unchanged.
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_NEXT).setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_PAUSE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, PlayerService.currentSelected);
        assertPlays("http://music.example/my%20love.mp3");
    }

    @Test
    public void trackEndPlaysTheNextThenTheFirstAfterTheLast() {
        start("online", 0, MY_LOVE, TROPEZ);

        // 100000 ms is exactly MY_LOVE's length, so the completion broadcast names index 1 and
        // TROPEZ's id.
        play(100000);
        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(1, completed.getIntExtra("SELECT", -1));
        assertEquals("2", completed.getStringExtra("TRACKID"));
        assertPlays("http://music.example/st%20tropez.mp3");
        // TROPEZ lasts 200000 ms, and its end wraps to index 0.
        play(200000);
        assertEquals(0, lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED).getIntExtra("SELECT", -1));
        assertPlays("http://music.example/my%20love.mp3");
    }

    @Test
    public void boundCallsPauseSeekAndChangeTrack() {
        PlayerService started = start("online", 0, MY_LOVE, TROPEZ).get();
        PlayerService service = ((PlayerService.PlayerBinder) started.onBind(new Intent(app, PlayerService.class))).getService();
        play(5000);

        // mPausePlay is expected to return false when it pauses and true when it resumes.
        assertFalse(service.mPausePlay(service.currentPositions()));
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertTrue(service.mPausePlay(service.currentPositions()));
        // Seeking while playing must land at 42000 ms and keep playing.
        service.seekPosition(42000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(42000, service.currentPositions());

        // changeTrack's broadcast must carry the new track's index, id and lyrics.
        service.changeTrack(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(1, change.getIntExtra("SELECT", -1));
        assertEquals("2", change.getStringExtra("TRACKID"));
        assertEquals("Welcome", change.getStringExtra("LYRICS"));
        assertPlays("http://music.example/st%20tropez.mp3");
    }

    @Test
    public void destroyReleasesThePlayerAndTheReceiver() {
        ServiceController<PlayerService> controller = start("online", 0, MY_LOVE);
        ShadowMediaPlayer player = shadowOf(PlayerService.mediaPlayer);

        // Destroying must end the player, clear the static field and unregister the notification
        // receiver.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertNull(PlayerService.mediaPlayer);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PlayerService.NOTIFY_NEXT)).isEmpty());
    }
}
