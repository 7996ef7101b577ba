/*
 * Runs the player activity under Robolectric and checks what a user sees: the grid of tracks, its
 * column count, the settings screen, taps that download or stream, and long presses that show
 * track info. Each test starts the screen through start(), which waits on the AndroidHost until
 * the grid has cells and the playlist manager has stored SAVED or FRESH. startWith() first saves a
 * playlist file of local URLs. Those URLs come from serve(), which lazily creates one loopback
 * HttpServer per test. The ICY handlers share the nextTitle semaphore with the test, so a stream
 * pauses until the test lets it go on, and stopServer releases it.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The player screen, started as Android starts it: the grid, its columns, the settings, taps and long presses.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /** Audio bytes between metadata blocks; a reader that fails to skip them reports "Audio". */
    private static final byte[] AUDIO = "StreamTitle='Audio';".getBytes(UTF_8);

    /**
     * A fresh AndroidHost for each test, used to run the main looper until a condition holds (with
     * a limit of 10000 or 5000), to pump it, and to reach running services.
     */
    private AndroidHost host;
    /**
     * Null until serve() first runs, so tests that never serve anything have nothing to stop.
     */
    private HttpServer server;
    /**
     * Starts with no permits, so an icy handler that reaches a null block waits until the test
     * releases one.
     */
    private final Semaphore nextTitle = new Semaphore(0);

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    /** Lets a waiting ICY stream go on, and stops the local server. */
    @After
    public void stopServer() {
        // 100 permits is more than any handler here waits for, so a handler still parked on a null
        // block returns and its thread can end before the server stops.
        nextTitle.release(100);
        if (server != null) server.stop(0);
    }

    @Test
    public void startShowsBuiltInPlaylistThenLoadsItFromTheSavedFile() throws Exception {
        final List<String> titles = asList(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.playlist_titles));
        // On the first start no file exists, so the built-in playlist is saved and the status ends
        // SAVED. The second start in the same test loads that file and ends FRESH, and the grid
        // must show the same titles both times.
        for (PlaylistStatus expected : new PlaylistStatus[] {PlaylistStatus.SAVED, PlaylistStatus.FRESH}) {
            final Audioplayer_1610892308_a2e67fab48 activity = start();
            assertTrue(grid(activity).getLayoutManager() instanceof ColumnGridLayoutManager);
            final List<String> shown = new ArrayList<>();
            // Every child is expected to be a TextView holding one track title, so all tracks must
            // be laid out at once for the list to equal the resource array.
            for (int i = 0; i < grid(activity).getChildCount(); i++) shown.add(((TextView) cell(activity, i)).getText().toString());
            assertEquals(titles, shown);
            assertEquals(expected, Audioplayer_1610892308_a2e67fab48_PlaylistManager.readStatus(activity));
        }
    }

    @Test
    public void columnsFitTheWidthUnlessAdjustmentIsOff() throws Exception {
        // The default portrait window is 320 wide, so base 2 gives columns of 160.
        assertEquals(2, spanCount(start()));
        // The new qualifiers apply to activities started afterwards. Seeking columns 160 wide in a
        // window 470 wide, 3 columns of about 157 come nearer than 2 of 235.
        RuntimeEnvironment.setQualifiers("w470dp-h320dp-land");
        final Audioplayer_1610892308_a2e67fab48 landscape = start();
        assertEquals(3, spanCount(landscape));
        // Attached again, the grid seeks its columns from the base count, not from the adjusted one.
        final RecyclerView grid = grid(landscape);
        final ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(3, spanCount(landscape));
        // commit() writes synchronously, so the next start already reads adjustment as off and
        // keeps the base count of 2 even in landscape.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("column_adjustment", false).commit();
        assertEquals(2, spanCount(start()));
    }

    @Test
    public void optionsMenuOpensSettingsWithWrappingColumnAdjustmentCheckbox() throws Exception {
        final Audioplayer_1610892308_a2e67fab48 activity = start();
        // A PopupMenu anchored to the first cell supplies an empty Menu for the activity to
        // inflate its options into; item 0 is expected to open the settings.
        final Menu menu = new PopupMenu(activity, cell(activity, 0)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(0));
        // The settings fragment replaces android.R.id.content through a fragment transaction,
        // which only lands once the looper runs.
        host.runUntil(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) != null, 10000);
        final RecyclerView list = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        // The preference list binds its rows after layout, so the first row appears only after
        // more looper turns.
        host.runUntil(() -> list.getChildCount() > 0, 10000);
        final TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(activity.getString(R.string.column_adjustment), title.getText().toString());
        // A max of Integer.MAX_VALUE lines means the checkbox title wraps instead of being cut to
        // one line.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        assertTrue(DisplayUtils.isColumnAdjustmentEnabled(activity));
        // Clicking the row toggles the checkbox, which writes false to the same preference that
        // isColumnAdjustmentEnabled reads.
        list.getChildAt(0).performClick();
        assertFalse(DisplayUtils.isColumnAdjustmentEnabled(activity));
    }

    @Test
    public void tapOnFileTrackDownloadsItIntoTheCache() throws Exception {
        final String url = serveFile("/track.mp3");
        cell(startWith("file", url), 0).performClick();
        // The cache file must hold exactly the served bytes, so a partial or altered download
        // fails here.
        assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(awaitCached(url))));
    }

    @Test
    public void longPressOnFileTrackShowsProgressThenItsTags() throws Exception {
        final Audioplayer_1610892308_a2e67fab48 activity = start();
        // The first built-in track's URL; the shadow retriever answers for it with these tags, so
        // no network is touched.
        final String url = "http://example.com/audio/001.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Sherif Mostafa");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Quran");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_GENRE, "Recitation");
        cell(activity, 0).performLongClick();
        // Checked right after the long press, before the looper runs, so progress dialog 3 must
        // already be showing while tags are read.
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        // Expected lines are the title, artist, album, genre and description, in that order.
        assertEquals("Al-Fatiha\nSherif Mostafa\nQuran\nRecitation\nSurah 1", dialogText());
        // Once the info dialog shows, dialog 3 has been removed, not just hidden.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void longPressShowsToastWhenTagsFailAndNoTagsForStream() throws Exception {
        final Audioplayer_1610892308_a2e67fab48 activity = start();
        // The exception is keyed by the second built-in track's URL, so reading tags for cell 1
        // fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://example.com/audio/002.mp3"),
                new IllegalArgumentException("unreadable"));
        cell(activity, 1).performLongClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // After the failure no progress dialog is left behind.
        assertNull(shadowOf(activity).getDialogById(3));
        // Cell 3 is the built-in stream track; its info is title and description only, with no tag
        // reading.
        cell(activity, 3).performLongClick();
        assertEquals("Live recitation\nA live stream", dialogText());
    }

    @Test
    public void longPressReadsTheCachedFileOnceDownloaded() throws Exception {
        final String url = serveFile("/cached.mp3");
        final Audioplayer_1610892308_a2e67fab48 activity = startWith("file", url);
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Remote");
        cell(activity, 0).performLongClick();
        // Only the artist was registered, so absent tags add no lines: title, artist, description.
        assertEquals("Title\nRemote\nDescription", dialogText());
        cell(activity, 0).performClick();
        // The tap downloads the file; the new tag is keyed by the cached file's path. The next
        // long press shows "Cached", so once a track is cached, its info is read from the local
        // file and not the URL.
        ShadowMediaMetadataRetriever.addMetadata(awaitCached(url), METADATA_KEY_ARTIST, "Cached");
        cell(activity, 0).performLongClick();
        assertEquals("Title\nCached\nDescription", dialogText());
    }

    @Test
    public void tapOnStreamTrackShowsEachNewTitleAsSubtitle() throws Exception {
        final Audioplayer_1610892308_a2e67fab48 activity = startWith("stream",
                serve("/live", icy("StreamTitle='First';", null, "StreamTitle='Second';")));
        cell(activity, 0).performClick();
        host.runUntil(() -> "First".equals(activity.getSupportActionBar().getSubtitle()), 10000);
        // One permit lets the handler past its null block to write the second title.
        nextTitle.release();
        host.runUntil(() -> "Second".equals(activity.getSupportActionBar().getSubtitle()), 10000);
    }

    @Test
    public void streamWithoutMetadataOrRefusedShowsItsErrorInTrackInfo() throws Exception {
        final Audioplayer_1610892308_a2e67fab48 activity = startWith("stream",
                serve("/silent", exchange -> exchange.sendResponseHeaders(200, -1)), refusedUrl());
        for (int i = 0; i < 2; i++) {
            cell(activity, i).performClick();
            host.runUntil(() -> activity.streamError != null, 10000);
            cell(activity, i).performLongClick();
            // The stored error becomes a third line after the description of the track that
            // failed.
            assertEquals("Title\nDescription\n" + activity.streamError, dialogText());
        }
        // streamError now comes from track 1, so track 0's info has no error line.
        cell(activity, 0).performLongClick();
        assertEquals("Title\nDescription", dialogText());
    }

    @Test
    public void spanCountSeeksColumnsAsWideAsInPortraitWithinEightMore() throws Exception {
        // The portrait window is 320 wide, so base 2 seeks columns 160 wide: 384 is as near with 2 as with 3
        // (the smaller count is kept), and 6400 would want 40 but gets at most 8 more than the base.
        final RecyclerView grid = grid(start());
        final ColumnGridLayoutManager manager = (ColumnGridLayoutManager) grid.getLayoutManager();
        for (int[] widthAndCount : new int[][] {{384, 2}, {6400, 10}}) {
            grid.layout(0, 0, widthAndCount[0], 100);
            // calculateSpanCount takes the base count and reads the width just laid out; the
            // height of 100 plays no part.
            assertEquals(widthAndCount[1], manager.calculateSpanCount(2));
        }
    }

    @Test
    public void readerSkipsAudioAndReportsEachNewTitleThenTheEndAsReadFailure() throws Exception {
        // Block by block: the first gives "A - B"; the empty one is sent as length byte 0 and
        // gives nothing; the repeated "A - B" is not new; the StreamUrl-only block has no title.
        // The inner quote in "It's me" stays because the title ends at "';". Closing the response
        // then ends the stream, reported as EOFException with code -1.
        assertEquals(asList("A - B", "It's me", "error -1 EOFException"), read(serve("/icy", icy("StreamTitle='A - B';StreamUrl='';",
                "", "StreamTitle='A - B';", "StreamUrl='x';", "StreamTitle='It's me';"))));
    }

    @Test
    public void readerReportsHttpErrorAsConnectionFailure() throws Exception {
        // A 404 is reported through onError with code -1 and the message "HTTP 404", with no
        // titles before it.
        assertEquals(asList("error -1 HTTP 404"), read(serve("/gone", exchange -> exchange.sendResponseHeaders(404, -1))));
    }

    private Audioplayer_1610892308_a2e67fab48 start() throws Exception {
        final Audioplayer_1610892308_a2e67fab48 activity =
                Robolectric.buildActivity(Audioplayer_1610892308_a2e67fab48.class).setup().get();
        // Both conditions are needed: cells can appear from the built-in playlist before the
        // manager has finished and stored its status.
        host.runUntil(() -> grid(activity).getChildCount() > 0 && asList(PlaylistStatus.SAVED, PlaylistStatus.FRESH)
                .contains(Audioplayer_1610892308_a2e67fab48_PlaylistManager.readStatus(activity)), 10000);
        return activity;
    }

    /** Saves a playlist of these tracks (titled "Title", described "Description") and starts the screen on it. */
    private Audioplayer_1610892308_a2e67fab48 startWith(String type, String... urls) throws Exception {
        final Playlist.Builder builder = new Playlist.Builder("local", "Local");
        for (String url : urls) {
            // Each URL gets its own one-element arrays, so every track shares the same title,
            // description and type.
            builder.addTracks(new String[] {url}, new String[] {"Title"}, new String[] {"Description"}, new String[] {type});
        }
        // Saved as "playlist.json", the file the screen loads on start, as the start test relies
        // on.
        new Playlist.Storage(builder.build()).save(RuntimeEnvironment.getApplication(), "playlist.json");
        return start();
    }

    private static RecyclerView grid(Audioplayer_1610892308_a2e67fab48 activity) {
        return activity.findViewById(R.id.track_grid);
    }

    private static View cell(Audioplayer_1610892308_a2e67fab48 activity, int position) {
        return grid(activity).getChildAt(position);
    }

    private static int spanCount(Audioplayer_1610892308_a2e67fab48 activity) {
        return ((ColumnGridLayoutManager) grid(activity).getLayoutManager()).getSpanCount();
    }

    /** Waits for a dialog other than dialog 3 to show, and returns its text. */
    private String dialogText() throws InterruptedException {
        // Only the latest dialog is checked; a showing ProgressDialog is skipped, so the wait ends
        // only when the info dialog is on top.
        host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits until the bound cache holds url, and returns its file's path. */
    private String awaitCached(String url) throws InterruptedException {
        // The running AudioCacheService instance, reached through the host.
        final AudioCacheService cache = host.service(AudioCacheService.class);
        // The download finishes off the main thread, so the test polls until the URL is in the
        // cache.
        host.runUntil(() -> cache.isCached(url), 10000);
        return cache.getFilePath(url);
    }

    private String serve(String path, HttpHandler handler) throws Exception {
        if (server == null) {
            // Port 0 picks a free port on loopback only. With no executor set, handlers run on the
            // server's own dispatch thread, so a handler parked on nextTitle holds up later
            // requests until released.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }
        // A path can be registered only once per server, so each test uses distinct paths.
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String serveFile(String path) throws Exception {
        return serve(path, exchange -> {
            // The declared length matches AUDIO, so the client sees the body end after exactly
            // those bytes.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
    }

    /** An ICY stream: each metadata block after the audio bytes; null waits for nextTitle. */
    private HttpHandler icy(String... blocks) {
        return exchange -> {
            // The reader is told a metadata block follows every AUDIO.length audio bytes, so it
            // must skip AUDIO itself, whose text is also a StreamTitle.
            exchange.getResponseHeaders().add("icy-metaint", String.valueOf(AUDIO.length));
            // A length of 0 sends the body chunked, with no set end, so the stream lasts until the
            // handler closes it.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (String block : blocks) {
                    if (block == null) {
                        // Nothing is written for a null block; the next block follows right after
                        // the wait.
                        nextTitle.acquireUninterruptibly();
                        continue;
                    }
                    final byte[] text = block.getBytes(UTF_8);
                    out.write(AUDIO);
                    // The length byte counts 16-byte units, rounded up: "StreamTitle='First';" is
                    // 20 bytes, so the byte is (20+15)/16 = 2.
                    out.write((text.length + 15) / 16);
                    // copyOf pads with zeros to the full units, so the 20-byte text is sent as 32
                    // bytes with 12 zeros after it.
                    out.write(Arrays.copyOf(text, (text.length + 15) / 16 * 16));
                    out.flush();
                }
            }
        };
    }

    private static String refusedUrl() throws Exception {
        // The socket is bound with a backlog of 1 and closed when the try ends, leaving a port
        // with nothing listening, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /** Reads url with a StreamMetadataReader; its titles, then its error, as "error <code> <message>". */
    private List<String> read(String url) throws InterruptedException {
        final List<String> events = new ArrayList<>();
        new StreamMetadataReader(url, new StreamMetadataReader.Listener() {
            @Override
            public void onMetadata(StreamMetadata metadata) {
                events.add(metadata.title);
            }

            @Override
            public void onError(String message, int code) {
                events.add("error " + code + " " + message);
            }
        }).start();
        // An error is the reader's last event, so the list is complete once its last entry starts
        // with "error".
        host.runUntil(() -> !events.isEmpty() && events.get(events.size() - 1).startsWith("error"), 10000);
        return events;
    }
}
