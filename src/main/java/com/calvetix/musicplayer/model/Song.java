/*
 * Holds one media-store audio row as PlaybackService reads it: the id builds the playback URI and
 * the album id the artwork URI. Title and artist may be null or empty.
 */
package com.calvetix.musicplayer.model;

public class Song {

    private final long id;
    private final String title;
    private final String artist;
    private final long albumId;

    public Song(long id, String title, String artist, long albumId) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.albumId = albumId;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public long getAlbumId() {
        return albumId;
    }
}
