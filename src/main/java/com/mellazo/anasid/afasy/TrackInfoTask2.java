package com.mellazo.anasid.afasy;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the track info tasks (LiveStreamInfoTask, AssetTrackInfoTask,
 * RemoteTrackInfoTask): the type of the activities' field that onDestroy and the loading dialog's
 * cancel listener cancel.
 */
abstract class TrackInfoTask2<P, R> extends AsyncTask<P, Void, R> {

    /** Artist, album and year of the retriever's source. */
    static TrackDetails readDetails(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for an absent tag; TrackDetails turns it into "".
        return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Called from finally blocks. An exception escaping here would replace the task's
            // result, so it is swallowed.
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }
}
