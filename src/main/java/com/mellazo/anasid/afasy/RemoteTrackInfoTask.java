package com.mellazo.anasid.afasy;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's (http/https URL) or a local file's (path) artist, album and year; hands
 * null to the listener when it can't.
 */
final class RemoteTrackInfoTask extends TrackInfoTask2<String, TrackDetails> {
    private final DetailsListener listener;

    RemoteTrackInfoTask(DetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        // Only the first uri is read. An empty array throws before the try, so the catch does not
        // turn that into null.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // URLs use the header-map overload. The map is empty, so no extra headers are
                // sent.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readDetails(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        // After cancel the listener is never called, even if a result was read.
        if (!isCancelled()) {
            listener.onDetailsLoaded(details);
        }
    }
}
