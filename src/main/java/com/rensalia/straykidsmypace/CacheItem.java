/*
 * Mutable per-url record: url is fixed at construction, while the file name, cached flag, status
 * and position start as null, false, NONE and 0 and are set by callers.
 */
package com.rensalia.straykidsmypace;

/** AudioCacheService's record of one url: its file under the cache dir and its state. */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED }

    public final String url;
    public String fileName;
    public boolean cached;
    public Status status = Status.NONE;
    public int position;

    public CacheItem(String url) {
        this.url = url;
    }
}
