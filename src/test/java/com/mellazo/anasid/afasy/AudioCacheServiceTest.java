/*
 * Drives a real AudioCacheService by calling onStartCommand with its action intents, against a
 * stub server on a free port. The service answers a command by starting another service. The
 * helpers take that intent from Robolectric's started-service queue, build the IntentService it
 * names and run it, then idle the main looper so status updates and broadcasts arrive. The tests
 * check item status, the cache file and the broadcast actions for download and delete, for refused
 * and missing downloads, for cancelling, and for saving the cache and loading it back.
 */
package com.mellazo.anasid.afasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import media.MediaStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** AudioCacheService driven by its intents; the services it starts are run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the action, extra and broadcast names; command and broadcast build full names from
     * it, e.g. P + "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.mellazo.anasid.afasy.";
    private MediaStubServer server;
    private AudioCacheService service;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub take any free port, and base carries the port it got.
        server = MediaStubServer.start(0);
        base = "http://127.0.0.1:" + server.getPort();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void command(AudioCacheService s, String action, String extra, String value) {
        Intent i = new Intent(P + "AudioCache.action." + action);
        i.putExtra(P + "extra." + extra, value);
        // Calls onStartCommand directly, with flags 0 and start id 1, rather than going through
        // startService.
        s.onStartCommand(i, 0, 1);
    }

    /** The next service AudioCacheService started, created and ready to handle its intent. */
    @SuppressWarnings("unchecked")
    private static IntentServiceController<?> started() throws Exception {
        // Takes the next queued start, so each call uses up one intent; its component names the
        // class to build.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends IntentService> c = (Class<? extends IntentService>)Class.forName(i.getComponent().getClassName());
        return Robolectric.buildIntentService(c, i).create();
    }

    private static void runStarted() throws Exception {
        // handleIntent runs onHandleIntent on this thread, so the work is done before the looper
        // is idled.
        started().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 tries 10 ms apart, idling the main looper between them so posted updates reach
        // the service; the final assert fails the test on a timeout.
        for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean broadcast(String action) {
        // True if any broadcast sent so far had the full action, e.g. DOWNLOADED becomes
        // com.mellazo.anasid.afasy.AudioCache.broadcast.DOWNLOADED.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> (P + "AudioCache.broadcast." + action).equals(i.getAction()));
    }

    private String download(String path) throws Exception {
        String uri = base + path;
        command(service, "DOWNLOAD", "FROM_URI", uri);
        runStarted();
        return uri;
    }

    @Test
    public void downloadsIntoTheCacheThenDeletes() throws Exception {
        String uri = download("/audio/episode1.wav");
        assertTrue(broadcast("DOWNLOADED"));
        assertEquals(CacheState.DOWNLOADED, service.getItemStatus(uri));
        assertTrue(service.isCached(uri));
        File file = new File(service.getItemPath(uri));
        // The stub's episode1.wav is 16044 bytes, so the length shows that the whole body reached
        // the file.
        assertEquals(16044, file.length());

        command(service, "DELETE", "FROM_URI", uri);
        // The delete completes asynchronously, so the test waits for READY before checking the
        // file.
        waitFor(() -> service.getItemStatus(uri) == CacheState.READY);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertTrue(broadcast("DELETED"));
    }

    @Test
    public void refusedTypeAndMissingFileEndInError() throws Exception {
        for (String path : new String[] {"/page.html", "/audio/missing.mp3"}) {
            String uri = download(path);
            assertEquals(CacheState.ERROR, service.getItemStatus(uri));
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        // Checked once after the loop, so an ERROR broadcast from either download satisfies it.
        assertTrue(broadcast("ERROR"));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String uri = base + "/live";
        command(service, "DOWNLOAD", "FROM_URI", uri);
        // started as Android starts it: the download runs on the IntentService's worker thread
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        IntentService downloader = Robolectric.buildIntentService(FileDownloader.class, start).create().get();
        // onStartCommand hands the intent to the IntentService's worker thread, so the download
        // runs alongside the test instead of blocking it.
        downloader.onStartCommand(start, 0, 1);
        waitFor(() -> service.getItemStatus(uri) == CacheState.DOWNLOADING);

        // The cancel arrives as another started intent, delivered to the same downloader instance,
        // as Android would deliver it to a running service.
        service.cancelDownload(uri);
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        downloader.onStartCommand(cancel, 0, 2);
        waitFor(() -> service.getItemStatus(uri) == CacheState.CANCELLED);
        // A cancelled download must leave no partial file behind.
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        // no file yet: LOADED with an empty map, and the name becomes the save target
        command(service, "LOAD_CACHE", "FILENAME", "t.dat");
        runStarted();
        assertTrue(broadcast("LOADED"));
        assertEquals("t.dat", service.queuedSaveFile);

        String uri = base + "/audio/a.wav";
        // The entry is set by hand, so the saved path, the cached flag, progress 42 and DOWNLOADED
        // are all known values.
        service.setItemPath(uri, "/x/a.wav");
        service.setItemFlag(uri, true);
        service.setItemProgressStatus(uri, 42, CacheState.DOWNLOADED);
        command(service, "SAVE_CACHE", "FILENAME", "t.dat");
        runStarted();
        assertTrue(broadcast("SAVED"));

        // A second instance, so the values it returns below can only come from loading t.dat.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        command(other, "LOAD_CACHE", "FILENAME", "t.dat");
        runStarted();
        assertTrue(other.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, other.getItemStatus(uri));
        assertEquals("/x/a.wav", other.getItemPath(uri));
        assertEquals(42, other.getCacheItem(uri).progress);
    }
}
