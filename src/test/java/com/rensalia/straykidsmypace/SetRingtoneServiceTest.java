/*
 * Drives SetRingtoneService by calling onHandleIntent on a Robolectric-built instance, then idles
 * the main looper so the service's local broadcasts reach the receiver from setUp, which appends
 * each action to broadcasts. The asset test reads the MediaStore insert captured by the shadow
 * resolver, compares the bytes written to the registered output stream with the asset, and checks
 * the default sound stored for each type; the stream test checks that only an error results.
 * broadcasts and the resolver's insert list keep growing across setSound calls in one test, so
 * later checks index them by call order.
 */
package com.rensalia.straykidsmypace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric has no MediaStore provider: the shadow content resolver stands in for it, as the
 * device would. Its inserts return content://media/external/audio/media/1, 2, …, and the bytes
 * written to such an entry go to the stream registered for it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra keys and action names are this prefix plus a suffix; the service has to use the same
     * strings, or its extras and broadcasts miss these.
     */
    private static final String PREFIX = "com.rensalia.straykidsmypace.SetRingtoneService.";
    private static final String FOLDER = "Audio372578/playlist_840592_681005_372578";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    private ShadowContentResolver resolver;

    @Before
    public void setUp() {
        resolver = shadowOf(context.getContentResolver());
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers sendBroadcast on the main looper, which is why setSound
        // idles that looper before returning the list.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service's work as the activities' intent does; returns the broadcasts sent. */
    private List<String> setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Called directly on the test thread rather than through startService, so the work is done
        // when this returns and only the broadcast delivery is still queued.
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    private static Uri entry(int id) {
        return Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id);
    }

    @Test
    public void assetBecomesDefaultRingtoneThenAlarm() throws Exception {
        AudioItem item = new AudioItem("track1.mp3", "Intro", "", "", "", "",
                AudioItem.TrackType.ASSET);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registered before the call so the service's write to the first inserted entry lands in
        // this buffer.
        resolver.registerOutputStream(entry(1), written);

        assertEquals("[" + PREFIX + "RINGTONE_SET]",
                setSound(item, RingtoneManager.TYPE_RINGTONE).toString());
        assertEquals(entry(1), RingtoneManager.getActualDefaultRingtoneUri(context,
                RingtoneManager.TYPE_RINGTONE));
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        // The display name comes from the title Intro, not from the asset name track1.mp3.
        assertEquals("Intro.mp3", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Ringtones/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // Compared with false rather than with assertFalse because getAsBoolean returns a Boolean;
        // a missing column would give null and fail here as well.
        assertEquals(false, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        InputStream asset = context.getAssets().open(FOLDER + "/track1.mp3");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = asset.read(buffer)) != -1; ) {
            expected.write(buffer, 0, n);
        }
        asset.close();
        // Guards against comparing two empty arrays, which would pass even if nothing was copied.
        assertTrue(expected.size() > 0);
        assertArrayEquals(expected.toByteArray(), written.toByteArray());

        // The second insert gets id 2, so its stream is registered before the alarm call.
        resolver.registerOutputStream(entry(2), new ByteArrayOutputStream());
        setSound(item, RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(1));
        values = resolver.getInsertStatements().get(1).getContentValues();
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(false, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Alarms/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(entry(2), RingtoneManager.getActualDefaultRingtoneUri(context,
                RingtoneManager.TYPE_ALARM));
        // Setting the alarm leaves the ringtone default on the first entry.
        assertEquals(entry(1), RingtoneManager.getActualDefaultRingtoneUri(context,
                RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamIsRefused() {
        AudioItem stream = new AudioItem("http://127.0.0.1:8765/stream", "Radio", "", "", "", "",
                AudioItem.TrackType.STREAM);

        assertEquals("[" + PREFIX + "ERROR]",
                setSound(stream, RingtoneManager.TYPE_RINGTONE).toString());
        // The stream is refused before any MediaStore insert, and no default ringtone is stored.
        assertTrue(resolver.getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context,
                RingtoneManager.TYPE_RINGTONE));
    }
}
