/*
 * Robolectric tests of AudioCacheService, which is started and bound through AndroidHost and
 * downloads from an HttpServer on a free loopback port. The request path picks the server's
 * behaviour: an HTML content type, a 404, a dropped connection, a body shorter than declared, a
 * slow 100-chunk body, or a plain 1000-byte file. A local receiver records every AudioCache
 * broadcast, and for each FileDownloader progress broadcast it records the notification's
 * progress. Each test uses waitFor to pump the host until the broadcasts or statuses it needs
 * appear. The last test checks AudioCacheMap on its own, without the service.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.privilor.sherifmostafaquran.mustaphacherif.CacheItem.Status.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The audio cache driven as Android drives it; downloads come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.privilor.sherifmostafaquran.mustaphacherif.";
    /**
     * Actions, broadcasts and extras are all named from PREFIX; for example EXTRA + "FROM_URI"
     * gives PREFIX + "extra.FROM_URI".
     */
    private static final String EXTRA = PREFIX + "extra.";
    private static final String CURRENT = "current.cache", OTHER = "other.cache";
    /**
     * Only the length, 1000, matters: file sizes and progress maxima are compared with it.
     */
    private static final byte[] AUDIO = new byte[1000];

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Each entry is the notification's progress, then its maximum, then the broadcast's
     * PROGRESS_BYTES extra, or -1 without one.
     */
    private final List<long[]> progress = new ArrayList<>();
    /**
     * Server threads append to this while the test thread reads it, so it is a
     * CopyOnWriteArrayList; the two broadcast lists are filled on the main looper, which the test
     * thread runs itself.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The notification is read when each progress broadcast arrives, so a progress entry
            // pairs the notification's state with that broadcast's byte count.
            if (!intent.getAction().endsWith("PROGRESS")) broadcasts.add(intent);
            else progress.add(new long[] {downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS),
                    downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX),
                    intent.getLongExtra(EXTRA + "PROGRESS_BYTES", -1)});
        }
    };
    private HttpServer server;
    private AndroidHost host;
    private AudioCacheService service;
    private AudioCacheHost cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets the slow body run while other requests are answered.
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            final String name = exchange.getRequestURI().getPath();
            requests.add(name + " " + exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type",
                    name.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            final boolean slow = name.equals("/slow.mp3"), broken = name.equals("/broken.mp3");
            exchange.sendResponseHeaders(name.equals("/missing.mp3") ? 404 : 200,
                    slow || broken ? 0 : name.equals("/short.mp3") ? 2 * AUDIO.length : AUDIO.length);
            final OutputStream body = exchange.getResponseBody();
            // The slow file sends 100 chunks 100 ms apart, about 10 seconds, so it is still
            // running while a test checks the state.
            for (int chunk = 0; chunk < (slow ? 100 : 1); chunk++) {
                body.write(AUDIO);
                body.flush();
                // Thrown before the body is closed: the connection drops mid-file.
                if (broken) throw new IOException("cut off");
                if (slow) try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // shutdownNow in tearDown interrupts the sleep, which ends the handler.
                    return;
                }
            }
            body.close();
        });
        server.start();
        host = new AndroidHost();
        bind();
        final IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "ERROR", "LOADED", "SAVED"}) filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // After the service's own receivers, so the recorder sees what they did.
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges to finish.
        server.stop(0);
        executor.shutdownNow();
    }

    @Test
    public void downloadLandsAtTheTempPathAndTheLastEndSavesTheCurrentFile() throws Exception {
        chooseFile(CURRENT);
        final String key = url("a.mp3"), slow = url("slow.mp3");
        context.startService(intent("DOWNLOAD", "FROM_URI", key));
        waitFor(() -> cache.hasEntry(key));
        // The slow download keeps a download running after a.mp3 ends, so the test can see that
        // nothing is saved until the last one ends.
        assertTrue(cache.download(slow));
        waitFor(() -> received("DOWNLOADED").size() == 1);
        final String path = new File(cache.getCacheDirectory(), "a.mp3").getAbsolutePath();
        assertEquals(AUDIO.length, new File(path).length());
        assertEquals("/a.mp3 audio/*", requests.get(0));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(key));
        // DOWNLOADING must be broadcast before DOWNLOADED.
        assertTrue(broadcasts.indexOf(received("DOWNLOADING").get(0))
                < broadcasts.indexOf(received("DOWNLOADED").get(0)));
        assertEquals(key, first("DOWNLOADED", "FROM_URI"));
        assertEquals(path, first("DOWNLOADED", "TO_PATH"));
        // For the 1000-byte file, the first progress entry has a maximum of 1000 and a
        // notification progress equal to the bytes reported.
        assertEquals(AUDIO.length, progress.get(0)[1]);
        assertEquals(progress.get(0)[2], progress.get(0)[0]);
        assertTrue(cache.isCached(key));
        // The slow download still runs: still in the foreground, nothing saved yet.
        assertNotNull(downloadNotification());
        // Cancelling the slow file ends the last download, which saves CURRENT and clears the
        // notification.
        cache.cancelDownload(slow);
        waitFor(() -> received("SAVED").size() == 1);
        assertNull(downloadNotification());
        assertEquals(CURRENT, first("SAVED", "FILENAME"));
        assertTrue(read(CURRENT).isCached(key));
    }

    @Test
    public void downloadOfACachedFileIsAnsweredAtOnceAndOfAVanishedOneAgain() throws Exception {
        final String key = download("a.mp3");
        // With the list emptied, no new request proves the second start was answered from the
        // cache.
        requests.clear();
        context.startService(intent("DOWNLOAD", "FROM_URI", key));
        waitFor(() -> received("ALREADY_IN_CACHE").size() == 1);
        assertEquals(READY, cache.getItem(key).status);
        assertTrue(requests.isEmpty());
        assertNull(downloadNotification());
        // The file is deleted behind the service's back; the next download must fetch it again.
        assertTrue(new File(cache.getFilePath(key)).delete());
        download("a.mp3");
        assertEquals(Arrays.asList("/a.mp3 audio/*"), requests);
    }

    @Test
    public void htmlAnswerHttpErrorOrDroppedConnectionEndsInErrorWithoutFile() throws Exception {
        for (String name : new String[] {"page.mp3", "missing.mp3", "broken.mp3", "short.mp3"}) {
            final String key = url(name);
            // Errors are counted first, so each pass waits for its own ERROR broadcast.
            final int errors = received("ERROR").size();
            assertTrue(cache.download(key));
            waitFor(() -> received("ERROR").size() > errors);
            assertEquals(ERROR, cache.getItem(key).status);
            // Each failure leaves no file at the entry's path.
            assertFalse(new File(cache.getFilePath(key)).exists());
        }
        assertNull(downloadNotification());
    }

    @Test
    public void cancelStopsTheRunningAndTheQueuedDownload() throws Exception {
        final String slow = url("slow.mp3"), queued = url("a.mp3");
        assertTrue(cache.download(slow));
        assertTrue(cache.download(queued));
        final File partial = new File(cache.getFilePath(slow));
        // A partial file shows the slow download is running while a.mp3 still waits in the queue.
        waitFor(() -> partial.length() > 0);
        cache.cancelDownload(queued);
        cache.cancelDownload(slow);
        waitFor(() -> cache.getItem(slow).status == CANCELLED
                && cache.getItem(queued).status == CANCELLED);
        assertFalse(partial.exists());
        // Only the slow file was requested, so the cancelled queued download never started.
        assertEquals(Arrays.asList("/slow.mp3 audio/*"), requests);
        assertNull(downloadNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final String key = download("a.mp3");
        final File file = new File(cache.getFilePath(key));
        context.startService(intent("DELETE", "FROM_URI", key));
        waitFor(() -> received("DELETED").size() == 1);
        assertFalse(file.exists());
        assertEquals(file.getPath(), first("DELETED", "TO_PATH"));
        assertFalse(cache.isCached(key));
    }

    @Test
    public void savedEntriesSurviveASwitchAndALoadIntoANewService() throws Exception {
        chooseFile(CURRENT);
        final String key = download("a.mp3");
        waitFor(() -> received("SAVED").size() == 1);
        // Nothing changed since that save: no saver is started.
        service.onStartCommand(intent("SAVE_CACHE", "FILENAME", null).putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 0);
        assertNull(shadowOf(context).peekNextStartedService());
        // A change made while a save runs is still unsaved after that save.
        service.onStartCommand(intent("SAVE_CACHE", "FILENAME", null), 0, 0);
        // The short pause lets the save start before the change is made.
        Thread.sleep(2);
        cache.setStatus(key, READY);
        waitFor(() -> received("SAVED").size() == 2);
        service.onStartCommand(intent("SAVE_CACHE", "FILENAME", null).putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 0);
        // This time the unsaved change makes the service start a saver.
        assertNotNull(shadowOf(context).peekNextStartedService());
        // Switching files saves CURRENT a third time and drops its entries from memory.
        chooseFile(OTHER);
        waitFor(() -> received("SAVED").size() == 3);
        assertFalse(cache.hasEntry(key));
        service.stopSelf();
        // Pumping destroys the stopped service, since stopSelf() needs no matching id.
        host.pump();
        AudioCacheService.registerCache(CURRENT, null);
        // The old service was destroyed, so bind gets a new instance.
        bind();
        chooseFile(CURRENT);
        // Earlier choices found no file, so this load of CURRENT is the first LOADED the recorder
        // sees.
        assertEquals(1, received("LOADED").size());
        assertTrue(cache.isCached(key));
        // LOAD_CACHE with no file name still answers LOADED.
        context.startService(intent("LOAD_CACHE", "FILENAME", null));
        waitFor(() -> received("LOADED").size() == 2);
    }

    @Test
    public void requestLoadMergesAnotherFileOnceAndDeletesIt() throws Exception {
        final String own = url("a.mp3"), theirs = url("b.mp3");
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFlag(theirs, true);
        // OTHER is written as a file that holds one cached entry.
        other.save(context, OTHER);
        chooseFile(CURRENT);
        cache.setPriority(own, 1);
        cache.requestLoad(OTHER);
        // The merge adds the other file's entry, keeps the service's own, and deletes the other
        // file.
        waitFor(() -> received("LOADED").size() == 1 && !context.getFileStreamPath(OTHER).exists());
        assertTrue(cache.isCached(theirs));
        assertTrue(cache.hasEntry(own));
        cache.requestLoad(OTHER);
        // With the file gone, a second request starts nothing.
        assertNull(shadowOf(context).peekNextStartedService());
    }

    @Test
    public void downloadForASwitchedFileIsMarkedInThatFile() throws Exception {
        chooseFile(CURRENT);
        final String key = url("a.mp3"), missing = url("missing.mp3");
        assertTrue(cache.download(key) && cache.download(missing));
        chooseFile(OTHER);
        // Switching away while a.mp3 downloads and missing.mp3 waits must still finish a.mp3, then
        // save CURRENT.
        waitFor(() -> received("DOWNLOADED").size() == 1 && !received("SAVED").isEmpty());
        assertEquals(key, first("DOWNLOADED", "FROM_URI"));
        // Neither entry stays in the new file's map, and the queued missing.mp3 is no longer
        // pending.
        assertFalse(cache.hasEntry(key) || cache.hasEntry(missing) || service.isPending(missing));
        final AudioCacheMap saved = read(CURRENT);
        assertTrue(saved.isCached(key));
        // The download finished after the switch is still marked DOWNLOADED in CURRENT's saved
        // file.
        assertEquals(DOWNLOADED, saved.getStatus(key));
        assertNull(downloadNotification());
    }

    @Test
    public void boundOfTheServicesMapReportsTheDroppedFileDeleted() throws Exception {
        final String old = url("old.mp3");
        final File file = new File(context.getFilesDir(), "old.mp3");
        assertTrue(file.createNewFile());
        final AudioCacheMap small = new AudioCacheMap(1, null);
        small.setPath(old, file.getPath());
        small.setFlag(old, true);
        // OTHER is registered with a map of capacity 1 that already holds the cached old.mp3.
        AudioCacheService.registerCache(OTHER, small);
        cache.setPriority(url("new.mp3"), 1);
        // The switch must drop old.mp3 to make room, delete its file and broadcast DELETED.
        cache.setCurrentFile(OTHER);
        waitFor(() -> received("DELETED").size() == 1);
        assertEquals(old, first("DELETED", "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.hasEntry(old));
    }

    @Test
    public void mapDropsTheLowestPriorityThenTheOldestAndMergeReplacesEntries() {
        final List<String> deleted = new ArrayList<>();
        // Room for two entries; the callback logs each dropped key with its success flag.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        map.setPriority("first", 1);
        map.setPriority("second", 1);
        map.setFlag("cached", true);
        assertFalse(map.hasEntry("first"));
        map.setPriority("last", 5);
        assertFalse(map.hasEntry("cached"));
        // A third entry pushes out first, a fourth pushes out cached; only cached's drop reaches
        // the callback, with success false.
        assertEquals(Arrays.asList("cached false"), deleted);
        final AudioCacheMap incoming = new AudioCacheMap(10, null);
        incoming.setPath("second", "incoming");
        incoming.setPath("theirs", "incoming");
        // mergeFrom replaces the entries both maps share: second takes map's empty path, while
        // theirs keeps "incoming".
        incoming.mergeFrom(map);
        assertEquals("", incoming.getFilePath("second"));
        assertEquals("incoming", incoming.getFilePath("theirs"));
    }

    private void bind() {
        service = host.service(AudioCacheService.class);
        // The binder hands back the service's AudioCacheHost, through which tests drive the cache
        // directly.
        cache = (AudioCacheHost) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails the test if the condition is not met within 15 seconds.
        host.runUntil(condition, 15000);
    }

    private String first(String name, String extra) {
        return received(name).get(0).getStringExtra(EXTRA + extra);
    }

    private Intent intent(String action, String extra, String value) {
        // The intents are explicit, with an action, so AndroidHost treats them as starts and not
        // binds.
        return new Intent(PREFIX + "AudioCache.action." + action, null, context, AudioCacheService.class)
                .putExtra(EXTRA + extra, value);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private String download(String name) throws InterruptedException {
        final String key = url(name);
        context.startService(intent("DOWNLOAD", "FROM_URI", key));
        // Waits for the entry's status, not for a broadcast.
        waitFor(() -> cache.getItem(key).status == DOWNLOADED);
        return key;
    }

    /** Chooses the current file and waits for its loader's answer. */
    private void chooseFile(String filename) throws InterruptedException {
        // The loader answers with either ERROR or LOADED, so the wait counts both; a missing file
        // counts as an answer.
        final int answers = received("ERROR").size() + received("LOADED").size();
        cache.setCurrentFile(filename);
        waitFor(() -> received("ERROR").size() + received("LOADED").size() > answers);
    }

    private AudioCacheMap read(String filename) throws IOException {
        // A fresh map at the service's default size reads what the service wrote.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.load(context, filename);
        return map;
    }

    private List<Intent> received(String name) {
        final List<Intent> list = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name)) list.add(intent);
        return list;
    }

    private List<String> statuses(String key) {
        final List<String> list = new ArrayList<>();
        // Entries without a FILE extra, or for other keys, are skipped, which gives one key's
        // statuses in broadcast order.
        for (Intent intent : received("STATUS_CHANGE"))
            if (key.equals(intent.getStringExtra(EXTRA + "FILE"))) list.add(intent.getStringExtra(EXTRA + "STATUS"));
        return list;
    }

    private Notification downloadNotification() {
        // Null when no download notification is shown.
        return shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification);
    }
}
