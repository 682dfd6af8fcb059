/*
 * Keeps playback state in static fields, so it lasts only as long as the process and every reader
 * sees one list and index.
 */
package com.calvetix.musicplayer.utils;

import com.calvetix.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Playback state shared by PlaybackService and the widgets.
 */
public class PlayerState {

    /**
     * PlaybackService appends to it only while it is empty.
     */
    public static List<Song> songs = new ArrayList<>();

    /**
     * Index into songs of the current song; -1 while none is selected.
     */
    public static int currentIndex = -1;

    /**
     * True while nothing plays.
     */
    public static boolean paused = true;
}
