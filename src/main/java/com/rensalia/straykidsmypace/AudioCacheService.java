/*
 * Background service that downloads remote tracks into the app cache directory on a single worker
 * thread and keeps one CacheItem per url with its file name, cached flag, status and resume
 * position. Records are loaded from a private JSON file on create, and every change rewrites the
 * whole file through save. Started intents trigger downloads or deletions, while bound clients
 * reach the synchronized methods through LocalBinder. The worker updates records under the same
 * monitor as those methods.
 */
package com.rensalia.straykidsmypace;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads remote tracks into the cache dir, one at a time, and keeps a record per url (file,
 * cached flag, status, resume position) in a private JSON store written after each change.
 * The public methods are thread-safe.
 */
public class AudioCacheService extends Service {
    private static final String TAG = "AudioCacheService";
    private static final String PREFIX = "com.rensalia.straykidsmypace.";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Keyed by url; record creates entries on demand, so getCacheItem still returns null for urls
     * nothing has touched.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Futures per url, kept so cancelDownload can interrupt a running job or drop a queued one; a
     * new start for the same url replaces the entry.
     */
    private final Map<String, Future<?>> downloads = new HashMap<String, Future<?>>();
    /**
     * A single thread, so downloads run one after another in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Name of the private file that save writes; onCreate reads this default before any
     * setCurrentFile call.
     */
    private String currentFile = "audio_cache.dat";

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
        // A missing store is not an error; read then leaves the map empty.
        read(currentFile);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            // Both actions carry the url in the FROM_URI extra; any other action, or a null
            // intent, does nothing.
            if ((PREFIX + "AudioCache.action.DOWNLOAD").equals(intent.getAction())) {
                startDownload(url, false, intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false),
                        (PendingIntent) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
            } else if ((PREFIX + "AudioCache.action.DELETE").equals(intent.getAction())) {
                deleteCached(url);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    /** Names the private store file. */
    public synchronized void setCurrentFile(String cacheFileName) {
        currentFile = cacheFileName;
    }

    /** Merges the records of the private file cacheFileName, if present, and writes the store. */
    public synchronized void loadCache(String cacheFileName) {
        // Records from cacheFileName overwrite same-url entries in memory, then the merged map is
        // written to currentFile, which need not be cacheFileName.
        read(cacheFileName);
        save();
    }

    /**
     * Queues a download of url into the cache dir; an existing file is kept unless overwrite.
     * When it is done and autoPlay, autoPlayIntent is sent.
     */
    public synchronized void startDownload(final String url, final boolean overwrite,
            final boolean autoPlay, final PendingIntent autoPlayIntent) {
        // QUEUED is recorded at once, before the worker picks the job up, so callers see it
        // immediately.
        setStatus(url, CacheItem.Status.QUEUED);
        downloads.put(url, worker.submit(new Runnable() {
            @Override
            public void run() {
                // autoPlayIntent is sent from the worker thread and only after download returns
                // true, which includes the case where the file already existed.
                if (download(url, overwrite) && autoPlay && autoPlayIntent != null) {
                    try {
                        autoPlayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        Log.w(TAG, "Autoplay intent cancelled", e);
                    }
                }
            }
        }));
    }

    public void queueDownload(String url) {
        startDownload(url, false, false, null);
    }

    public synchronized void cancelDownload(String url) {
        // Cancelling with interrupt stops download's read loop, which then throws
        // InterruptedIOException and deletes the part file; a job still queued never runs.
        Future<?> download = downloads.remove(url);
        if (download != null) {
            download.cancel(true);
        }
        setStatus(url, CacheItem.Status.NONE);
    }

    public synchronized void deleteCached(String url) {
        CacheItem item = record(url);
        // The delete result is ignored; the record itself stays, keeping its saved position.
        new File(getFilePath(item.fileName)).delete();
        item.cached = false;
        item.status = CacheItem.Status.NONE;
        save();
    }

    public synchronized void savePosition(String url, int positionMs) {
        record(url).position = positionMs;
        save();
    }

    public String getFilePath(String fileName) {
        return new File(getCacheDir(), fileName).getPath();
    }

    public synchronized boolean hasCacheItem(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getCacheItem(String url) {
        return items.get(url);
    }

    public synchronized void setCached(String url, boolean cached) {
        record(url).cached = cached;
        save();
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {
        record(url).status = status;
        save();
    }

    /** Worker thread: fetches url unless its file exists and !overwrite; true when cached. */
    private boolean download(String url, boolean overwrite) {
        // Data goes to a .part sibling that is renamed into place at the end, so a partial
        // download never appears under the final name.
        File file = new File(getFilePath(fileNameOf(url)));
        File part = new File(file.getPath() + ".part");
        try {
            // An existing file with overwrite false skips the network and only marks the record
            // cached.
            if (overwrite || !file.exists()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int code = connection.getResponseCode();
                // Any status other than 200 counts as failure, including 206 or a redirect the
                // connection did not follow.
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The interrupt flag is checked before each 8 KB read, so a cancel stops the
                    // copy between chunks.
                    while (!Thread.currentThread().isInterrupted()
                            && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // Checked again after the streams close because the loop also ends on interrupt,
                // not only at end of stream; the throw leads to the catch that deletes the part.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Download cancelled: " + url);
                }
                if (!part.renameTo(file)) {
                    throw new IOException("Cannot rename " + part);
                }
            }
            // The worker takes the service lock here because record and save share the map and the
            // store with the public methods.
            synchronized (this) {
                CacheItem item = record(url);
                item.cached = true;
                item.status = CacheItem.Status.DOWNLOADED;
                save();
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Download failed: " + url, e);
            // Removing the .part leaves no stray file after a failed attempt; a complete file from
            // an earlier run is untouched.
            part.delete();
            setStatus(url, CacheItem.Status.NONE);
            return false;
        }
    }

    /**
     * Every caller holds the service lock; an unknown url gets a new record whose file name comes
     * from fileNameOf.
     */
    private CacheItem record(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            item.fileName = fileNameOf(url);
            items.put(url, item);
        }
        return item;
    }

    private void read(String fileName) {
        try {
            InputStream in = openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // The store is a JSON array of objects with url, fileName, cached, status and
            // position; only url is required, the rest have defaults.
            JSONArray records = new JSONArray(new String(bytes.toByteArray(), UTF8));
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                CacheItem item = new CacheItem(record.getString("url"));
                item.fileName = record.optString("fileName", fileNameOf(item.url));
                item.cached = record.optBoolean("cached");
                // An unknown status name throws IllegalArgumentException, caught below, which ends
                // the loop while keeping the records already put.
                item.status = CacheItem.Status.valueOf(record.optString("status", "NONE"));
                item.position = record.optInt("position");
                items.put(item.url, item);
            }
        } catch (FileNotFoundException e) {
            // No store yet.
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Log.w(TAG, "Cache store " + fileName + " not read", e);
        }
    }

    private void save() {
        try {
            JSONArray records = new JSONArray();
            for (CacheItem item : items.values()) {
                records.put(new JSONObject().put("url", item.url).put("fileName", item.fileName)
                        .put("cached", item.cached).put("status", item.status.name())
                        .put("position", item.position));
            }
            OutputStream out = openFileOutput(currentFile, MODE_PRIVATE);
            try {
                out.write(records.toString().getBytes(UTF8));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Cache store " + currentFile + " not written", e);
        }
    }

    /** SHA-1 hex of the url plus the url's extension. */
    private static String fileNameOf(String url) {
        StringBuilder name = new StringBuilder();
        try {
            // Each digest byte becomes two lowercase hex digits, 40 characters in all, so the same
            // url always maps to the same name.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(UTF8))) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // For a url with no parsable path, the whole url is searched for an extension.
        String path = Uri.parse(url).getPath();
        if (path == null) {
            path = url;
        }
        int dot = path.lastIndexOf('.');
        // The extension counts only if its dot follows the last slash: ".../song.mp3" gives the
        // hash plus ".mp3", while "/v1.2/song" gives the bare hash because its dot at 3 precedes
        // the slash at 5.
        return dot > path.lastIndexOf('/') ? name.append(path.substring(dot)).toString()
                : name.toString();
    }
}
