/*
 * Runs playlist loading, expanding and saving as queued background requests, records each step's
 * status in private shared preferences and reports outcomes as local broadcasts. onStartCommand
 * sees every intent first on the main thread: a cancel intent sets the cancel flag, marks the
 * current loader and builder cancelled and stops the service, while other intents run one at a
 * time in onHandleIntent. The static current playlist is set by a successful load or expand and
 * read by expand and save, so those two need a prior load or setPlaylist call. Other components
 * query progress through readStatus and the is* helpers, which read the persisted status rather
 * than the field.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each action below writes its status with setStatus before broadcasting, so a receiver can read
 * the cause from the status extra or from readStatus.
 */
public class Audioplayer_1610892308_a2e67fab48_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1610892308_a2e67fab48.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1610892308_a2e67fab48.PlaylistManager.action.SAVE";
    /**
     * Only one preferences entry exists, so each setStatus call overwrites the previous status and
     * only the latest survives.
     */
    private final static String STATUS_KEY = "STATUS";
    private static final String PREFERENCES_NAME =
            "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1610892308_a2e67fab48.PlaylistManager";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1610892308_a2e67fab48.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1610892308_a2e67fab48.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1610892308_a2e67fab48.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1610892308_a2e67fab48.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_CANCEL =
            "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1610892308_a2e67fab48.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME =
            "com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less disables the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.STATUS";

    private static final String ACTION_EXPAND =
            "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1610892308_a2e67fab48.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1610892308_a2e67fab48.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILES_RES_ID = "com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.SAVE_AFTER_EXPANDING";




    /**
     * Written only on the worker thread, but read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save; volatile so a cancel on the main thread reaches the instance
     * the worker is using.
     */
    private volatile Playlist.Storage loader;
    private volatile Playlist.Builder expander;

    /**
     * Never cleared once set, so any later load or expand handled by this same instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared with every caller of getPlaylist
     * and setPlaylist in the process.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * A maximum age of 0 makes the load accept the stored file however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610892308_a2e67fab48_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the load finished without error and passed the age check; in
     * every other case it returns null with the reason left in the status. The current time is
     * taken before loading, so the age is measured from the start of the request.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.Storage();

        try {
            final long currentTimeMillis = System.currentTimeMillis();

            loader.load(this, filename);

            // When cancelled, the result stays null and the status is left as the caller set
            // it. A failure flagged without an exception is ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasError()) {
                final long millisecsSinceLastStore = currentTimeMillis - loader.timestamp;

                // With a maximum age of one day (86,400,000 ms) and a file stored two days
                // earlier, the age is 172,800,000 ms and the result is STALE with null returned. A
                // negative age, meaning a timestamp later than now, is also treated as stale.
                if (maxAgeMillisecs > 0 && (millisecsSinceLastStore < 0 || millisecsSinceLastStore > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch(final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }



    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus constant name makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null && preferences.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }



    /**
     * Matches the start of the action and broadcast names; the extra keys use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1610892308_a2e67fab48.PlaylistManager.";
    }


    /**
     * Lets callers supply the playlist that a later expand or save works on without going through
     * a load.
     */
    static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or no playlist, fails at once with ERROR_SAVING; failure
     * broadcasts carry the filename but no playlist id.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field, but onDestroy skips cancelling it while the status is
        // SAVING so the write can finish.
        loader = new Playlist.Storage(playlist);

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Every call comes from the onHandleIntent path, so the blocking commit in writeStatus runs on
     * the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }



    private void broadcastSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }


    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    /**
     * The status extra comes from the field, so setStatus must be called before this to report the
     * right cause.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }



    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any component without a reference
     * to the running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a load is cancelled here; a save in progress is left to complete.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.Storage.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    public Audioplayer_1610892308_a2e67fab48_PlaylistManager() {
        super(Audioplayer_1610892308_a2e67fab48_PlaylistManager.class.getSimpleName());
    }


    /**
     * Requests are handled one at a time on the service's worker thread, in the order they were
     * started.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day. It only applies when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the load returns, so a cancel that arrived mid-load overrides
                    // whatever status loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist == null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getPlaylist see the new
                        // playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once so the whole expand works on one playlist even if setPlaylist runs
                // meanwhile.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the flag; a null filename passes
                    // this test and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The builder starts from the current playlist's id and title and
                            // copies its metadata below, so only the tracks come from the resource
                            // arrays.
                            expander = new Playlist.Builder(playlist.id, playlist.title);

                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(trackTypesResId);

                            expander.language = playlist.language;
                            expander.author = playlist.author;
                            expander.notes = playlist.notes;
                            expander.img = playlist.img;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }

                    // A builder cancelled during addTracks or build wins over any result it
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast and before the optional save, so the save
                        // writes the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and its null and empty checks can still turn
                // this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is what lets a cancel reach a
     * load or expand already running on the worker thread. The cancel intent itself still reaches
     * onHandleIntent, where it does nothing, and stopSelf leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.Storage.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
