/*
 * Holds a track's artist, album and year, read by read from a retriever whose data source the
 * caller has already set; an absent artist or album becomes "" through text.
 */
package com.rensalia.straykidsmypace;

import android.media.MediaMetadataRetriever;

/** Artist, album and year tags of a track; "" when a tag is absent. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the source already set on the retriever. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        info.album = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        // The year is left unwrapped so that a missing tag stays null and brings in the date
        // fallback below.
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        // Without a year tag: the first 4 characters of the date ("20190501T000000.000Z": "2019").
        if (info.year == null) {
            String date = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
            // A date of 4 characters or fewer is used whole, so a missing date gives an empty
            // year.
            info.year = date.length() > 4 ? date.substring(0, 4) : date;
        }
        return info;
    }

    private static String text(String value) {
        return value != null ? value : "";
    }
}
