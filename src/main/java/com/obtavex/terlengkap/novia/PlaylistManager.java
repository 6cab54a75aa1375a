/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static is-helpers can
 * read progress from any Context, and the broadcast helpers copy that status into EXTRA_STATUS. A
 * loaded or expanded playlist becomes the static current playlist, which a later expand uses as
 * its seed and a save writes out. A CANCEL intent is acted on in onStartCommand on the main
 * thread, marking the running loader or expander cancelled while onHandleIntent is still busy.
 */
package com.obtavex.terlengkap.novia;

import static com.obtavex.terlengkap.novia.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.obtavex.terlengkap.novia.Playlist.PlaylistExpander;
import com.obtavex.terlengkap.novia.Playlist.PlaylistLoader;
import com.obtavex.terlengkap.novia.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager
        extends IntentService {

    /**
     * Every ACTION_ and BROADCAST_ constant below starts with the string getActionPrefix returns.
     */
    private static final String ACTION_LOAD = "com.obtavex.terlengkap.novia.Audioplayer_1598375467_cb5e31be71.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.obtavex.terlengkap.novia.Audioplayer_1598375467_cb5e31be71.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.obtavex.terlengkap.novia.Audioplayer_1598375467_cb5e31be71.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.obtavex.terlengkap.novia.Audioplayer_1598375467_cb5e31be71.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR = "com.obtavex.terlengkap.novia.Audioplayer_1598375467_cb5e31be71.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.obtavex.terlengkap.novia.Audioplayer_1598375467_cb5e31be71.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obtavex.terlengkap.novia.Audioplayer_1598375467_cb5e31be71.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.obtavex.terlengkap.novia.Audioplayer_1598375467_cb5e31be71.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obtavex.terlengkap.novia.Audioplayer_1598375467_cb5e31be71.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PREFS_NAME = "com.obtavex.terlengkap.novia.Audioplayer_1598375467_cb5e31be71.PlaylistManager";
    private static final String FILENAME = "com.obtavex.terlengkap.novia.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.obtavex.terlengkap.novia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILE_RES_ID = "com.obtavex.terlengkap.novia.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLE_RES_ID = "com.obtavex.terlengkap.novia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESC_RES_ID = "com.obtavex.terlengkap.novia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.obtavex.terlengkap.novia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obtavex.terlengkap.novia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries status.name() on NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = "com.obtavex.terlengkap.novia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.obtavex.terlengkap.novia.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives each service instance and is shared with all callers of getCurrent
     * and setCurrent in the process; broadcastLoaded and broadcastExpanded set it before sending.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing in this class resets it, so once set it stays true for this
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster = null;

    public static String getActionPrefix() {
        return "com.obtavex.terlengkap.novia.Audioplayer_1598375467_cb5e31be71.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist skip the freshness check and load whatever copy it finds;
     * an intent built without this extra falls back to one day in onHandleIntent.
     */
    static Intent newLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrent(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrent() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status, not the instance field, so they work without
     * a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
     * constant name, which setStatus keeps by writing only status.name(); Enum.valueOf throws
     * IllegalArgumentException for any other name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final String STATUS_KEY = "STATUS";
        final PlaylistStatus DEFAULT = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return (prefs != null && prefs.contains(STATUS_KEY)
                ? PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, DEFAULT.name()))
                : DEFAULT);
    }

    /**
     * Mirrors the last value passed to setStatus; broadcastNotLoaded and broadcastError copy it
     * into their intents, so they must run after the matching setStatus call.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    private volatile PlaylistExpander expander;

    private volatile PlaylistLoader loader;

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a write in progress is not marked cancelled; a
        // running or pending expander is cancelled whatever the status.
        if ((status != SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = State.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is why cancellation is
        // handled here: onHandleIntent is busy with the current request and would reach the CANCEL
        // intent only after it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void persistStatus(String statusKey, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        final String STATUS_KEY = "STATUS";
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    public PlaylistManager() {
        // Names the worker thread the IntentService creates.
        super("Audioplayer_1598375467_cb5e31be71_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here before any intent is handled; every broadcast helper sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    private Playlist loadPlaylist(String filename, long freshnessMilliSecs) {
        // Stored in the field so onStartCommand and onDestroy can cancel this load from the main
        // thread.
        loader = new PlaylistLoader();
        if (loader == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // Captured before open, so the age is measured from when loading began.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);

            // A loader that failed during open leaves playlist null and status at LOADING, so
            // onHandleIntent sends NOT_LOADED carrying LOADING; a cancelled one is turned into
            // CANCELLED_LOADING there.
            if (!loader.isCancelled() && !loader.isFailed()) {
                final long age = now - loader.timestamp;
                // With a max age of 86400000 (one day), a copy loaded 3 hours ago has age 10800000
                // and is FRESH, while one loaded 25 hours ago is STALE. A negative age, with
                // timestamp after now, counts as STALE.
                if (freshnessMilliSecs <= 0 || ((age >= 0) && (age <= freshnessMilliSecs))) {
                    playlist = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    // A stale copy is not read; the null result leads to a NOT_LOADED broadcast
                    // carrying STALE.
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename ends with ERROR_SAVING and an error
        // broadcast that names the filename, or no filename when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from a previous request, so onDestroy sees this one and, with
        // status SAVING, does not cancel it.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so readStatus reports LOADING for the whole
                // load.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // One day, used only when the extra is absent.
                final long freshness = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, freshness);
                    // Checked after loading returns. A cancel that arrived meanwhile, or a
                    // cancelled task, discards even a non-null result as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A loaded playlist also becomes current in broadcastLoaded. Null (stale, not
                    // found, read error, failed open) gives NOT_LOADED with the status
                    // loadPlaylist left.
                    if (newPlaylist != null) {
                        broadcastLoaded(filename, newPlaylist);
                    }
                    else {
                        broadcastNotLoaded(filename);
                    }
                }
                else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expansion builds on the current playlist; with none set it ends in
                // ERROR_EXPANDING with neither filename nor playlist id in the broadcast.
                final Playlist seed = PlaylistManager.getCurrent();

                if (seed != null) {
                    final String seedPlaylistId = seed.id;
                    // Each id must name a string-array resource: getStringArray throws
                    // Resources.NotFoundException otherwise, including for the default 0.
                    final int filesResId = intent.getIntExtra(FILE_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLE_RES_ID, 0);
                    final int descResId = intent.getIntExtra(DESC_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this test; with the extra true, savePlaylist then
                    // reports ERROR_SAVING after EXPANDED has already been broadcast.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    // A cancel received before this point stops the request before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, seed.id);
                        return;
                    }
                    else if (seed != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // Stored in the field so a cancel from onStartCommand or onDestroy
                            // reaches it while addTracks and build run.
                            expander = new PlaylistExpander(seed.id, seed.name);
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);

                                // The expander takes over the seed playlist's metadata.
                                final PlaylistExpander currentExpander = expander;
                                currentExpander.repeatMode = seed.repeatMode;
                                currentExpander.shuffle = seed.shuffle;
                                currentExpander.sortOrder = seed.sortOrder;
                                currentExpander.position = seed.position;

                                expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // An expander cancelled while it built is reported as cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, seedPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService, the broadcast and getCurrent all get the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);

                        // Saving runs in this same call, so the SAVED or ERROR_SAVING broadcast
                        // always follows EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, seedPlaylistId);
                    }
                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when no playlist is current or
                // the filename is null or empty.
                setStatus(SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(PlaylistManager.getCurrent(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending so a receiver that calls getCurrent gets this playlist; the
            // intent itself carries only the filename and id.
            setCurrent(playlist);

            intent.putExtra(FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Filename and id are added only when non-null, so receivers must allow either to be absent;
     * the status is the one last set by setStatus.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // As in broadcastLoaded, made current before the broadcast goes out.
            setCurrent(playlist);

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }
}
