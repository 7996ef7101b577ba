/*
 * Runs playlist work on an IntentService worker thread: loading a stored playlist file, saving the
 * current playlist, and expanding the current playlist into tracks read from string-array
 * resources, with an optional save afterward. Each intent moves a status through values such as
 * LOADING, FRESH, EXPANDING or ERROR_SAVING. setStatus keeps that status in a field and also
 * writes it to shared preferences, so the static readStatus checks work from any context. The
 * resulting playlist is held in a static field that callers reach through getCurrentPlaylist and
 * setCurrentPlaylist, and each outcome is reported as a local broadcast. A cancel intent is
 * handled in onStartCommand on the main thread, where it flags the storage and builder of the run
 * in progress so the worker can see it.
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

public class Audioplayer_1609962478_b08a5e7127_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1609962478_b08a5e7127.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1609962478_b08a5e7127.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1609962478_b08a5e7127.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1609962478_b08a5e7127.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1609962478_b08a5e7127.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1609962478_b08a5e7127.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1609962478_b08a5e7127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1609962478_b08a5e7127.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extras use a prefix without the class segment, so unlike the actions and broadcasts they do
     * not start with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.STATUS";
    private static final String PREFS = "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1609962478_b08a5e7127.PlaylistManager";
    private static final String PREFS_STATUS_FIELD = "STATUS";
    /**
     * Static, so the playlist outlives a single service instance and stays available to a later
     * SAVE or EXPAND intent and to other components.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.Builder expander;
    /**
     * Set to true only by a cancel in onStartCommand and not cleared in this class, so it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.Storage playlistFile;
    /**
     * Broadcasts read this field for EXTRA_STATUS, so it must be set with setStatus before an
     * error or not-loaded broadcast is built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1609962478_b08a5e7127_PlaylistManager() {
        super("Audioplayer_1609962478_b08a5e7127_PlaylistManager");
    }

    // Common prefix of the action and broadcast names.
    public static String getActionPrefix() {
        return "com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1609962478_b08a5e7127.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
     * maxAgeMillis > 0. A load intent that lacks this extra instead gets a limit of one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609962478_b08a5e7127_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The is... checks read the persisted status rather than the instance field, so they need no
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only if the file loaded with no cancel, no error and no staleness;
     * otherwise null. Status becomes STALE, NOT_FOUND or ERROR_LOADING, the last also on an error
     * flag from the storage. On a cancel, status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus errorStatus;
        // A new Storage per load, kept in the field so that onStartCommand or onDestroy can flag
        // this very run as cancelled from the main thread.
        this.playlistFile = new Playlist.Storage();
        try {
            // The time is read before load, so the time spent loading is not counted in the age.
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            if (!this.playlistFile.isCancelled() && !this.playlistFile.hasError()) {
                // Example: a file saved 2 hours ago gives an age of 7200000, which is under
                // 86400000, so it is fresh. A negative age means timestamp lies after now and
                // counts as stale.
                long age = currentTimeMillis - this.playlistFile.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = this.playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            // When the storage reports a cancel, status stays LOADING here, and onHandleIntent
            // replaces it with CANCELLED_LOADING.
            if (this.playlistFile.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // map a missing file to NOT_FOUND.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return null;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read from the field, so callers set the status first. Filename and id
        // are added only when non-null.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
        // Returns UNKNOWN when nothing has been stored yet.
        return (sharedPreferences == null || !sharedPreferences.contains(PREFS_STATUS_FIELD)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS_FIELD, PlaylistStatus.UNKNOWN.name()));
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus that follows sees the new value.
                // Its boolean result is ignored.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, a null filename or an empty filename each end as ERROR_SAVING with
        // an error broadcast, with no write attempted.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the field before the write so that a cancel intent can reach it.
            this.playlistFile = new Playlist.Storage(playlist);
            try {
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(PREFS_STATUS_FIELD, newStatus);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // While SAVING, destruction does not flag the storage, so an in-progress write can finish.
        // A cancel intent in onStartCommand flags it regardless of status.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
            this.playlistFile.state = Playlist.Storage.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        Playlist playlist;
        String action = null;
        // The action is read once here and reused by the later branches. A null intent falls
        // through every branch to the final return.
        if (intent != null && ACTION_LOAD.equals(action = intent.getAction())) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is missing.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // A cancel from any of three sources wins over the load result, even when a
                // playlist was loaded, and that playlist is then dropped without becoming current.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    // With no cancel, a null result leaves status as STALE, NOT_FOUND or
                    // ERROR_LOADING, which the broadcast carries.
                    if (loadedPlaylist == null) {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, this.status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoaded);
                        return;
                    }
                    Intent loaded = new Intent();
                    loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static is set before sending so that receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = loadedPlaylist;
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(loaded);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
        } else if (intent != null && ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current. If none has been loaded or set, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        } else if (intent != null && ACTION_CANCEL.equals(action)) {
            // The cancel has already been applied in onStartCommand, so this queued copy does
            // nothing.
            return;
        } else {
            // The expand action and its extras are plain literals, not constants. Any other action
            // returns with status unchanged.
            if (intent == null || !"com.privilor.sherifmostafaquran.mustaphacherif.Audioplayer_1609962478_b08a5e7127.PlaylistManager.action.EXPAND".equals(action)) {
                return;
            }
            setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot, so a change to the static during the build does not alter this
            // run.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            // Each resource id defaults to 0 when its extra is missing.
            int filesResId = intent.getIntExtra("com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: filename "" gives false whatever the flag says. A null filename with the
            // flag true gives true, and the later savePlaylist then ends as ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // When a cancel came before this run, it broadcasts CANCELLED_EXPANDING at once and
            // builds nothing.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                playlist = null;
            } else if ((resources = getResources()) == null) {
                playlist = null;
            } else {
                // The builder goes into the field before the arrays are read, so a cancel during
                // addTracks can reach it. The id and title come from the source through the
                // constructor, and the lines below copy the rest of its metadata.
                this.expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.title);
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] types = resources.getStringArray(trackTypesResId);
                this.expander.notes = sourcePlaylist.notes;
                this.expander.language = sourcePlaylist.language;
                this.expander.author = sourcePlaylist.author;
                this.expander.img = sourcePlaylist.img;
                playlist = this.expander.addTracks(files, titles, descriptions, types).build();
            }
            // expander is still null when no builder has been made yet in this instance, for
            // example when a cancel came before the first build or resources were null. A
            // cancelled builder gives CANCELLED_EXPANDING even when build returned a playlist.
            if (this.expander == null || !this.expander.isCancelled()) {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the playlist before the static is replaced and before
                    // the broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent expanded = new Intent();
                    expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Becomes current before the broadcast and before the optional save, which
                    // writes this same instance.
                    currentPlaylist = playlist;
                    expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(expanded);
                    if (saveAfterExpanding) {
                        // A failed save sets ERROR_SAVING, but the EXPANDED broadcast has already
                        // been sent.
                        savePlaylist(playlist, filename);
                    }
                } else if (!this.cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every intent other than a cancel goes straight into the IntentService queue for
        // onHandleIntent.
        if (intent == null || !ACTION_CANCEL.equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }
        // This runs on the main thread while the worker may be mid-run, so these writes go through
        // volatile fields that the worker reads between steps.
        this.cancelled = true;
        if (this.playlistFile != null) {
            this.playlistFile.state = Playlist.Storage.State.CANCELLED;
        }
        if (this.expander != null) {
            this.expander.cancel();
        }
        // The service is asked to stop, yet the cancel intent is still passed to super below, so
        // any copy that reaches onHandleIntent hits the empty cancel branch.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
