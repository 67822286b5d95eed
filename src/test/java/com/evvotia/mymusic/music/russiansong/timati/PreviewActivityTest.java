/*
 * Checks PreviewActivity against a running PlayerService. The first test opens the screen the way
 * a tap on the notification does and expects its button to toggle playback and its icon. The
 * second creates the screen without a bound service and expects the button to leave playback
 * alone.
 */
package com.evvotia.mymusic.music.russiansong.timati;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    @Test
    public void notificationOpensTheScreenWhoseButtonPausesAndResumes() {
        PlayerService service = PlayerServiceTest.start("online", 1, PlayerServiceTest.MY_LOVE, PlayerServiceTest.TROPEZ).get();
        // The notification's Intent must carry index 1 and TROPEZ's lyrics, which the screen
        // shows.
        PreviewActivity screen = PlayerServiceExample.open(service);

        assertEquals("St. Tropez", ((TextView) screen.findViewById(R.id.preview_song_name)).getText().toString());
        assertEquals("Welcome", ((TextView) screen.findViewById(R.id.preview_lyrics)).getText().toString());
        PreviewActivity.playPauseButton.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        // After a pause the static button is expected to show the playys icon, and after resuming
        // the pausse icon.
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
        PreviewActivity.playPauseButton.performClick();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.pausse, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void buttonBeforeTheServiceIsBoundDoesNothing() {
        PlayerServiceTest.start("online", 0, PlayerServiceTest.MY_LOVE);
        // No binder is registered for bindService and the looper is not idled, so the click below
        // finds playerService still null; the Intent has no extras, so the index defaults to 0 and
        // MY_LOVE is shown.
        Robolectric.buildActivity(PreviewActivity.class).create();

        PreviewActivity.playPauseButton.performClick();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }
}
