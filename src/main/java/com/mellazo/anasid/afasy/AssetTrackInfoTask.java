/*
 * Reads an asset's artist, album and year with MediaMetadataRetriever from the descriptor's byte
 * range, off the caller's thread, and hands the result to the listener; any failure gives null,
 * and a cancelled task delivers nothing.
 */
package com.mellazo.anasid.afasy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled asset's artist, album and year; hands null to the listener when it can't.
 */
final class AssetTrackInfoTask extends TrackInfoTask2<AssetFileDescriptor, TrackDetails> {
    private final DetailsListener listener;

    AssetTrackInfoTask(DetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset lies inside the packed file, so the start offset and length select its
            // bytes; the bare file descriptor would cover the whole archive.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readDetails(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            // This runs after success and failure alike, so the retriever and the descriptor are
            // freed even when setDataSource throws.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        // A cancelled task's result is dropped, not delivered.
        if (!isCancelled()) {
            listener.onDetailsLoaded(details);
        }
    }
}
