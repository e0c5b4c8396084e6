/*
 * Robolectric tests that drive AudioCacheService through its bound API and start commands.
 * Robolectric only records started services, so each IntentService the service starts is taken
 * from the queue and run by hand. Downloads come from LocalServer, and results are seen as local
 * broadcasts collected by Broadcasts. Several tests change the current file between starting work
 * and running it, to check that results go to the file the work was started for.
 */
package com.calmera.mp3.alquran.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and broadcast name used below, for example PREFIX +
     * "action.DOWNLOAD".
     */
    private static final String PREFIX = "com.calmera.mp3.alquran.offline.AudioCache.";
    private static final String EXTRA_FROM_URI = "com.calmera.mp3.alquran.offline.extra.FROM_URI";
    private static final String EXTRA_FILENAME = "com.calmera.mp3.alquran.offline.extra.FILENAME";

    private final LocalServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheApi api;
    private Broadcasts broadcasts;

    /**
     * JUnit builds a new instance for each test, so each test gets its own server.
     */
    public AudioCacheServiceTest() throws Exception {
        server = new LocalServer();
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        // Only onCreate runs here; the service is then bound in-process, and its ServiceBinder
        // yields the API.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(service, AudioCacheService.class))).getService();
        // Broadcasts is given the six result actions the tests wait for.
        broadcasts = new Broadcasts(PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.ALREADY_IN_CACHE"
                , PREFIX + "broadcast.DELETED", PREFIX + "broadcast.SAVED", PREFIX + "broadcast.LOADED"
                , PREFIX + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: the service's receivers must not hear the next.
        controller.destroy();
        server.close();
    }

    /** Runs the service that was started next, as the host would. */
    private void runNextStarted(Class<? extends IntentService> type) {
        // Takes the oldest start request not yet taken, so calls must follow the order in which
        // things were started. The assert fails when a different service was started next.
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // handleIntent runs onHandleIntent synchronously on the test thread, right after onCreate.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    @Test
    public void downloadsOnceIntoCacheAndDeletes() throws Exception {
        final String url = server.serve("/quran/001.mp3", "audio/mpeg", new byte[] {1, 2, 3});
        // downloadFile only queues a FileDownloader start; nothing is fetched until runNextStarted
        // runs it.
        assertTrue(api.downloadFile(url));
        runNextStarted(FileDownloader.class);
        final String path = broadcasts.await(PREFIX + "broadcast.DOWNLOADED").getStringExtra("com.calmera.mp3.alquran.offline.extra.TO_PATH");
        // Any AudioCacheMap computes the same directory, so a fresh map serves to check where the
        // file landed.
        assertEquals(new AudioCacheMap(null).getDirectory(), new File(path).getParent());
        assertTrue(new File(path).exists());
        assertTrue(api.isCached(url));

        // The second request is answered from the cache: no downloader is started, and the service
        // leaves the foreground.
        assertTrue(api.downloadFile(url));
        broadcasts.await(PREFIX + "broadcast.ALREADY_IN_CACHE");
        assertTrue(shadowOf(service).isForegroundStopped());

        // Commands go straight to onStartCommand, as the system would deliver them after
        // startService.
        service.onStartCommand(action("DELETE").putExtra(EXTRA_FROM_URI, url), 0, 1);
        broadcasts.await(PREFIX + "broadcast.DELETED");
        assertFalse(new File(path).exists());
        assertFalse(api.isCached(url));
    }

    @Test
    public void overwriteFetchesACachedFileAgain() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        // Each request answers with its sequence number as the one body byte, so the file's
        // content shows which fetch wrote it.
        final String url = server.serve("/quran/005.mp3", exchange -> {
            final byte[] body = {(byte) requests.incrementAndGet()};
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.downloadFile(url);
        runNextStarted(FileDownloader.class);
        // OVERWRITE makes the service fetch a URL it already has cached; byte 2 in the file proves
        // the second fetch replaced the first.
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA_FROM_URI, url)
                .putExtra("com.calmera.mp3.alquran.offline.extra.OVERWRITE", true), 0, 1);
        runNextStarted(FileDownloader.class);

        assertEquals(2, Collections.frequency(broadcasts.actions(), PREFIX + "broadcast.DOWNLOADED"));
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(new File(api.getCachePath(url)).toPath()));
        assertTrue(api.isCached(url));
    }

    @Test
    public void savesAndLoadsTheCurrentFile() throws Exception {
        service.setCurrentFile("cache.dat", false);
        // setCurrentFile starts an AudioCacheLoader; running it here leaves no start request in
        // the queue for the next runNextStarted.
        runNextStarted(AudioCacheLoader.class);
        final String url = "http://127.0.0.1/quran/002.mp3";
        api.setCompleted(url, true);
        api.setProgress(url, 100);
        api.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);

        service.onStartCommand(action("SAVE_CACHE"), 0, 1);
        runNextStarted(AudioCacheSaver.class);
        broadcasts.await(PREFIX + "broadcast.SAVED");
        // Cleared in memory after the save, so the reload must restore completed from the file.
        api.setCompleted(url, false);
        service.onStartCommand(action("LOAD_CACHE"), 0, 2);
        runNextStarted(AudioCacheLoader.class);
        broadcasts.await(PREFIX + "broadcast.LOADED");

        // Completed, progress and status all came back through write and read.
        assertTrue(api.isCached(url));
        assertEquals(100, api.getCacheItem(url).progress);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, api.getCacheItem(url).status);
    }

    @Test
    public void downloadForAnEarlierFileIsRecordedThere() throws Exception {
        final String url = server.serve("/quran/003.mp3", "audio/mpeg", new byte[] {3});
        // The download is requested while old.dat is current and runs only after new.dat has
        // become current.
        service.setCurrentFile("old.dat", false);
        runNextStarted(AudioCacheLoader.class);
        api.downloadFile(url);
        service.setCurrentFile("new.dat", false);
        // The FileDownloader request was queued before the loader's, so it is taken out first to
        // let the loader run next.
        final Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        runNextStarted(AudioCacheLoader.class);
        // onHandleIntent is called directly because this request was already taken from the queue.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(download);
        broadcasts.actions();
        // The finished download starts an updater for old.dat, the file it was requested for,
        // rather than writing into new.dat.
        runNextStarted(AudioCacheUpdater.class);
        broadcasts.await(PREFIX + "broadcast.DOWNLOADED");
        assertFalse(api.isTracked(url));

        // Clearing the registration means the check below sees only the map the loader reads back
        // from the file the updater saved.
        AudioCacheService.registerCacheMap("old.dat", null);
        final Intent load = new Intent(service, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "old.dat");
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        assertTrue(AudioCacheService.getCacheMap("old.dat").isCached(url));
    }

    @Test
    public void downloaderErrorMarksTheItem() throws Exception {
        // An HTML response is an unacceptable type, so the downloader fails and the error text
        // names text/html.
        final String url = server.serve("/quran/page.mp3", "text/html", "<html></html>".getBytes());
        api.downloadFile(url);
        runNextStarted(FileDownloader.class);

        assertTrue(broadcasts.await(PREFIX + "broadcast.ERROR").getStringExtra("com.calmera.mp3.alquran.offline.extra.FILE")
                .contains("text/html"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, api.getCacheItem(url).status);

        // Failing after the current file changed to one that doesn't track it, it still ends.
        service.setCurrentFile("before.dat", false);
        runNextStarted(AudioCacheLoader.class);
        api.downloadFile(url);
        service.setCurrentFile("after.dat", false);
        final Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(download);
        broadcasts.actions();
        // No request is left pending for the URL and the foreground ends, even though no tracked
        // item could be marked.
        assertFalse(service.isPending(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(api.isTracked(url));
    }

    @Test
    public void missingCacheFileIsAnError() throws Exception {
        // missing.dat was never written, so loading it ends in ERROR with an empty FILE extra.
        service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA_FILENAME, "missing.dat"), 0, 1);
        runNextStarted(AudioCacheLoader.class);
        assertEquals("", broadcasts.await(PREFIX + "broadcast.ERROR").getStringExtra("com.calmera.mp3.alquran.offline.extra.FILE"));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherFile() throws Exception {
        final String url = "http://127.0.0.1/quran/004.mp3";
        // other.dat gets a completed URL and is saved; main.dat then becomes current without that
        // URL.
        service.setCurrentFile("other.dat", false);
        runNextStarted(AudioCacheLoader.class);
        api.setCompleted(url, true);
        service.onStartCommand(action("SAVE_CACHE"), 0, 1);
        runNextStarted(AudioCacheSaver.class);
        service.setCurrentFile("main.dat", false);
        runNextStarted(AudioCacheLoader.class);
        assertFalse(api.isCached(url));

        // MERGE_AND_DELETE has the service fold other.dat's map into the current one and then
        // delete other.dat.
        final Intent merge = new Intent(service, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "other.dat")
                .putExtra("com.calmera.mp3.alquran.offline.extra.MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class, merge).create().get().onHandleIntent(merge);
        assertEquals("other.dat", broadcasts.await(PREFIX + "broadcast.LOADED").getStringExtra(EXTRA_FILENAME));
        assertTrue(api.isCached(url));
        assertTrue(AudioCacheService.isNotFound(service, "other.dat"));
        // The file is deleted asynchronously, so the test polls up to 200 times at 50 ms, ten
        // seconds in all, before asserting.
        for (int i = 0; i < 200 && service.getFileStreamPath("other.dat").exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(service.getFileStreamPath("other.dat").exists());
    }
}
