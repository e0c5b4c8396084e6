/*
 * Runs the FileDownloader service under Robolectric against a LocalServer and checks both the
 * order of its broadcasts and the files it leaves. Calling onHandleIntent runs a request at once
 * on the test thread. Calling onStartCommand queues it to the service's own thread, so those tests
 * poll with Broadcasts.await. Each test gets a fresh server and service, and the broadcast
 * recorder is registered before any request is made.
 */
package com.calmera.mp3.alquran.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Extra keys the service reads, spelled out in full here.
     */
    private static final String EXTRA_FROM_URI = "com.calmera.mp3.alquran.offline.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.calmera.mp3.alquran.offline.extra.TIMESTAMP";
    /**
     * The bytes are only compared back after the download, so any content will do.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own server,
     * and tearDown stops it.
     */
    private final LocalServer server;
    private FileDownloader downloader;
    private Broadcasts broadcasts;
    private File dir;

    public FileDownloaderTest() throws Exception {
        server = new LocalServer();
    }

    @Before
    public void setUp() {
        // create() runs onCreate only, so nothing is started until the test calls onHandleIntent
        // or onStartCommand.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        broadcasts = new Broadcasts(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS
                , FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
        dir = downloader.getFilesDir();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Every request marks text/html as unacceptable; webPageIsAnErrorAndLeavesNoFile depends on
     * that.
     */
    private Intent request(String url, String toPath) {
        return new Intent(downloader, FileDownloader.class).putExtra(EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.PARAM_KEYS_TO_PATH, toPath)
                .putStringArrayListExtra("com.calmera.mp3.alquran.offline.extra.UNACCEPTABLE_MIME_TYPES"
                        , new ArrayList<>(Collections.singletonList("text/html")));
    }

    @Test
    public void downloadsToFileAndToFolder() throws Exception {
        final String url = server.serve("/audio/001.mp3", "audio/mpeg", AUDIO);
        final File file = new File(dir, "one.mp3");
        // The first target is a file path and the second is a directory. For the directory, the
        // test expects the name to come from the URL's last segment, 001.mp3.
        downloader.onHandleIntent(request(url, file.getPath()));
        downloader.onHandleIntent(request(url, dir.getPath()));

        // Each download is expected to send DOWNLOADING, PROGRESS and DOWNLOADED in that order.
        // Both requests ran synchronously, so all six broadcasts are already queued.
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS
                , FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_DOWNLOADING
                , FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED), broadcasts.actions());
        final File guessed = new File(dir, "001.mp3");
        // await returns the last DOWNLOADED broadcast, which is the folder download. Its path is
        // expected to be absolute.
        assertEquals(guessed.getAbsolutePath(), broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED)
                .getStringExtra(FileDownloader.PARAM_KEYS_TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(guessed.toPath()));
    }

    @Test
    public void missingParametersAreAnError() throws Exception {
        // A null URL, a null target and an intent with no extras at all must each end in one error
        // broadcast.
        downloader.onHandleIntent(request(null, dir.getPath()));
        downloader.onHandleIntent(request("http://127.0.0.1/a.mp3", null));
        downloader.onHandleIntent(new Intent(downloader, FileDownloader.class));

        assertEquals(Collections.nCopies(3, FileDownloader.BROADCAST_ERROR), broadcasts.actions());
        assertEquals(downloader.getString(R.string.error_invalid_parameters), lastError());
    }

    private String lastError() throws InterruptedException {
        return broadcasts.await(FileDownloader.BROADCAST_ERROR)
                .getStringExtra("com.calmera.mp3.alquran.offline.extra.ERROR_MESSAGE");
    }

    @Test
    public void webPageIsAnErrorAndLeavesNoFile() throws Exception {
        // The path ends in .mp3, but the content type is text/html with a charset parameter. The
        // download is expected to be refused because of the type, and the message must name that
        // type.
        final String url = server.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        final File file = new File(dir, "page.mp3");
        downloader.onHandleIntent(request(url, file.getPath()));

        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_ERROR), broadcasts.actions());
        assertTrue(lastError().contains("text/html"));
        assertFalse(file.exists());
    }

    @Test
    public void overwriteFalseKeepsExistingFile() throws Exception {
        final String url = server.serve("/audio/002.mp3", "audio/mpeg", AUDIO);
        final File file = new File(dir, "002.mp3");
        Files.write(file.toPath(), "kept".getBytes());
        // With overwrite off and the file already present, the test expects no download at all:
        // only DOWNLOADED is sent and the old bytes are kept.
        downloader.onHandleIntent(request(url, file.getPath()).putExtra(FileDownloader.PARAM_KEYS_OVERWRITE, false));

        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADED), broadcasts.actions());
        assertArrayEquals("kept".getBytes(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelStopsOnlyTheRunningDownload() throws Exception {
        // Holds back the last part of the slow body until the test releases it.
        final CountDownLatch release = new CountDownLatch(1);
        final String url = server.serve("/slow.mp3", exchange -> {
            // 3 << 20 declares 3 MiB. Only 2 << 20, or 2 MiB, is sent at first; the last 1 << 20
            // follows after release or after ten seconds.
            exchange.sendResponseHeaders(200, 3 << 20);
            exchange.getResponseBody().write(new byte[2 << 20]);
            exchange.getResponseBody().flush();
            try {
                release.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[1 << 20]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        final File file = new File(dir, "slow.mp3");
        // Started as the host starts it, so the download runs on the service's own thread.
        downloader.onStartCommand(request(url, file.getPath()).putExtra(EXTRA_TIMESTAMP, 1000L), 0, 1);
        final File queued = new File(dir, "queued.mp3");
        downloader.onStartCommand(request(server.serve("/queued.mp3", "audio/mpeg", AUDIO), queued.getPath()), 0, 2);
        // Once the first 2 MiB are reported the download waits on the server, so nothing else ends it.
        broadcasts.await(FileDownloader.BROADCAST_PROGRESS);

        final Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        // A URL with an added query does not match the running download.
        downloader.onStartCommand(new Intent(cancel).putExtra(EXTRA_FROM_URI, url + "?other"), 0, 3);
        // The right URL with timestamp 900 still does not match the running download, which was
        // started with 1000.
        downloader.onStartCommand(new Intent(cancel).putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_TIMESTAMP, 900L), 0, 4);
        assertFalse(broadcasts.actions().contains(FileDownloader.BROADCAST_CANCELLED));
        // A cancel with a matching URL and timestamp is expected to broadcast CANCELLED straight
        // from onStartCommand, and the service is not expected to stop itself.
        downloader.onStartCommand(new Intent(cancel).putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_TIMESTAMP, 1000L), 0, 5);
        assertEquals(1, Collections.frequency(broadcasts.actions(), FileDownloader.BROADCAST_CANCELLED));
        assertFalse(shadowOf(downloader).isStoppedBySelf());

        // Once released, the running download reads on. The loop waits up to 200 × 50 ms for the
        // second CANCELLED, and the partial file must be gone.
        release.countDown();
        for (int i = 0; i < 200 && Collections.frequency(broadcasts.actions(), FileDownloader.BROADCAST_CANCELLED) < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, Collections.frequency(broadcasts.actions(), FileDownloader.BROADCAST_CANCELLED));
        assertFalse(file.exists());
        // The download queued behind the cancelled one still runs to the end.
        assertEquals(queued.getAbsolutePath(), broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED)
                .getStringExtra(FileDownloader.PARAM_KEYS_TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(queued.toPath()));

        // The queue hands each cancel to onHandleIntent later: it broadcasts nothing then.
        final int count = broadcasts.actions().size();
        downloader.onHandleIntent(new Intent(cancel).putExtra(EXTRA_FROM_URI, url));
        assertEquals(count, broadcasts.actions().size());
        // A cancel with no extras at all cancels whatever runs.
        downloader.onStartCommand(new Intent(cancel), 0, 6);
        assertEquals(3, Collections.frequency(broadcasts.actions(), FileDownloader.BROADCAST_CANCELLED));
    }
}
