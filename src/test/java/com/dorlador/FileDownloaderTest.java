/*
 * Drives the download path of AudioCacheService against a local HTTP server started by
 * host.serve(). The tests check the files written to the cache directory, the entry states, the
 * download notification and the result broadcasts. Downloads are started by direct calls, by
 * DOWNLOAD and DELETE commands and through ResultLoader, and each test polls with host.await until
 * the broadcasts or states it expects arrive. Server paths under /slow/ are used where a test has
 * to observe a download in progress. Fetched files are compared byte for byte with their copies in
 * AndroidHost.AUDIO.
 */
package com.dorlador;

import static com.dorlador.AudioCacheServiceTest.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    /**
     * Extras for the source URL and for the written file's path, used in download commands and
     * broadcasts.
     */
    static final String FROM_URI = P + "extra.FROM_URI";
    static final String TO_PATH = P + "extra.TO_PATH";
    static final String DOWNLOADED = P + "AudioCache.broadcast.DOWNLOADED";

    @Rule
    public final AndroidHost host = new AndroidHost();

    AudioCacheService service;

    String base;

    @Before
    public void setUp() throws Exception {
        service = host.service(AudioCacheService.class);
        // Base URL of the test server; the paths appended below choose the served file.
        base = host.serve();
    }

    @Test
    public void downloadFetchesTheFileOnceUnlessOverwriteIsAsked() throws Exception {
        // Both outcomes land in one list in arrival order, so the action at each index tells how
        // that download ended.
        List<Intent> results = host.broadcasts(DOWNLOADED,
            P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        String url = base + "/slow/morning.wav";
        assertTrue(service.download(url));
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // The notification with id audio_download_notification must show progress above zero while
        // the slow download runs.
        host.await(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return (shown != null) && (shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        });
        host.await(() -> results.size() == 1);

        String path = service.getItemPath(url);
        assertEquals(path, results.get(0).getStringExtra(TO_PATH));
        assertArrayEquals(Files.readAllBytes(new File(AndroidHost.AUDIO, "morning.wav").toPath()),
            Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, service.getItem(url).state);
        // Foreground mode has ended once the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Downloading a URL that is already done starts no service and answers ALREADY_IN_CACHE.
        assertTrue(service.download(url));
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.await(() -> results.size() == 2);
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", results.get(1).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // With the second argument true, the file is fetched again despite the cached copy, so a
        // service start is queued and DOWNLOADED follows.
        assertTrue(service.downloadFile(url, true, false, null));
        assertNotNull(shadowOf(host.app).peekNextStartedService());
        host.await(() -> results.size() == 3);
        assertEquals(DOWNLOADED, results.get(2).getAction());

        // Another URL of the same file name gets a path of its own.
        assertTrue(service.download(base + "/morning.wav"));
        host.await(() -> results.size() == 4);
        // morning.wav is already taken by the file from the /slow/ URL, so this one is written as
        // morning-1.wav.
        assertTrue(results.get(3).getStringExtra(TO_PATH).endsWith("/morning-1.wav"));
    }

    @Test
    public void aMissingFileOrAnHtmlPageEndsInAnErrorAndLeavesNoFile() {
        List<Intent> errors = host.broadcasts(P + "AudioCache.broadcast.ERROR");
        // Both a 404 and an HTML content type count as failures.
        String[] urls = {base + "/missing.wav", base + "/page.html"};
        for (String url : urls) {
            service.download(url);
        }
        host.await(() -> errors.size() == 2);

        // The FILE extra of the ERROR broadcast carries the failure text: the status code in one
        // case, the content type in the other.
        assertTrue(errors.get(0).getStringExtra(P + "extra.FILE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.FILE").contains("text/html"));
        for (String url : urls) {
            assertEquals(CacheItem.DownloadState.ERROR, service.getItem(url).state);
            // No partial file is left at the path the entry was given.
            assertFalse(new File(service.getItemPath(url)).exists());
        }
    }

    @Test
    public void cancelDownloadStopsTheDownloadInProgress() {
        String url = base + "/slow/evening.wav";
        final int[] code = new int[1];
        // Started through ResultLoader so that the listener reports the cancellation code; only
        // onError records anything.
        new ResultLoader(host.app, service).load(new AudioItem(url, "", "", ""),
            new ResultLoader.ResultListener() {
                @Override
                public void onResult(LoadResult loadResult) {
                }

                @Override
                public void onError(String errMsg, int errCode) {
                    code[0] = errCode;
                }
            });
        // The cancel comes only after the entry reaches DOWNLOADING, so it stops a transfer
        // already running.
        host.await(() -> service.getItem(url).state == CacheItem.DownloadState.DOWNLOADING);

        service.cancelDownload(url);
        host.await(() -> code[0] == ResultLoader.ERROR_CANCELLED);
        assertEquals(CacheItem.DownloadState.CANCELLED, service.getItem(url).state);
        assertFalse(new File(service.getItemPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndDeleteCommandsDoAsTheCalls() {
        List<Intent> downloaded = host.broadcasts(DOWNLOADED);
        List<Intent> deleted = host.broadcasts(P + "AudioCache.broadcast.DELETED");
        String url = base + "/night.wav";
        // DOWNLOAD and DELETE carry the URL in FROM_URI and end in the same broadcasts as download
        // and deleteItem.
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD")
            .setClass(host.app, AudioCacheService.class).putExtra(FROM_URI, url));
        host.await(() -> downloaded.size() == 1);
        File file = new File(service.getItemPath(url));
        assertTrue(file.exists());

        host.app.startService(new Intent(P + "AudioCache.action.DELETE")
            .setClass(host.app, AudioCacheService.class).putExtra(FROM_URI, url));
        host.await(() -> deleted.size() == 1);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void autoplaySendsThePendingIntentWhenTheDownloadIsDone() {
        Intent play = new Intent("com.dorlador.test.PLAY");
        // Arguments: no refetch, the third flag on, and an immutable broadcast PendingIntent that
        // the service must send once the download is done.
        service.downloadFile(base + "/morning.wav", false, true,
            PendingIntent.getBroadcast(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        // Searches all sent broadcasts, because host.broadcasts was never subscribed to the PLAY
        // action.
        host.await(() -> shadowOf(host.app).getBroadcastIntents().stream()
            .anyMatch(sent -> play.getAction().equals(sent.getAction())));
    }

    @Test
    public void aDownloadForAnEarlierCacheIsRecordedInThatCachesFile() throws Exception {
        List<Intent> downloaded = host.broadcasts(DOWNLOADED);
        String url = base + "/evening.wav";
        // The cache is switched while the download runs, so the result must be recorded in the
        // file of "earlier" and not among the entries of "later".
        service.selectCache("earlier");
        service.download(url);
        service.selectCache("later");
        host.await(() -> downloaded.size() == 1);

        String path = downloaded.get(0).getStringExtra(TO_PATH);
        assertTrue(new File(path).exists());
        assertFalse(service.hasItem(url));
        // AudioCacheMap.read loads the saved cache file straight from storage, without going
        // through the service.
        AudioCacheMap earlier = AudioCacheMap.read(host.app, "earlier");
        assertTrue(earlier.isDownloaded(url));
        assertEquals(path, earlier.getPath(url));
    }
}
