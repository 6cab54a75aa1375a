/*
 * Runs playlist work on a background service worker: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it back to a file. Callers
 * start it with action intents, and each step records its progress both in a volatile field and in
 * private SharedPreferences, so that static helpers can read the status from any context. Results
 * go out as local broadcasts that carry the status name, the filename and the playlist id. The
 * loaded or expanded playlist is kept in one static field that is shared with callers, and a
 * cancel intent marks the active loader and expander as cancelled before the queued work checks
 * them.
 */
package com.obtavex.terlengkap.novia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each intent runs in turn on one worker thread, while cancel requests are caught earlier on the
 * main thread in onStartCommand.
 */
public class Audioplayer_1598376047_ee06afbc80_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives a single service instance and the static accessors can
     * reach it; it is replaced only when a load or an expansion succeeds.
     */
    static private Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these while
     * the worker thread is using them; they keep the last loader and expander even after the
     * intent that made them has finished.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel request, this stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Local broadcast actions that report results; each one reuses the shared action prefix.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Intent extra keys, used both on incoming requests and on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.obtavex.terlengkap.novia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.obtavex.terlengkap.novia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obtavex.terlengkap.novia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obtavex.terlengkap.novia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obtavex.terlengkap.novia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obtavex.terlengkap.novia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obtavex.terlengkap.novia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.obtavex.terlengkap.novia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.obtavex.terlengkap.novia.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Request actions accepted by onHandleIntent and onStartCommand.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * The preferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String SHARED_PREFERENCES_KEY = "com.obtavex.terlengkap.novia.Audioplayer_1598376047_ee06afbc80.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; this applies when a load intent has no max-age
     * extra.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000;
    /**
     * A max age of zero turns off the staleness check in loadPlaylist, so a file of any age is
     * loaded.
     */
    private static final long MAX_AGE_MILLISECS_IMMEDIATE_RELOAD = 0;

    /**
     * The name is passed to IntentService, which uses it to name the worker thread.
     */
    public Audioplayer_1598376047_ee06afbc80_PlaylistManager() {
        super("Audioplayer_1598376047_ee06afbc80_PlaylistManager");
    }

    /**
     * These static checks read the persisted status rather than the instance field, so a caller
     * does not need a live service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when nothing is stored yet; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            String statusString = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * Load intents built here always carry a max age of zero, so the file is loaded without the
     * one-day staleness test.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598376047_ee06afbc80_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_IMMEDIATE_RELOAD);

        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The manager must be set before any intent is handled, because every broadcast path uses
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING, the loader is left alone so a save in progress is not marked
        // cancelled; otherwise a pending or running loader is flagged before the service goes
        // away.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any check, so readers see work in progress even when
                // the filename turns out to be missing.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

                // Both a null and an empty filename fail here, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING as an error instead of NOT_LOADED; a cancelled expander still
                // held from earlier work in this instance also counts.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // The status extra tells receivers why nothing loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING, or LOADING if the loader failed without
                    // throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers can read it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String currentPlaylistId = currentPlaylist.id;
                // Each ID defaults to 0 when absent; getStringArray throws
                // Resources.NotFoundException for an ID that does not exist, so the request must
                // carry all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here; a null filename still allows
                // saving, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                // A cancel that came in before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Repeat, shuffle, sort order and position are copied over, so the
                            // expanded playlist keeps the current playback settings.
                            playlistExpander.repeatMode = currentPlaylist.repeatMode;
                            playlistExpander.shuffle = currentPlaylist.shuffle;
                            playlistExpander.sortOrder = currentPlaylist.sortOrder;
                            playlistExpander.position = currentPlaylist.position;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // As in loading, cancellation takes priority, so a cancelled expansion is never
                // reported as a plain error.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the broadcast goes
                    // out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        this.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving comes after the EXPANDED broadcast, so receivers see the expansion
                    // first and then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here as well as in savePlaylist, so it is recorded even when the
                // arguments are rejected.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Keeps the in-memory status that broadcasts read and the persisted status that the static
     * checks read in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // A new loader replaces the previous one, so later cancel requests only reach this load.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before opening, so the file's age is measured from when the
                // request began.
                long current_time = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: with a max age of 86,400,000, a timestamp 90,000,000 ms old is
                    // STALE; a timestamp 1,000 ms in the future gives a negative age and is also
                    // STALE.
                    long playlistAge = current_time - playlistLoader.timestamp;

                    // With a positive maximum age, older playlists (or ones dated in the future) are stale
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch returns a playlist; stale, cancelled or failed opens
                        // return null.
                        playlist = playlistLoader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, so a missing file is told
                // apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        // A null playlist, a null filename or an empty filename skips the save and ends in
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is wrapped around the given playlist for writing; keeping it in the field
            // lets onDestroy see the SAVING status and leave it alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Every call ends with exactly one broadcast: SAVED or an error.
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(final String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist id are added only when they are known; the status extra is always
     * present.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy; the cancel intent is still passed to super, which
                // queues it, and onHandleIntent then ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Shared by the action and broadcast names, so every action string has the same prefix.
     */
    public static String getActionPrefix() {
        return "com.obtavex.terlengkap.novia.Audioplayer_1598376047_ee06afbc80.PlaylistManager" + ".";
    }
}
