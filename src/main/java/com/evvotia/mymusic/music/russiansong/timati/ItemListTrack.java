/*
 * Holds one track's id, name, media location and lyrics, set only by the constructor and read back
 * through getters; being Serializable lets an ArrayList of them travel as a single Intent extra,
 * as the tests pass the playlist under "SONGS".
 */
package com.evvotia.mymusic.music.russiansong.timati;

import java.io.Serializable;

public class ItemListTrack implements Serializable {

    private String trackId;
    private String trackName;
    private String trackUrl;
    private String trackLyrics;

    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
