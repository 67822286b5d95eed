package com.evvotia.mymusic.music.russiansong.timati;

import android.app.Activity;
import android.widget.ImageButton;

public class PreviewActivity extends Activity {

    public static ImageButton playPauseButton;
}
