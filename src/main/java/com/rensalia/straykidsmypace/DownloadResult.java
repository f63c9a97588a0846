/*
 * Value holder filled by RemoteMetadataTask from a parsed status line; the six counters are public
 * and mutable, while the title is final and read through getSongTitle().
 */
package com.rensalia.straykidsmypace;

/**
 * The seven values of a station's 7.html: current listeners, status (0 = source offline), peak,
 * maximum and unique listeners, bitrate in kbps and the song title.
 */
public class DownloadResult {
    /**
     * Shared sentinel with all zeros and an empty title; every empty() call returns this same
     * object, so callers must not write to its public counters.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    public DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** The one shared "no metadata" result; callers compare it by identity. */
    public static DownloadResult empty() {
        return EMPTY;
    }
}
