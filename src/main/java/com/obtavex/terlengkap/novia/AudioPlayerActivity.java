/*
 * Shows the loaded playlist as a two-column grid of titles. onCreate registers for the playlist
 * manager's broadcasts, binds AudioCacheService and starts a load; the receiver then fills the
 * grid or, when no playlist is saved, starts an expansion from the track arrays. A tap runs
 * ItemResolver with the bound cache, and onResolved leads to readTrackInfo, which shows progress
 * dialog 3 and reads tags on a background task. That task's callback removes dialog 3, fills the
 * info fields and shows dialog 2, which onPrepareDialog fills from trackTitle and trackDetails.
 */
package com.obtavex.terlengkap.novia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Player screen: the app's playlist as a grid of tracks; a tapped track's info in dialog 2.
 * Audioplayer_1598376633_76b3d417f4 is the same screen with callbacks of its own.
 */
public class AudioPlayerActivity extends Activity {
    /**
     * Name of the playlist file, passed to both the load request and the expand request.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    static final String PLAYLIST_ID = "novia";

    /**
     * Info fields are written by this class's callbacks and read by trackTitle and trackDetails;
     * errorMessage is set by ResolveListener.onError and taken by takeResolveError.
     */
    String errorMessage;
    int trackId;
    String title;
    String artist;
    String album;
    String genre;
    String lyrics;
    boolean hasInfo;

    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until the service connects, and null again after it disconnects; a tap passes whatever
     * it holds at that moment.
     */
    private AudioCacheProvider cache;
    /** The track whose info is read or shown, and what it resolved to. */
    private AudioItem current;
    private ResolvedItem resolved;

