/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, folder and
 * sound type from the extras; store() opens the source through open(), writes it to shared storage
 * and inserts a MediaStore row; and the Uri it returns becomes the default for that type. Any
 * exception on the way is logged and turns the reply into the error broadcast, so exactly one
 * broadcast goes out per intent.
 */
package com.rensalia.straykidsmypace;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, registers it with
 * MediaStore and makes it the default sound of its type. Reports back through the local
 * broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    /**
     * Every extra key and broadcast action is this prefix plus a suffix, so senders and receivers
     * must build the same strings.
     */
    private static final String PREFIX = "com.rensalia.straykidsmypace.SetRingtoneService.";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item extra makes store() throw a NullPointerException, which the catch turns
        // into ERROR like any other failure.
        String result = PREFIX + "RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            // A missing type defaults to 0, which is none of the three RingtoneManager types, so
            // directoryOf throws and the request fails.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
            Uri uri = store(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
            // Changing the default sound needs permission to write system settings; without it
            // this throws and the error broadcast is sent.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            Log.w(TAG, "The sound could not be set", e);
            result = PREFIX + "ERROR";
        }
        Intent broadcast = new Intent(result);
        // Receivers' filters must list CATEGORY_DEFAULT, because an intent category missing from a
        // filter stops that filter from matching.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the track's bytes into the folder of the type; returns the new MediaStore entry. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        String directory = directoryOf(type);
        String extension = extensionOf(item.url);
        // Slashes in the title would act as folder separators, so they become underscores, and an
        // empty title falls back to "sound". Example: "A/B" with ".mp3" gives "A_B.mp3".
        String name = (item.title.length() > 0 ? item.title : "sound").replace('/', '_') + extension;
        // The extension loses its dot and is lower-cased for the lookup; an unknown extension
        // gives null, and the row then uses audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                extension.length() > 0 ? extension.substring(1).toLowerCase(Locale.US) : "");
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, matching the folder chosen by directoryOf.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // directoryOf has already run, so an invalid type fails before any source is opened or
        // downloaded.
        InputStream in = open(item, folder);
        try {
            // From API level Q, shared media is written through MediaStore: the row is inserted
            // first with a relative path, then its content is written through the Uri returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                Uri uri = resolver.insert(collection, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException e) {
                    // A failed copy deletes the partly written row, so no broken entry is left
                    // behind.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs returns false when the folder already exists; the result is not needed,
            // because a missing folder makes the FileOutputStream fail.
            dir.mkdirs();
            File file = new File(dir, name);
            // A file with the same name is overwritten.
            copy(in, new FileOutputStream(file));
            // Before Q, the row points at the file by its path in the DATA column.
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            // An earlier entry for the same file would clash with the new one.
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?",
                    new String[] {file.getPath()});
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + file);
            }
            return uri;
        } finally {
            // Closes the source on every path; copy() closes the output itself.
            in.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        switch (item.type) {
        case ASSET:
            // The asset path is relative to the folder when one is given: folder "sounds" and url
            // "a.mp3" open "sounds/a.mp3".
            return getAssets().open(folder == null || folder.length() == 0
                    ? item.url : folder + "/" + item.url);
        case FILE:
            return new FileInputStream(item.url);
        case URL:
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // getResponseCode sends the request; a reply other than 200 disconnects and fails
            // before any stream is handed out.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.url);
            }
            return connection.getInputStream();
        default:
            // Any other track type cannot be copied and fails the request with the error
            // broadcast.
            throw new IOException("A " + item.type + " track cannot be a sound");
        }
    }

    private static String directoryOf(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            // Also reached for a missing type extra (0); the exception becomes the error
            // broadcast.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** ".mp3" for "track1.mp3" or "http://host/a/b.mp3?x=1"; "" when the name has none. */
    private static String extensionOf(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            path = url;
        }
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name, not the file, so "/v1.2/track"
        // gives "". With no dot at all, -1 is never greater than lastIndexOf('/'), which is at
        // least -1.
        return dot > path.lastIndexOf('/') ? path.substring(dot) : "";
    }

    /** Copies all of in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // out is closed even when reading fails, while in stays open for the caller to close.
            out.close();
        }
    }
}
