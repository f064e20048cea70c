/*
 * Checks the three track-info tasks: the live-stream task against a local MediaStubServer, and the
 * asset and remote tasks against metadata seeded into ShadowMediaMetadataRetriever. Each task
 * reports through a listener that stores its result in one shared slot. await() waits for the
 * task's background work, idles the main looper so the callback runs, and returns that slot.
 */
package com.mellazo.anasid.afasy;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.util.concurrent.TimeUnit;
import media.MediaStubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * One-element array so the lambdas can store a result; both listeners write the same slot.
     */
    private final Object[] got = new Object[1];
    private final MetadataListener2 live = info -> got[0] = info;
    private final DetailsListener details = d -> got[0] = d;

    private Object await(AsyncTask<?, ?, ?> task) throws Exception {
        // Throws TimeoutException if the background part takes more than 20 seconds.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        return got[0];
    }

    @Test
    public void liveStreamStatusPageIsParsed() throws Exception {
        // Port 0 lets the system choose a free port, which getPort() then reports.
        MediaStubServer server = MediaStubServer.start(0);
        try {
            MetadataInfo info = (MetadataInfo) await(new LiveStreamInfoTask(live).execute("http://127.0.0.1:" + server.getPort() + "/live"));
            assertNotSame(MetadataInfo.empty(), info);
            // The expected values match the stub's /7.html line "3,1,10,100,2,128,Stub Song", in
            // the order current, status, peak, max, unique, bitrate, title.
            assertEquals("3 1 10 100 2 128 Stub Song", info.getCurrentListeners() + " " + info.getStatus() + " " + info.getPeakListeners() + " "
                    + info.getMaxListeners() + " " + info.getUniqueListeners() + " " + info.getBitrate() + " " + info.getSongTitle());
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverDownGivesTheEmptyInfo() throws Exception {
        MediaStubServer server = MediaStubServer.start(0);
        // Stopping first leaves the port closed, so the connection fails; the task must then give
        // exactly the shared empty instance.
        server.stop();
        assertSame(MetadataInfo.empty(), await(new LiveStreamInfoTask(live).execute("http://127.0.0.1:" + server.getPort() + "/live")));
    }

    @Test
    public void assetDetailsComeBack() throws Exception {
        File file = File.createTempFile("track", ".wav");
        // The data source below is built from the same descriptor with offset 0 and length 0, so
        // the seeded artist and year are found when the task reads fd.
        AssetFileDescriptor fd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");
        TrackDetails d = (TrackDetails) await(new AssetTrackInfoTask(details).execute(fd));
        // No album was seeded, so the expected text has nothing between the two bars.
        assertEquals("Band||2019", d.getArtist() + "|" + d.getAlbum() + "|" + d.getYear());
    }

    @Test
    public void remoteDetailsComeBackAndAFailureGivesNull() throws Exception {
        String uri = "http://127.0.0.1:8765/audio/one.wav";
        // Metadata is keyed by the URI string the task is given.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri), METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri), METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri), METADATA_KEY_YEAR, "2001");
        TrackDetails d = (TrackDetails) await(new RemoteTrackInfoTask(details).execute(uri));
        assertEquals("Singer|Record|2001", d.getArtist() + "|" + d.getAlbum() + "|" + d.getYear());

        // Makes reading this source throw. got[0] still holds the previous details, so a null here
        // proves the listener was called with null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.wav"), new IllegalArgumentException());
        assertNull(await(new RemoteTrackInfoTask(details).execute("/missing.wav")));
    }
}
