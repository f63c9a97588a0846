package com.rensalia.straykidsmypace;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups started for the progress dialog (id 3). Results come back
 * on the main thread in onPostExecute, and never after cancel(true).
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
