/*
 * Runs the whole app under Robolectric from a tab-separated playlist file and a comma-separated
 * list of presses read from system properties, printing after each press what the app broadcast,
 * what the notification shows, what the player holds and, once opened, what the preview screen
 * shows. start, notificationView, open and trapExit are static so PlayerServiceTest and
 * PreviewActivityTest reuse them. run registers each track's media with ShadowMediaPlayer before
 * starting the service, and catches the SecurityException that trapExit turns System.exit into.
 */
package com.evvotia.mymusic.music.russiansong.timati;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/** The app's start, with Robolectric as the Android host and its MediaPlayer as the device: see the README. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceExample {

    /**
     * Maps each registered DataSource back to the exact text it came from, so step can print the
     * playlist's own string.
     */
    private final Map<DataSource, String> sources = new HashMap<>();
    /**
     * Filled by the receiver registered in run and emptied by step, so it holds only the
     * broadcasts since the last step.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private PlayerService service;
    private View notificationView;
    private PreviewActivity preview;

    /** Starts PlayerService as an activity of the app does, and runs it as Android then does. */
    static ServiceController<PlayerService> start(ArrayList<ItemListTrack> songs, int selected, String activity) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PlayerService.class);
        intent.putExtra("SONGS", songs);
        intent.putExtra("SELECTED", selected);
        intent.putExtra("ACTIVITY", activity);
        // Records the Intent in the shadow application; getNextStartedService hands that same
        // Intent, with its extras, to the controller.
        app.startService(intent);
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Idling the main looper runs work the service posted, such as broadcast delivery, before
        // the caller looks at the state.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The notification's own view, as the status bar shows it. */
    static View notificationView(PlayerService service) {
        Application app = RuntimeEnvironment.getApplication();
        // contentView is a RemoteViews; applying it inflates real views, so their buttons can be
        // clicked and their PendingIntents fire.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    /** A tap on the notification: Android hands PlayerService's binder to the screen it opens. */
    static PreviewActivity open(PlayerService service) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric binds no real service, so this makes any bindService to PlayerService
        // receive the running instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        // The saved Intent behind the notification's contentIntent carries the extras the screen
        // is opened with; setup runs create, start and resume.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(
                shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return preview;
    }

    /** The process ends at System.exit, as on a device; here System.exit throws, until the manager is removed. */
    static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
                // Runtime.exit checks a RuntimePermission named "exitVM." plus the status, so
                // System.exit(0) surfaces as a SecurityException with message "exitVM.0".
                if (permission.getName().startsWith("exitVM")) {
                    throw new SecurityException(permission.getName());
                }
            }
        });
    }

    @Test
    public void run() throws Exception {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        // Each non-blank line needs five tab-separated fields: id, name, location, lyrics and
        // duration in ms; a shorter line throws here.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("playlist")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] field = line.split("\t");
            songs.add(new ItemListTrack(field[0], field[1], field[2], field[3]));
            // the stand-in device holds the track under its name as it is and as a URL
            for (String source : new String[]{field[2], field[2].replaceAll(" ", "%20")}) {
                sources.put(DataSource.toDataSource(source), source);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                        new ShadowMediaPlayer.MediaInfo(Integer.parseInt(field[4].trim()), 0));
            }
        }
        // Only these three actions are recorded; other broadcasts never reach the list.
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayerService.ACTION_PLAY_START);
        filter.addAction(PlayerService.ACTION_PLAY_CHANGE);
        filter.addAction(PlayerService.ACTION_PLAY_COMPLETED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // The "selected" property defaults to 0 and "activity" to "online".
        service = start(songs, Integer.getInteger("selected", 0), System.getProperty("activity", "online")).get();
        step("start");
        // Armed only after start, so startup cannot trip it; any System.exit afterwards ends the
        // press loop through the catch below.
        trapExit();
        try {
            // For example "next,pause,end"; empty pieces, including the empty default, are
            // skipped.
            for (String word : System.getProperty("press", "").split(",")) {
                if (!word.isEmpty()) {
                    press(word);
                    step(word);
                }
            }
        } catch (SecurityException e) {
            System.out.println("== the app ended: " + e.getMessage());
        } finally {
            // Removed in every case so the JVM and later tests can exit normally.
            System.setSecurityManager(null);
        }
    }

    private void press(String word) {
        if (word.equals("end")) {
            // Moves the clock by the time left in the track, e.g. 200000 - 5000 = 195000 ms, so it
            // reaches its end.
            shadowOf(Looper.getMainLooper()).idleFor(
                    Duration.ofMillis(service.maxDurations() - service.currentPositions()));
        } else if (word.equals("open")) {
            preview = open(service);
        } else if (word.equals("button")) {
            // Needs an earlier "open"; until then the static button is null.
            PreviewActivity.playPauseButton.performClick();
        } else {
            // Any other word names a notification view "player_" + word, e.g. "next" finds
            // player_next; notificationView is set because step("start") runs before the first
            // press.
            notificationView.findViewById(app.getResources().getIdentifier(
                    "player_" + word, "id", app.getPackageName())).performClick();
        }
    }

    private void step(String word) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + word);
        StringBuilder sent = new StringBuilder("broadcasts:");
        for (Intent intent : broadcasts) {
            sent.append(" ").append(intent.getAction());
            // Sorting the keys keeps each line's order the same from run to run.
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                sent.append(" ").append(key).append("=").append(intent.getExtras().get(key));
            }
            sent.append(";");
        }
        broadcasts.clear();
        System.out.println(sent);
        // Re-read each step so the next press clicks the latest notification.
        notificationView = notificationView(service);
        System.out.println("notification: "
                + ((TextView) notificationView.findViewById(R.id.player_song_name)).getText()
                + (notificationView.findViewById(R.id.player_pause).getVisibility() == View.VISIBLE
                ? " [pause shown]" : " [play shown]"));
        System.out.println("player: " + sources.get(shadowOf(PlayerService.mediaPlayer).getDataSource())
                + (PlayerService.mediaPlayer.isPlaying() ? " playing, " : " paused, ")
                + service.currentPositions() + " of " + service.maxDurations() + " ms");
        if (preview != null) {
            System.out.println("screen: " + ((TextView) preview.findViewById(R.id.preview_song_name)).getText()
                    + " | " + ((TextView) preview.findViewById(R.id.preview_lyrics)).getText() + " | button "
                    + app.getResources().getResourceEntryName(
                    shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId()));
        }
        // Ten more seconds pass after every step, so a playing track is 10000 ms further on at the
        // next press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }
}
