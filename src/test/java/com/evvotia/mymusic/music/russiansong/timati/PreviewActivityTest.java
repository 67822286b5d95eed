package com.evvotia.mymusic.music.russiansong.timati;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    @Test
    public void notificationOpensTheScreenWhoseButtonPausesAndResumes() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerService service = PlayerServiceTest.start("online", 1, PlayerServiceTest.MY_LOVE, PlayerServiceTest.TROPEZ).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        PreviewActivity screen = Robolectric.buildActivity(PreviewActivity.class, tap).setup().get();
        PlayerServiceTest.play(0);

        assertEquals("St. Tropez", ((TextView) screen.findViewById(R.id.preview_song_name)).getText().toString());
        assertEquals("Welcome", ((TextView) screen.findViewById(R.id.preview_lyrics)).getText().toString());
        PreviewActivity.playPauseButton.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
        PreviewActivity.playPauseButton.performClick();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.pausse, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
    }
}
