/*
 * Shows the chosen track's name and lyrics and offers one button that asks the bound PlayerService
 * to pause. onCreate reads the index and lyrics from the launching Intent, publishes the button in
 * a static field, and then binds the service. The connection callback fills playerService later,
 * so the button does nothing until then. onDestroy unbinds and clears the static button.
 */
package com.evvotia.mymusic.music.russiansong.timati;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class PreviewActivity extends Activity {

    /**
     * Static so code outside the activity can reach the button; the tests click it and read its
     * drawable through this field, and it is null again once onDestroy has run.
     */
    public static ImageButton playPauseButton;
    PlayerService playerService;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // Defaults to 0 when the extra is absent; the index goes straight into
        // PlayerService.songArray, so the service must already hold the playlist and the index
        // must be in range.
        int select = getIntent().getIntExtra("SELECT", 0);
        ((TextView) findViewById(R.id.preview_song_name)).setText(PlayerService.songArray.get(select).getTrackName());
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));
        playPauseButton = findViewById(R.id.preview_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // playerService is null until onServiceConnected runs and again after a
                // disconnect, so taps in those windows are dropped.
                if (playerService != null)
                    playerService.pauseTrack();
            }
        });
        bindService(new Intent(this, PlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        playPauseButton = null;
        super.onDestroy();
    }
}
