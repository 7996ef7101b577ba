/*
 * Tests the playlist manager services by starting them with intents through the application
 * context, as Android would. start() reads the worker Looper of the created service by reflection.
 * finish() waits until that worker thread ends, then pumps the main looper so the queued local
 * broadcasts reach the receiver registered in setUp. That receiver turns each broadcast into a
 * short string in received. The manager and prefix fields pick which manager the intent helpers
 * address; the twin test swaps both. cancelWhileRunning holds a lock the worker needs, so CANCEL
 * arrives while a job is in progress.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import static com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1610892308_a2e67fab48_PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers save, load, expand and cancel with intents handed to them as
 * Android does; the results are read from their local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names the tests send and read for both managers; the receiver reads STATUS and
     * PLAYLIST_ID with them.
     */
    private static final String EXTRA = "com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Application context = RuntimeEnvironment.getApplication();
    /** The broadcasts of one run, each: the action's last word, then the status and the playlist id when sent. */
    private final List<String> received = new ArrayList<>();
    private AndroidHost host;
    /**
     * Both default to the first manager; the twin test reassigns them before building any intent,
     * and the receiver reads prefix when each broadcast arrives.
     */
    private Class<? extends Service> manager = Audioplayer_1610892308_a2e67fab48_PlaylistManager.class;
    /**
     * The prefix ends with one separator character, which the status test drops to name the
     * preferences file.
     */
    private String prefix = getPrefix();

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        final IntentFilter filter = new IntentFilter();
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both managers' actions are registered, so one receiver serves every test; only the
        // current prefix is stripped from what is recorded.
        for (String managerPrefix : new String[] {prefix, Audioplayer_1609962478_b08a5e7127_PlaylistManager.getActionPrefix()}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(managerPrefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent broadcast) {
                final String status = broadcast.getStringExtra(EXTRA + "STATUS");
                final String id = broadcast.getStringExtra(EXTRA + "PLAYLIST_ID");
                // For example, prefix + "broadcast.ERROR" with status ERROR_SAVING is recorded as
                // "ERROR ERROR_SAVING", and a loaded broadcast with id p1 as "PLAYLIST_LOADED p1".
                received.add(broadcast.getAction().replace(prefix + "broadcast.", "")
                        + (status == null ? "" : " " + status) + (id == null ? "" : " " + id));
            }
        }, filter);
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
        setPlaylist(playlist());
        assertEquals("PLAYLIST_SAVED", run(intent("SAVE", "list.json")));
        assertEquals(PlaylistStatus.SAVED, readStatus(context));
        assertTrue(context.getFileStreamPath("list.json").length() > 0);
        // An empty filename fails the save even with a playlist set.
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "")));
        setPlaylist(null);
        // With no current playlist there is nothing to save, so the save fails.
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "other.json")));
    }

    @Test
    public void loadGivesTheSavedPlaylist() throws Exception {
        setPlaylist(playlist());
        run(intent("SAVE", "list.json"));
        setPlaylist(null);
        assertEquals("PLAYLIST_LOADED p1", run(createLoadIntent(context, "list.json")));
        assertEquals(describe(playlist()), describe(getPlaylist()));
    }

    @Test
    public void expandBuildsTracksFromTheArraysThenSaves() throws Exception {
        assertEquals("ERROR ERROR_EXPANDING", run(expand()));
        setPlaylist(playlist());
        assertEquals("PLAYLIST_EXPANDED p1, PLAYLIST_SAVED", run(expand()));
        final List<String> expanded = describe(getPlaylist());
        assertEquals(List.of(describe(playlist()).get(0), "http://example.com/audio/001.mp3|Al-Fatiha|Surah 1|file",
                "http://example.com/live|Live recitation|A live stream|stream"),
                List.of(expanded.get(0), expanded.get(1), expanded.get(4)));
        assertEquals(5, expanded.size());
        // Expanding also hands the same playlist object to AudioService's static field.
        assertSame(getPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        setPlaylist(null);
        // The expand intent names list.json and asks to save, so loading it gives back the
        // expanded tracks.
        run(load("list.json", 0));
        assertEquals(expanded, describe(getPlaylist()));
    }

    @Test
    public void cancelStopsTheRunningLoadOrExpansion() throws Exception {
        setPlaylist(playlist());
        run(intent("SAVE", "list.json"));
        // A cancelled load reports no playlist id; a cancelled expansion reports the id of the
        // playlist it was working on.
        assertEquals("ERROR CANCELLED_LOADING", cancelWhileRunning(load("list.json", 0)));
        assertEquals("ERROR CANCELLED_EXPANDING p1", cancelWhileRunning(expand()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(context));
        // The cancel ended its service; the next one works.
        assertEquals("PLAYLIST_LOADED p1", run(load("list.json", 0)));
    }

    @Test
    public void statusIsReadFromTheStoredPreference() throws Exception {
        // Nothing is stored yet in a fresh context, so the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(context));
        // As another component reads it: the status stored in preferences named after the prefix.
        for (String stored : new String[] {"LOADING", "EXPANDING", "SAVING", "FRESH"}) {
            // Mode 0 is MODE_PRIVATE; the file name is the prefix without its last character.
            context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", stored).commit();
            assertEquals(stored, readStatus(context).name());
            // EXPANDING counts for both checks, LOADING only for the first, SAVING only for the
            // second, and FRESH for neither.
            assertEquals(stored.equals("LOADING") || stored.equals("EXPANDING"), isLoadingOrExpanding(context));
            assertEquals(stored.equals("SAVING") || stored.equals("EXPANDING"), isSavingOrExpanding(context));
        }
    }

    @Test
    public void missingMalformedUnnamedOrUnwritableFilesAreReported() throws Exception {
        // A missing file is not an error broadcast: it reports PLAYLIST_NOT_LOADED with status
        // NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(load("missing.json", 0)));
        write("bad.json", "{\"id\": \"p1\", \"tracks\": [");
        // Truncated JSON also gives PLAYLIST_NOT_LOADED, with status ERROR_LOADING, and sets no
        // playlist.
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(load("bad.json", 0)));
        assertNull(getPlaylist());
        // An empty filename gives an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", run(load("", 0)));
        setPlaylist(playlist());
        // A folder at the file's path makes the save fail.
        assertTrue(context.getFileStreamPath("folder.json").mkdirs());
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", "folder.json")));
    }

    @Test
    public void filesOlderThanTheMaxAgeOrFromTheFutureAreStale() throws Exception {
        final long now = System.currentTimeMillis();
        // Old is two days back, recent one hour back, future one hour ahead.
        write("old.json", playlistFile(now - 2 * DAY));
        write("recent.json", playlistFile(now - DAY / 24));
        write("future.json", playlistFile(now + DAY / 24));
        // With a max age of one day, a file two days old is stale.
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(load("old.json", DAY)));
        // Without the extra the max age is a day; createLoadIntent's 0 takes any age.
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD", "old.json")));
        assertEquals("PLAYLIST_LOADED p1", run(createLoadIntent(context, "old.json")));
        // A timestamp an hour ahead is stale even though its age is under a day.
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(load("future.json", DAY)));
        assertEquals("PLAYLIST_LOADED p1", run(load("recent.json", DAY)));
    }

    @Test
    public void twinSavesLoadsExpandsAndCancelsUnderItsOwnNames() throws Exception {
        // Swapping both fields makes intent(), start() and the receiver's stripping use the twin's
        // names and class.
        manager = Audioplayer_1609962478_b08a5e7127_PlaylistManager.class;
        prefix = Audioplayer_1609962478_b08a5e7127_PlaylistManager.getActionPrefix();
        Audioplayer_1609962478_b08a5e7127_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals("PLAYLIST_SAVED", run(intent("SAVE", "list.json")));
        Audioplayer_1609962478_b08a5e7127_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED p1",
                run(Audioplayer_1609962478_b08a5e7127_PlaylistManager.createLoadIntent(context, "list.json")));
        assertEquals(describe(playlist()), describe(Audioplayer_1609962478_b08a5e7127_PlaylistManager.getCurrentPlaylist()));
        assertEquals("PLAYLIST_EXPANDED p1, PLAYLIST_SAVED", run(expand()));
        // The twin also expands to the four resource tracks.
        assertEquals(4, Audioplayer_1609962478_b08a5e7127_PlaylistManager.getCurrentPlaylist().tracks.size());
        assertSame(Audioplayer_1609962478_b08a5e7127_PlaylistManager.getCurrentPlaylist(),
                ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals("ERROR CANCELLED_EXPANDING p1", cancelWhileRunning(expand()));
        assertEquals("ERROR CANCELLED_LOADING", cancelWhileRunning(load("list.json", 0)));
    }

    /** Starts the job as the app does; returns its broadcasts once its service has ended. */
    private String run(Intent job) throws Exception {
        // The job's broadcasts joined in order, for example "PLAYLIST_EXPANDED p1,
        // PLAYLIST_SAVED".
        return finish(start(job));
    }

    /**
     * Sends CANCEL while the job's onHandleIntent runs: ContextImpl.getSharedPreferences locks
     * ContextImpl.class, so the worker waits at the job's first status write; CANCEL goes in once
     * the worker took the job off its queue (a cancelled service drops its queue).
     */
    private String cancelWhileRunning(Intent job) throws Exception {
        final Looper worker;
        // While this lock is held, the worker blocks at the job's first status write.
        synchronized (Class.forName("android.app.ContextImpl")) {
            worker = start(job);
            host.runUntil(worker.getQueue()::isIdle, 5000);
            context.startService(intent("CANCEL", null));
            // Runs the main looper so the service handles CANCEL while the worker is still
            // blocked; leaving the block lets the worker go on and see the cancel.
            host.pump();
        }
        return finish(worker);
    }

    private Looper start(Intent job) {
        // Cleared first, so only this job's broadcasts are returned.
        received.clear();
        context.startService(job);
        // host.service gives the created manager instance, whose private IntentService looper
        // field names the worker thread.
        return ReflectionHelpers.getField(host.service(manager), "mServiceLooper");
    }

    private String finish(Looper worker) throws Exception {
        // The worker thread ends once the service has stopped and its looper quit; the broadcasts
        // sent from it are still queued on the main looper, so pump delivers them.
        host.runUntil(() -> !worker.getThread().isAlive(), 5000);
        host.pump();
        return String.join(", ", received);
    }

    private Intent intent(String action, String filename) {
        // An explicit intent to the current manager class; FILENAME is null for CANCEL.
        return new Intent(prefix + "action." + action, null, context, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename, long maxAgeMillisecs) {
        // Max age in milliseconds; 0 accepts a file of any age, as createLoadIntent's does.
        return intent("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
    }

    private Intent expand() {
        // Expansion reads tracks from these four resource arrays and saves to list.json
        // afterwards.
        return intent("EXPAND", "list.json").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void write(String filename, String text) throws Exception {
        // openFileOutput writes into the same files folder that getFileStreamPath and the
        // managers' filenames use.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static String playlistFile(long timestamp) {
        // A minimal playlist p1 with no tracks; only the timestamp varies, for the staleness test.
        return "{\"timestamp\": " + timestamp + ", \"id\": \"p1\", \"title\": \"T\", \"tracks\": []}";
    }

    private static Playlist playlist() {
        // The playlist p1 with every header field set and two tracks, one file and one stream, so
        // a save and load can be compared field by field.
        final Playlist.Builder builder = new Playlist.Builder("p1", "Sherif Mostafa");
        builder.language = "ar";
        builder.author = "Mustapha Cherif";
        builder.notes = "Recitations";
        builder.img = "http://example.com/cover.png";
        return builder.addTracks(new String[] {"http://example.com/1.mp3", "http://example.com/live"},
                new String[] {"One", "Live"}, new String[] {"First", "A stream"}, new String[] {"file", "stream"}).build();
    }

    /** The playlist's fields, then one line for each track. */
    private static List<String> describe(Playlist playlist) {
        // Fields are joined with "|"; a null field prints as "null", so unset fields still
        // compare.
        final List<String> lines = new ArrayList<>(List.of(playlist.id + "|" + playlist.title + "|"
                + playlist.language + "|" + playlist.author + "|" + playlist.notes + "|" + playlist.img));
        for (AudioItem track : playlist.tracks) {
            lines.add(track.file + "|" + track.title + "|" + track.description + "|" + track.type);
        }
        return lines;
    }
}
