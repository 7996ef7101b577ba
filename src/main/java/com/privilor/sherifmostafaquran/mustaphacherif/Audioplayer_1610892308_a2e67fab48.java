/*
 * Startup registers the playlist receiver, then starts and binds the cache service, then asks the
 * playlist manager to load playlist.json. If that load fails, the receiver installs an empty
 * playlist and asks the manager to fill it from string-array resources and save it. A later
 * EXPANDED broadcast refreshes the grid from the manager's playlist. The package-level static
 * helpers let outside callbacks set the subtitle, compose and drop the info dialog's text, and
 * reset its ready flag.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid. A tap downloads a file track or reads a
 * stream's titles; a long press shows track info (dialog 2, with dialog 3 while it is read).
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1610892308_a2e67fab48 extends AppCompatActivity implements ServiceConnection {
    private static final String PLAYLIST_FILENAME = "playlist.json";
    private static final String CACHE_FILENAME = "audio_cache";

    /**
     * Read by composeInfoText; nothing in this class writes them except streamError, which a new
     * stream tap resets to null.
     */
    String streamError, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    /**
     * Dialog 2 is built only while this is true; clearInfoReady resets it.
     */
    boolean infoReady;
    private String infoText = "";
    /**
     * Null until the service connects and again after it disconnects; file-track taps do nothing
     * in between.
     */
    private AudioCacheHost cacheHost;
    /**
     * At most one reader runs: a new stream tap or onDestroy stops the previous one.
     */
    private StreamMetadataReader streamReader;
    /**
     * streamItem is the stream last tapped and infoItem the track last long-pressed; both are
     * compared by identity.
     */
    private AudioItem streamItem, infoItem;
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_grid);
        final RecyclerView trackGrid = findViewById(R.id.track_grid);
        // Grid layout with 2 passed as its column count.
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackGrid.setAdapter(adapter);
        // Settings replace android.R.id.content over the grid, so the grid is hidden while
        // anything is on the back stack and shown again when it empties.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> trackGrid.setVisibility(
                getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE));

        // The receiver is registered before the load request is started, so the load's result
        // broadcast cannot arrive unheard.
        final String prefix = Audioplayer_1610892308_a2e67fab48_PlaylistManager.getPrefix();
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Started as well as bound, so the service keeps running after this activity unbinds; the
        // START action is read by the service.
        startService(new Intent("com.privilor.sherifmostafaquran.mustaphacherif.AudioCache.action.START", null,
                this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
        // Load request for playlist.json; the result comes back through playlistReceiver.
        startService(Audioplayer_1610892308_a2e67fab48_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Stops any running stream reader before the receiver and the binding are released.
        if (streamReader != null) streamReader.stop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Unchecked cast: the binder must be the cache service's ServiceBinder. The cache file
        // name is passed on every connection, including reconnects.
        cacheHost = ((ServiceBinder<? extends AudioCacheHost>) service).getService();
        cacheHost.setCurrentFile(CACHE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cacheHost = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The only item, so any selection opens settings.
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Added to the back stack, so Back pops settings and the back-stack listener shows the
        // grid again.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment())
                .addToBackStack(null).commit();
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity keeps a dialog created here until removeDialog, so removeInfoDialog must
        // run before new info text can show. Returning null while info is not ready makes
        // showDialog(2) show nothing.
        if (id == 2 && infoReady) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText).create();
        } else if (id == 3) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.reading_track_info));
            return progressDialog;
        }
        return null;
    }

    /**
     * Shows the stream title as the subtitle while item is the stream being read.
     */
    static void showStreamTitle(Audioplayer_1610892308_a2e67fab48 player, AudioItem item, StreamMetadata metadata) {
        // The identity check ignores metadata for an item that is no longer the current stream;
        // the action bar may be absent.
        if (player.streamItem == item && player.getSupportActionBar() != null)
            player.getSupportActionBar().setSubtitle(metadata.title);
    }

    static void clearInfoReady(Audioplayer_1610892308_a2e67fab48 player) {
        player.infoReady = false;
    }

    /**
     * Composes dialog 2's text from the info fields that are not empty, and streamError when set and
     * the info is the stream item's.
     */
    static void composeInfoText(Audioplayer_1610892308_a2e67fab48 player) {
        // Empty and null fields are skipped. Example: title "A", artist empty and album "B" give
        // "A\nB". streamError is added only when the info item is the current stream item.
        final StringBuilder text = new StringBuilder();
        for (String field : new String[] {player.infoTitle, player.infoArtist, player.infoAlbum, player.infoGenre,
                player.infoComment, player.infoDescription,
                player.infoItem == player.streamItem ? player.streamError : null}) {
            // The newline goes only between fields, never before the first.
            if (field != null && !field.isEmpty()) text.append(text.length() > 0 ? "\n" : "").append(field);
        }
        player.infoText = text.toString();
    }

    static void removeInfoDialog(Audioplayer_1610892308_a2e67fab48 player) {
        // Drops the kept dialog 2 so that the next showDialog(2) builds it again from infoText.
        player.removeDialog(2);
    }

    private void onTrackClick(AudioItem item) {
        // Stream taps never touch the cache; file taps need the cache service bound.
        if ("stream".equals(item.type)) {
            // The previous reader is stopped before streamItem changes, so only one reader is ever
            // running.
            if (streamReader != null) streamReader.stop();
            streamItem = item;
            streamError = null;
            streamReader = new StreamMetadataReader(item.file, new StreamTitleListener(this, item));
            streamReader.start();
        } else if (cacheHost != null) {
            // The file URL is the cache key; the boolean result is not used.
            cacheHost.download(item.file);
        }
    }

    private boolean onTrackLongClick(AudioItem item) {
        // Progress dialog first; a stream's info then comes from ItemInfoDialogRunnable on this
        // thread, and a file's from a worker thread.
        infoItem = item;
        showDialog(3);
        if ("stream".equals(item.type)) {
            new ItemInfoDialogRunnable(this, item).run();
            return true;
        }
        // Uses the downloaded copy when the cache reports it cached, otherwise the URL. This is
        // decided on the UI thread before the worker starts, since cacheHost may become null
        // later.
        final String source = cacheHost != null && cacheHost.isCached(item.file) ? cacheHost.getFilePath(item.file) : item.file;
        new Thread(() -> {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A source containing "://" is treated as a URL and given an empty header map;
                // anything else is treated as a local path.
                if (source.contains("://")) retriever.setDataSource(source, new HashMap<>());
                else retriever.setDataSource(source);
                // Only artist, album and genre are read here.
                final TrackInfo trackInfo = new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                // Results are posted back to the UI thread, where dialogs may be shown.
                runOnUiThread(() -> new TrackInfoDialogCallback(this, item).onTrackInfo(trackInfo));
            } catch (RuntimeException e) {
                runOnUiThread(new TrackInfoErrorRunnable(this));
            } finally {
                try {
                    // release runs on every path; an IOException from it is only logged.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return true;
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * Replaced wholesale by the playlist receiver, which then calls notifyDataSetChanged.
         */
        private List<AudioItem> tracks = new ArrayList<>();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // Listeners capture the item rather than the position, and are set again on each bind,
            // so a recycled holder acts on its current track.
            holder.itemView.setOnClickListener(view -> onTrackClick(item));
            holder.itemView.setOnLongClickListener(view -> onTrackLongClick(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_title);
        }
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String prefix = Audioplayer_1610892308_a2e67fab48_PlaylistManager.getPrefix();
            // NOT_LOADED means no saved playlist could be read, so an empty playlist named after
            // the app is installed first and then an EXPAND request fills it from the resource
            // arrays and saves it as playlist.json.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audioplayer_1610892308_a2e67fab48_PlaylistManager.setPlaylist(
                        new Playlist.Builder(getPackageName(), getString(R.string.app_name)).build());
                final Intent expand = new Intent(prefix + "action.EXPAND", null, context,
                        Audioplayer_1610892308_a2e67fab48_PlaylistManager.class);
                expand.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
                expand.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_types);
                expand.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                expand.putExtra("com.privilor.sherifmostafaquran.mustaphacherif.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else if (Audioplayer_1610892308_a2e67fab48_PlaylistManager.getPlaylist() != null) {
                // The adapter holds the playlist's own list, not a copy.
                adapter.tracks = Audioplayer_1610892308_a2e67fab48_PlaylistManager.getPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Settings screen built from the preferences XML resource.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
