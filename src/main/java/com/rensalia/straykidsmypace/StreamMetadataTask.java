/*
 * Reads the artist, album and year tags of one location on an AsyncTask thread through
 * MediaMetadataRetriever, then hands the result, or null on failure, to the callback on the main
 * thread. doInBackground picks how the data source is set, TrackInfo.read pulls the tags, and
 * onPostExecute forwards them.
 */
package com.rensalia.straykidsmypace;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/** Reads the tags of a file path or an http(s) URL; delivers null when the source can't be read. */
public class StreamMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... locations) {
        String location = locations[0];
        String lower = location.toLowerCase(Locale.US);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                // URLs go through the overload that takes request headers; the empty map adds
                // none.
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release runs on success and failure alike, so the retriever is freed even when
            // setDataSource or a tag read throws.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onTrackInfo(result);
    }
}