    private final CacheConnection connection = new CacheConnection();
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The status is read on every broadcast, whatever its action, so the toast can name
            // it.
            PlaylistStatus status = Audioplayer_1598376633_76b3d417f4_PlaylistManager.readStatus(AudioPlayerActivity.this);
            if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
                // Both actions show the tracks of the manager's loaded playlist.
                adapter.show(Audioplayer_1598376633_76b3d417f4_PlaylistManager.getLoadedPlaylist().tracks);
            } else if (action.endsWith(".PLAYLIST_NOT_LOADED") && status == PlaylistStatus.NOT_FOUND) {
                // No saved playlist yet: expand a seed from the track arrays and save it.
                Audioplayer_1598376633_76b3d417f4_PlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
                startService(Audioplayer_1598376633_76b3d417f4_PlaylistManager.createExpandIntent(AudioPlayerActivity.this,
                        PLAYLIST_FILENAME, R.array.track_files, R.array.track_titles, R.array.track_descriptions,
                        R.array.track_types, true));
            } else {
                // Every other case, including the ERROR broadcast and a not-loaded result whose
                // status isn't NOT_FOUND, shows the status in a toast.
                Toast.makeText(AudioPlayerActivity.this, getString(R.string.playlist_error, status), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        setContentView(grid);

        String prefix = Audioplayer_1598376633_76b3d417f4_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + broadcast);
        }
        // Intents that carry CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the load's broadcast can't arrive
        // unheard. Binding is asynchronous, so cache may still be null when the grid fills.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(Audioplayer_1598376633_76b3d417f4_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the bind made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Resolves a tapped track; the resolver's callbacks go on from there, and its error shows.
     */
    private void resolve(AudioItem item) {
        new ItemResolver(this, cache).resolve(item, resolveListener(item));
        // The error is read right after resolve returns, so only an error reported by then is
        // shown. One stored later waits until the next tap takes it.
        String message = takeResolveError();
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // The callbacks and fields of this screen; Audioplayer_1598376633_76b3d417f4 has its own.

    ItemResolver.ItemResolveListener resolveListener(AudioItem item) {
        return new ResolveListener(this, item);
    }

    InfoListener infoListener(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    Runnable noInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    Runnable infoFailed() {
        return new TrackInfoFailed(this);
    }

    /** The message of the last failed resolution, cleared for the next one. */
    String takeResolveError() {
        String message = errorMessage;
        errorMessage = null;
        return message;
    }

    String trackTitle() {
        return title;
    }

    String trackDetails() {
        // track_info gets artist, album, genre and lyrics in that order; the subclass fills the
        // last slot differently.
        return getString(R.string.track_info, artist, album, genre, lyrics);
    }

    void readTrackInfo(AudioItem item, ResolvedItem resolved) {
        // current and resolved are set before the reader starts, because markTrack's bold cell
        // reads current and showSource reads resolved.
        current = item;
        this.resolved = resolved;
        // Dialog 3 stays up until one of the three callbacks removes it.
        showDialog(3);
        new TrackInfoReader(infoListener(item), noInfo(item), infoFailed()).execute(resolved.path);
    }

    void showTitle() {
        setTitle(trackTitle());
    }

    /** Shows where the track plays from: its downloaded copy or its URL. */
    void showSource() {
        getActionBar().setSubtitle(resolved.path);
    }

    /** Marks the track whose info is shown in the grid. */
    void markTrack() {
        // Rebinding every cell re-evaluates which one is current.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and then reused. The callbacks' removeDialog(3)
        // discards the progress dialog, so the next read builds a fresh one.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        if (id == 2) {
            // The empty title and message give the dialog views that onPrepareDialog fills before
            // each showing.
            return new AlertDialog.Builder(this).setTitle("").setMessage("").setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            dialog.setTitle(trackTitle());
            ((AlertDialog) dialog).setMessage(trackDetails());
        }
    }

    /**
     * Reads a track's artist, album and genre off the main thread, then runs on the main thread
     * the callback that fits: the tags, none, or a source that can't be read.
     */
    private static final class TrackInfoReader extends AsyncTask<String, Void, Runnable> {
        private final InfoListener listener;
        private final Runnable noInfo;
        private final Runnable failed;

        TrackInfoReader(InfoListener listener, Runnable noInfo, Runnable failed) {
            this.listener = listener;
            this.noInfo = noInfo;
            this.failed = failed;
        }

        @Override
        protected Runnable doInBackground(String... paths) {
            // Runs on a worker thread and only chooses the callback; onPostExecute then runs it on
            // the main thread, where dialogs and views may be touched.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // An unreadable source throws a RuntimeException here, which selects failed.
                retriever.setDataSource(paths[0], new HashMap<String, String>());
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // noInfo is chosen only when all three tags are absent; otherwise missing tags
                // become empty strings. For example, artist "A" with no album or genre gives
                // TrackInfo("A", "", "").
                if (artist == null && album == null && genre == null) {
                    return noInfo;
                }
                final TrackInfo info = new TrackInfo(Objects.toString(artist, ""), Objects.toString(album, ""), Objects.toString(genre, ""));
                return () -> listener.onInfo(info);
            } catch (RuntimeException e) {
                return failed;
            } finally {
                try {
                    // release runs on every path, including failure.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Runnable callback) {
            callback.run();
        }
    }

    /** Hands the bound audio cache to the resolver. */
    private final class CacheConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unchecked cast: the binder must be a LocalBinder whose service is an
            // AudioCacheProvider, or a ClassCastException is thrown.
            cache = ((LocalBinder<AudioCacheProvider>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    }

    /** The track grid: a cell per track with its title; a tap resolves the track. */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * Empty until the first playlist broadcast, so the grid starts with no cells; show keeps
         * the given list itself.
         */
        private List<AudioItem> tracks = Collections.emptyList();

        void show(List<AudioItem> tracks) {
            this.tracks = tracks;
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setPadding(24, 24, 24, 24);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.text.setText(item.title);
            // Identity comparison: only the very AudioItem object last passed to readTrackInfo is
            // shown in bold.
            holder.text.setTypeface(null, item == current ? Typeface.BOLD : Typeface.NORMAL);
            // The listener is set on every bind, so a recycled view resolves the item it now
            // shows.
            holder.text.setOnClickListener(view -> resolve(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TrackHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }

    /**
     * Resolution callback bound to one activity and one item.
     */
    static final class ResolveListener implements ItemResolver.ItemResolveListener {
        final AudioPlayerActivity activity;
        final AudioItem item;

        ResolveListener(AudioPlayerActivity audioPlayerActivity,
                AudioItem item) {
            this.activity = audioPlayerActivity;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedItem result) {
            // A resolved item always goes on to the tag read.
            this.activity.readTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String message, int kind) {
            // Only kinds -3 and ERROR_NO_URL store the message. Other kinds are dropped and change nothing.
            if (kind == -3 || kind == ItemResolver.ERROR_NO_URL) {
                this.activity.errorMessage = message;
            }
        }
    }

    static final class TrackInfoListener implements InfoListener {
        final AudioPlayerActivity activity;
        final AudioItem item;

        TrackInfoListener(AudioPlayerActivity audioPlayerActivity,
                AudioItem item) {
            this.activity = audioPlayerActivity;
            this.item = item;
        }

        @Override
        public final void onInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before any field is updated.
            this.activity.removeDialog(3);
            // showSource reads the resolved item that readTrackInfo stored.
            this.activity.showSource();
            this.activity.trackId = this.item.trackId;
            // A null trackInfo leaves empty strings, not null, in artist, album and genre.
            if (trackInfo != null) {
                this.activity.artist = trackInfo.artist;
                this.activity.album = trackInfo.album;
                this.activity.genre = trackInfo.genre;
            } else {
                this.activity.artist = "";
                this.activity.album = "";
                this.activity.genre = "";
            }
            // Lyrics are cleared for every new track.
            this.activity.lyrics = "";
            this.activity.title = this.item.title;
            this.activity.showTitle();
            this.activity.hasInfo = true;
            // current was set in readTrackInfo, so this turns the tapped cell bold.
            this.activity.markTrack();
            // Runs last, after every field is set.
            this.activity.showDialog(2);
        }
    }

    /**
     * Fallback with no track info. It leaves the same fields as the null path of the info callback,
     * but markTrack runs before the fields are reset.
     */
    static final class NoTrackInfo implements Runnable {
        final AudioPlayerActivity activity;
        final AudioItem item;

        NoTrackInfo(AudioPlayerActivity audioPlayerActivity,
                AudioItem item) {
            this.activity = audioPlayerActivity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.showSource();
            // The bold cell depends only on current, which readTrackInfo set earlier, so calling
            // markTrack before the fields are reset doesn't change which cell is bold.
            this.activity.markTrack();
            this.activity.trackId = this.item.trackId;
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.genre = "";
            this.activity.lyrics = "";
            this.activity.title = this.item.title;
            this.activity.showTitle();
            this.activity.hasInfo = true;
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoFailed implements Runnable {
        final AudioPlayerActivity activity;

        TrackInfoFailed(AudioPlayerActivity audioPlayerActivity) {
            this.activity = audioPlayerActivity;
        }

        @Override
        public final void run() {
            // The previous track's info fields stay as they were, and dialog 2 isn't shown.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity,
                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
