/*
 * Runs RemoteMetadataTask and StreamMetadataTask as real AsyncTasks, waits for each, then idles
 * the main looper so their callbacks reach a Calls list that also checks they arrive on the main
 * thread. Remote runs go either to the stub that StubServer starts once for the class or to an
 * in-process HttpServer whose status and body change per case. Stream runs read tags or failures
 * set on the shadow metadata retriever. A remote run ends with one DownloadResult, or with a line
 * of URL and failure code followed by the empty result.
 */
package com.rensalia.straykidsmypace;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * A class rule, so one stub process serves every test in this class.
     */
    @ClassRule public static StubServer server = new StubServer();

    /** Records the callbacks, in order; each must come on the main thread. */
    static class Calls extends ArrayList<Object>
            implements RemoteMetadataTask.DownloadCallback, TrackInfoCallback {
        @Override public void onDownloadComplete(DownloadResult result) { record(result); }
        @Override public void onDownloadFailed(String url, int code) { record(url + " " + code); }
        @Override public void onTrackInfo(TrackInfo trackInfo) { record(trackInfo); }

        /**
         * A callback made on the worker thread fails this check instead of being recorded.
         */
        private void record(Object call) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            add(call);
        }
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits up to 20 seconds for the background work; the result callback is then queued on
        // the main looper, which idle runs.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Object> remote(String url) throws Exception {
        Calls calls = new Calls();
        RemoteMetadataTask task = new RemoteMetadataTask(calls);
        task.execute(url);
        finish(task);
        return calls;
    }

    private static TrackInfo tags(String location) throws Exception {
        Calls calls = new Calls();
        StreamMetadataTask task = new StreamMetadataTask(calls);
        task.execute(location);
        finish(task);
        // StreamMetadataTask calls back exactly once, with a TrackInfo or null.
        assertEquals(1, calls.size());
        return (TrackInfo) calls.get(0);
    }

    @Test
    public void remoteTaskReadsTheStationOfTheStreamAndFollowsItsListeners() throws Exception {
        String stream = StubServer.BASE + "/stream";
        List<Object> calls = remote(stream);
        assertEquals(1, calls.size());
        DownloadResult before = (DownloadResult) calls.get(0);
        assertEquals(1, before.status);
        assertEquals(32, before.maxListeners);
        assertEquals(128, before.bitrate);
        assertTrue(before.getSongTitle(), before.getSongTitle().startsWith("Pace Band - "));

        // Holding a stream connection open makes the stub count one more listener while the task
        // asks again.
        try (Socket listener = new Socket("127.0.0.1", 8765)) {
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
            // Reading a byte shows the stub has accepted this listener before the second query.
            assertTrue(listener.getInputStream().read(new byte[64]) > 0);
            DownloadResult after = (DownloadResult) remote(stream).get(0);
            assertEquals(before.currentListeners + 1, after.currentListeners);
            assertTrue(after.peakListeners >= after.currentListeners);
            assertTrue(after.uniqueListeners >= 1);
        }

        // A task cancelled from the progress dialog never calls back; tasks run one at a time,
        // so the cancelled one is over once the next has finished.
        Calls cancelled = new Calls();
        new RemoteMetadataTask(cancelled).execute(stream).cancel(true);
        assertEquals(1, remote(stream).size());
        assertEquals(0, cancelled.size());
    }

    @Test
    public void remoteTaskReportsEachFailureWithItsUrlThenTheEmptyResult() throws Exception {
        // Status and body the handler sends, set before each case; an array so the lambda sees the
        // changes.
        final String[] answer = new String[2];
        final List<String> requests = new ArrayList<>();
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = answer[1].getBytes("UTF-8");
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        page.start();
        try {
            String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/live/stream";
            // Each case is a status, a body and the failure code expected after the URL: -1 for
            // the 404, and -3 for both 200 pages the task rejects.
            String[][] cases = {
                {"404", "<html><body>Not found</body></html>", "-1"},
                {"200", "<html><body>Station offline</body></html>", "-3"},
                {"200", "<html><body>1,1,one,32,1,128,Song</body></html>", "-3"},
            };
            for (String[] c : cases) {
                answer[0] = c[0];
                answer[1] = c[1];
                // The body is the assertion message, naming the case that failed.
                assertEquals(c[1], Arrays.asList(url + " " + c[2], DownloadResult.empty()), remote(url));
            }
            // Whatever path the stream URL has, the task fetched /7.html on that host, sending a
            // Mozilla/5.0 User-Agent.
            assertEquals(Arrays.asList("/7.html Mozilla/5.0", "/7.html Mozilla/5.0",
                    "/7.html Mozilla/5.0"), requests);
        } finally {
            // Stopped in finally so a failing case does not leave the server running.
            page.stop(0);
        }
        // Text that is not a URL fails with -2, and no server is needed.
        assertEquals(Arrays.asList("not a url -2", DownloadResult.empty()), remote("not a url"));
    }

    @Test
    public void streamTaskReadsTheTagsOfAPathOrNullWhenItCannotBeRead() throws Exception {
        String tagged = "/sdcard/Music/long_road.mp3";
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ARTIST, "Pace Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ALBUM, "Long Road");
        ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_DATE, "20190501T000000.000Z");
        TrackInfo info = tags(tagged);
        // With no year tag, the year comes from the date tag.
        assertEquals(Arrays.asList("Pace Band", "Long Road", "2019"),
                Arrays.asList(info.artist, info.album, info.year));

        String yearOnly = "/sdcard/Music/home_stretch.mp3";
        ShadowMediaMetadataRetriever.addMetadata(yearOnly, METADATA_KEY_YEAR, "2018");
        ShadowMediaMetadataRetriever.addMetadata(yearOnly, METADATA_KEY_DATE, "20190501T000000.000Z");
        info = tags(yearOnly);
        // Missing artist and album come back as empty strings, and a year tag wins over the date
        // tag.
        assertEquals(Arrays.asList("", "", "2018"), Arrays.asList(info.artist, info.album, info.year));

        String broken = "/sdcard/Music/broken.mp3";
        // Makes reading this path throw; the task reports it as a null TrackInfo instead of
        // failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("setDataSource failed"));
        assertNull(tags(broken));
    }
}
