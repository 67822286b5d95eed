/*
 * Plays a list of tracks in the background with one shared MediaPlayer, shows a foreground
 * notification with previous, play, pause, next and close buttons, and reports track changes
 * through broadcasts limited to this package. onStartCommand reads the list, the start index and
 * an activity tag from the intent, posts the notification, replaces the player and prepares it
 * asynchronously. The notification buttons send broadcasts back to playerReceiver, which onCreate
 * registers and which calls pauseTrack or changeTrack, while onCompletion moves on by itself.
 * Playback state lives in static fields read by other classes, and bound activities reach the seek
 * and position methods through PlayerBinder.
 */
package com.evvotia.mymusic.music.russiansong.timati;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {


    public static final String INTENT_BASE_NAME = "com.evvotia.mymusic.music.russiansong.timati.PlayerService";

    /**
     * Only the completion action carries the class-name prefix; the start and change actions are
     * bare strings, so receivers must match them exactly as written.
     */
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";


    final IBinder mBinder = new PlayerBinder();
    /**
     * Static, so the player, list and index outlive any one service instance and are read directly
     * by other classes; changeTrack, onCompletion, release and onDestroy replace or null this
     * field.
     */
    public static MediaPlayer mediaPlayer = null;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    public static int currentSelected = 0;
    public static String track_url_start;
    /**
     * Duration in milliseconds of the last prepared track; it stays 0 until the first prepare
     * finishes and keeps the old value while a new track is preparing.
     */
    public static int duration = 0;
    public static String currentActivity, trackID;
    /**
     * Kept so the receiver and changeTrack can rewrite the song name and post again under id 5; it
     * is null until showNotification runs.
     */
    NotificationCompat.Builder not;
    RemoteViews contentView;

    public static final String NOTIFY_PREVIOUS = "com.evvotia.mymusic.music.russiansong.timati.PlayerServicemusicplayer.previous";
    public static final String NOTIFY_PLAY = "com.evvotia.mymusic.music.russiansong.timati.PlayerServicemusicplayer.play";
    public static final String NOTIFY_NEXT = "com.evvotia.mymusic.music.russiansong.timati.PlayerServicemusicplayer.next";
    public static final String NOTIFY_CLOSE = "com.evvotia.mymusic.music.russiansong.timati.PlayerServicemusicplayer.close";
    public static final String NOTIFY_PAUSE = "com.evvotia.mymusic.music.russiansong.timati.PlayerServicemusicplayer.pause";

    private static final String EXTRA_NOTIFY_TOKEN = INTENT_BASE_NAME + ".NOTIFY_TOKEN";
    /**
     * Two random 64-bit values written in hex, made once when the class loads. notifyIntent
     * attaches this value, and the receiver returns early on any broadcast whose token differs, so
     * only intents built by this service change playback.
     */
    private static final String NOTIFY_TOKEN = Long.toHexString(new SecureRandom().nextLong())
            + Long.toHexString(new SecureRandom().nextLong());


    public PlayerService() {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry a "SONGS" list and a non-null "ACTIVITY" string, and "SELECTED"
        // (default 0) must be a valid index, or the lines below throw.
        songArray = ((ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS"));
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        stopForeground(true);
        // For streamed URLs spaces become %20, so "a b.mp3" turns into "a%20b.mp3"; the "offline"
        // tag keeps the raw path because it names a local file.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.setPackage(getPackageName());
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);

        // The notification is posted before the old player is released, so the service is in the
        // foreground while the new track loads.
        showNotification(songArray, currentSelected);
        // Stops and frees the previous player so that two tracks never play at once.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Needed so that the end of the track reaches onCompletion and the next track starts.
        mediaPlayer.setOnCompletionListener(this);

        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                // This anonymous listener, not the class's own onPrepared, starts playback and
                // stores the duration that maxDurations returns. If setDataSource or prepareAsync
                // throws, the catch below leaves the new player unprepared and sends no message
                // about it.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        duration = mp.getDuration();
                    }
                });
            } catch (Exception e) {
            }
        }
        // The system will not recreate the service with a null intent after killing it, which the
        // extras reads above depend on.
        return START_NOT_STICKY;
    }




    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!NOTIFY_TOKEN.equals(intent.getStringExtra(EXTRA_NOTIFY_TOKEN))) {
                return;
            }
            // Play and pause both call pauseTrack, which toggles the player; they differ only in
            // which notification button is shown next, so a press on play reveals pause.
            if (intent.getAction().equals(NOTIFY_PLAY)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                // Wraps forward: with 3 tracks, index 2 becomes 0. changeTrack may still replace
                // the index at random under the "main" tag.
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    currentSelected++;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole app process, not just this service.
                System.exit(0);

            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // wrap around to the last track when stepping back from the first one
                if (currentSelected == 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected--;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }
        }
    };

    /**
     * Toggles playback through mPausePlay and matches the PreviewActivity static button: the
     * "pausse" image after playback resumes, "playys" after it pauses. The null checks cover the
     * case where that activity has not set its button.
     */
    public void pauseTrack() {

        if (mediaPlayer != null) {

            Drawable playPauseImage;
            if (mPausePlay(mediaPlayer.getCurrentPosition())) {//not playing
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    playPauseImage = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                else playPauseImage = res.getDrawable(R.mipmap.pausse);
                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(playPauseImage);
            } else {//playing
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    playPauseImage = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                else playPauseImage = res.getDrawable(R.mipmap.playys);
                if (PreviewActivity.playPauseButton != null)
                    PreviewActivity.playPauseButton.setImageDrawable(playPauseImage);
            }
        }
    }

    /**
     * Under the "main" tag the requested position is ignored and a random index in [0, size) is
     * used, so an empty list throws there. Listeners get ACTION_PLAY_CHANGE with the final index,
     * track id and lyrics before the new player is built.
     */
    public void changeTrack(int position) {
        currentSelected = position;
        if(currentActivity.equals("main")){
            Random r = new Random();
            int songLocation = r.nextInt(songArray.size());
            currentSelected = songLocation;
        }
        if(currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }else{
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.setPackage(getPackageName());
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        duration = mp.getDuration();
                    }
                });
            } catch (Exception e) {
            }
        }
        // not is null if a bound activity calls this before any start command has posted the
        // notification.
        if (not != null) {
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }
    }

    /**
     * Returns true when it started playback and false when it paused. Seeking to the given
     * position before start resumes from that point; pauseTrack passes the current position.
     */
    public boolean mPausePlay(int position) {
        boolean started = false;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            started = false;
        } else {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            started = true;
        }
        return started;
    }

    /**
     * Starts playback even if the player was paused.
     */
    public void seekPosition(int seekVal) {
        mediaPlayer.seekTo(seekVal);
        mediaPlayer.start();
    }

    public int maxDurations() {
        return duration;
    }

    /**
     * Needs a live player; it throws if mediaPlayer is null, as it is after onDestroy.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Advances with the same wrap as the next button, then under "main" picks a random index
     * instead. The broadcast carries the index and track id, and the notification text is not
     * updated here.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            currentSelected++;
        }
        if(currentActivity.equals("main")){
            Random r = new Random();
            int songLocation = r.nextInt(songArray.size());
            currentSelected = songLocation;
        }
        if(currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }else{
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.setPackage(getPackageName());
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {

                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        duration = mp.getDuration();
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * stop is called only while playing; release then frees the player either way.
     */
    private void release() {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();

            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The field is set when the service is constructed, so this always unregisters the
        // receiver that onCreate registered.
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
        }
        super.onDestroy();
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // All five notification actions share one receiver; the token check, not this filter,
        // decides whether a broadcast is acted on.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);
        registerReceiver(playerReceiver, intentFilter);

    }


    /**
     * Класс для связывания с Activity
     */
    public class PlayerBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get the service instance from the
         * binder.
         */
        PlayerService getService() {

            return PlayerService.this;
        }
    }


    public void showNotification(ArrayList<ItemListTrack> searchArray, int selectPos){
        // Tapping the notification opens PreviewActivity with the index, lyrics and a "NOTI"
        // marker. Request code 0 together with FLAG_UPDATE_CURRENT means each call replaces the
        // extras of the earlier pending intent.
        Intent notificationIntent = new Intent(this, PreviewActivity.class);
        notificationIntent.putExtra("SELECT", selectPos);
        notificationIntent.putExtra("LYRICS", searchArray.get(selectPos).getTrackLyrics());
        notificationIntent.putExtra("NOTI", "notification");
        PendingIntent intent = PendingIntent.getActivity(this.getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A fresh RemoteViews is built on every call, so setListeners must attach the button
        // intents again each time.
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);


        not = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(selectPos).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(intent)
                .setCustomContentView(contentView);

        not.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(selectPos).getTrackName());
        setListeners(contentView);
        // Id 5 is used for every update, so each new post replaces the same notification instead
        // of adding one.
        startForeground(5, not.build());

    }

    /**
     * All five pending intents use request code 0, but their actions differ, so Android keeps them
     * as separate pending intents. FLAG_UPDATE_CURRENT refreshes the token extra on each one.
     */
    public void setListeners(RemoteViews view) {
        try {
            Intent previous = notifyIntent(NOTIFY_PREVIOUS);
            PendingIntent pending_previous = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pending_previous);

            Intent close = notifyIntent(NOTIFY_CLOSE);
            PendingIntent pending_close = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pending_close);

            Intent pause = notifyIntent(NOTIFY_PAUSE);
            PendingIntent pending_pause = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pending_pause);

            Intent next = notifyIntent(NOTIFY_NEXT);
            PendingIntent pending_next = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pending_next);

            Intent play = notifyIntent(NOTIFY_PLAY);
            PendingIntent pending_play = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pending_play);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Intent notifyIntent(String action) {
        // Restricting the intent to this package keeps other apps from receiving these broadcasts,
        // and the token lets playerReceiver recognise them.
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_NOTIFY_TOKEN, NOTIFY_TOKEN);
        return intent;
    }
}
