/*
 * doInBackground builds the status page URL from the stream URL, downloads it, strips the tags and
 * splits the text into seven comma-separated fields; a failure stores a code and returns null.
 * onPostExecute runs afterwards on the main thread and turns that null into the failure call. The
 * url and failureCode fields carry data from the background step to the post step.
 */
package com.rensalia.straykidsmypace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status line of a live stream's station: the 7.html at the root of the stream URL's
 * host. A failure is reported with the URL given to execute and is followed by
 * DownloadResult.empty(), so onDownloadComplete always comes once.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, DownloadResult> {

    public interface DownloadCallback {
        void onDownloadComplete(DownloadResult result);

        /** code: -1 I/O error or HTTP status not 200, -2 malformed URL, -3 not seven values. */
        void onDownloadFailed(String url, int code);
    }

    private final DownloadCallback callback;
    private String url;
    private int failureCode;

    public RemoteMetadataTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        try {
            URL streamUrl = new URL(url);
            String page = download(new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html"));
            // Tags are stripped with a regex, and the limit of 7 keeps commas inside the title:
            // "5,1,9,100,7,128,A, B" yields the title "A, B".
            String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Fewer than seven fields fails with -3; the title is the only field not parsed as a
            // number.
            if (values.length == 7) {
                return new DownloadResult(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
                        Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                        Integer.parseInt(values[4]), Integer.parseInt(values[5]), values[6]);
            }
            failureCode = -3;
        } catch (MalformedURLException e) {
            // MalformedURLException extends IOException, so this catch must come before the
            // IOException one, or the compiler rejects the order.
            failureCode = -2;
        } catch (IOException e) {
            failureCode = -1;
        } catch (NumberFormatException e) {
            // A non-numeric field, including a number with spaces around it, counts as the wrong
            // format.
            failureCode = -3;
        }
        return null;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            callback.onDownloadFailed(url, failureCode);
            result = DownloadResult.empty();
        }
        callback.onDownloadComplete(result);
    }

    private static String download(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try {
            // Stations answer the status line to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A non-200 answer becomes an IOException, which doInBackground reports as code -1.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + pageUrl);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The page is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
