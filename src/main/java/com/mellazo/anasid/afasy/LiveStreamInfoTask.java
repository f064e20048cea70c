/*
 * Turns a stream URL into a MetadataInfo for a MetadataListener2. doInBackground swaps the URL's
 * path for /7.html, reads up to about MAX_CHARS of the reply, strips the HTML tags and splits the
 * remaining text into six numbers and a title. onPostExecute passes the result on only if the task
 * was not cancelled. Each call opens and closes its own connection, so nothing is shared between
 * runs.
 */
package com.mellazo.anasid.afasy;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page (scheme://host:port/7.html of the stream's URL):
 * "current listeners,status,peak,max,unique,bitrate,song title" inside the HTML body. Any failure
 * gives MetadataInfo.empty().
 */
final class LiveStreamInfoTask extends TrackInfoTask2<String, MetadataInfo> {
    // The server answers with the stream itself unless the client looks like a browser.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_CHARS = 8192;

    private final MetadataListener2 listener;

    LiveStreamInfoTask(MetadataListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected MetadataInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            // Keeps the stream's scheme, host and port but drops its path; a URL with no explicit
            // port gives -1 here, which the URL constructor takes as the scheme's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return MetadataInfo.empty();
            }
            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int n;
                // The cap is checked before each read, so the page can exceed MAX_CHARS by up to
                // 1023 characters; a cancel stops the reading early.
                while (page.length() < MAX_CHARS && !isCancelled() && (n = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            String text = page.toString().replaceAll("<[^>]*>", "").trim();
            // The song title is the last field and may itself hold commas.
            String[] fields = text.split(",", 7);
            // For example "5,1,12,100,9,128,Artist - Song, Live" splits into 5, 1, 12, 100, 9, 128
            // and "Artist - Song, Live"; fewer than seven fields means the page is not a status
            // line.
            if (fields.length < 7) {
                return MetadataInfo.empty();
            }
            // A field that is not a number throws NumberFormatException, which the catch below
            // turns into the empty result.
            return new MetadataInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (Exception e) {
            return MetadataInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(MetadataInfo info) {
        if (!isCancelled()) {
            listener.onMetadata(info);
        }
    }
}
