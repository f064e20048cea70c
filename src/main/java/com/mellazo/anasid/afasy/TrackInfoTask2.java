package com.mellazo.anasid.afasy;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the track info tasks (LiveStreamInfoTask, AssetTrackInfoTask,
 * RemoteTrackInfoTask): the type of the activities' field that onDestroy and the loading dialog's
 * cancel listener cancel.
 */
abstract class TrackInfoTask2<P, R> extends AsyncTask<P, Void, R> {

    /** Artist (album artist when absent), album and year (first 4 chars of the date when absent). */
    static TrackDetails readDetails(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date != null) {
                year = date.length() > 4 ? date.substring(0, 4) : date;
            }
        }
        return new TrackDetails(artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }
}
