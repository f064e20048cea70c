/*
 * Requests queue for one worker thread, except that onStartCommand first inspects CANCEL on the
 * main thread: if its URI is the download in progress, it sets cancelledUri, which the copy loop
 * checks between reads. A download broadcasts DOWNLOADING and refuses an existing target unless
 * OVERWRITE is set. It then checks the HTTP status and the content type against the refused list
 * and streams the body to the file. It ends with DOWNLOADED (carrying AUTOPLAY), CANCELLED or
 * ERROR, and deletes the file after a cancel or an error.
 */
package com.mellazo.anasid.afasy;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread, and reports
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. CANCEL is acted on earlier, on the main
 * thread, in onStartCommand: it stops the download of the same URI that is running.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.mellazo.anasid.afasy.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.mellazo.anasid.afasy.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mellazo.anasid.afasy.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.mellazo.anasid.afasy.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mellazo.anasid.afasy.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.mellazo.anasid.afasy.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mellazo.anasid.afasy.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mellazo.anasid.afasy.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.mellazo.anasid.afasy.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.mellazo.anasid.afasy.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mellazo.anasid.afasy.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mellazo.anasid.afasy.extra.ERROR_MESSAGE";

    /** URI being downloaded on the worker thread, and the URI a CANCEL asked to stop. */
    private volatile String currentUri;
    /**
     * Both fields are volatile because the main thread reads currentUri and writes cancelledUri
     * while the worker thread uses them.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A CANCEL for a URI that is not downloading right now is ignored; a queued request
            // for that URI still runs later.
            if (uri.equals(currentUri)) {
                cancelledUri = uri;
            }
        }
        // CANCEL still goes into the queue, where onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing to do for CANCEL here: it was handled in onStartCommand
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        currentUri = fromUri;
        // Clears a cancel aimed at an earlier download of the same URI, so that it does not stop
        // this one.
        cancelledUri = null;
        broadcast(BROADCAST_DOWNLOADING, fromUri, toPath, null);

        final File file = new File(toPath);
        // An existing file is left alone: this return comes before the delete below.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            currentUri = null;
            broadcast(BROADCAST_ERROR, fromUri, null, "File exists: " + toPath);
            return;
        }
        HttpURLConnection connection = null;
        String error = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            final int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Keeps only the media type, lowercased, because the refused list is matched against
            // that; for example "Audio/MPEG; charset=x" becomes "audio/mpeg", and a missing header
            // gives "".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Any status outside 200 to 299, such as 304 or 404, becomes the error text, and no
            // body is read.
            if (code < 200 || code > 299) {
                error = "HTTP " + code + " for " + fromUri;
            }
            else if (refused.contains(type)) {
                error = "Refused content type " + type + " for " + fromUri;
            }
            else {
                final byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // The check comes before each write, so a cancel drops at most the 8192
                        // bytes just read.
                        if (fromUri.equals(cancelledUri)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
        catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure becomes the message, including a malformed URL or a
            // connection that fails the cast to HttpURLConnection.
            error = e.toString();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared on every path, so a later CANCEL for this URI no longer matches.
            currentUri = null;
        }

        if (cancelled || error != null) {
            // A partial file is never left behind
            file.delete();
        }
        // Cancel wins when both are set: a break sets cancelled, but closing the streams
        // afterwards can still set error.
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, fromUri, null, null);
        }
        else if (error != null) {
            broadcast(BROADCAST_ERROR, fromUri, null, error);
        }
        else {
            final Intent done = new Intent(BROADCAST_DOWNLOADED);
            done.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // Of the final replies, only success carries TO_PATH; CANCELLED and ERROR pass null
            // for it.
            send(done, fromUri, toPath, null);
        }
    }

    private void broadcast(final String action, final String fromUri, final String toPath, final String message) {
        send(new Intent(action), fromUri, toPath, message);
    }

    /**
     * Null values are left out, so receivers find TO_PATH and ERROR_MESSAGE only when they apply.
     */
    private void send(final Intent intent, final String fromUri, final String toPath, final String message) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        if (toPath != null) {
            intent.putExtra(EXTRA_TO_PATH, toPath);
        }
        if (message != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        sendBroadcast(intent);
    }
}
