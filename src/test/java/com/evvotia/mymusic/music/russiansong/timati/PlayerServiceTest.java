package com.evvotia.mymusic.music.russiansong.timati;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    static final ItemListTrack MY_LOVE = new ItemListTrack("1", "My Love", "http://music.example/my love.mp3", "I need you");
    static final ItemListTrack TROPEZ = new ItemListTrack("2", "St. Tropez", "http://music.example/st tropez.mp3", "Welcome");
    static final ItemListTrack MOSCOW = new ItemListTrack("3", "Moscow", "/sdcard/Music/moscow night.mp3", "Moscow never sleeps");

    final Application app = RuntimeEnvironment.getApplication();

    /** Starts PlayerService as an activity of the app does and Android then runs it; a track lasts its id times 100 s. */
    static ServiceController<PlayerService> start(String activity, int selected, ItemListTrack... tracks) {
        Application app = RuntimeEnvironment.getApplication();
        for (ItemListTrack track : tracks) {
            int length = Integer.parseInt(track.getTrackId()) * 100000;
            for (String source : new String[]{track.getTrackUrl(), track.getTrackUrl().replaceAll(" ", "%20")}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(length, 0));
            }
        }
        Intent intent = new Intent(app, PlayerService.class);
        intent.putExtra("SONGS", new ArrayList<>(Arrays.asList(tracks)));
        intent.putExtra("SELECTED", selected);
        intent.putExtra("ACTIVITY", activity);
        app.startService(intent);
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static View notificationView(PlayerService service) {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    static void assertPlays(String source) {
        assertEquals(DataSource.toDataSource(source), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void startPlaysSelectedTrackAndTellsTheApp() {
        PlayerService service = start("online", 1, MY_LOVE, TROPEZ).get();

        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertPlays("http://music.example/st%20tropez.mp3");
        assertEquals("St. Tropez", ((TextView) notificationView(service).findViewById(R.id.player_song_name)).getText().toString());
        assertEquals(200000, service.maxDurations());
    }

    @Test
    public void offlineStartKeepsThePath() {
        start("offline", 0, MOSCOW, MY_LOVE);

        assertPlays("/sdcard/Music/moscow night.mp3");
    }
}
