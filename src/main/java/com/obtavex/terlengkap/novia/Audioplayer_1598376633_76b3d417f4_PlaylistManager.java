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
 * Service which does work to manage loading, expanding, and saving playlists.
 * All requests are handled on the worker thread of the service.
 * <p>
 * The {@link Playlist} instance stored within this class always points to
 * the last playlist loaded so that it can be used in subsequent operations,
 * e.g. when loading, expanding, and then saving a playlist.
 * <p>
 * The current status of the service is written through to a
 * {@link SharedPreferences} so that this state can be retrieved by other components.
 */
public class Audioplayer_1598376633_76b3d417f4_PlaylistManager extends IntentService {
    /**
     * Actions and outgoing broadcasts share this prefix, and getActionPrefix exposes it so
     * receivers can match them. Extras use EXTRA_BASE instead, so receivers should go through
     * these constants rather than rebuild the names.
     */
    private static final String ACTION_BASE =
            "com.obtavex.terlengkap.novia.Audioplayer_1598376633_76b3d417f4.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";

    private static final String EXTRA_BASE = "com.obtavex.terlengkap.novia.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Status is persisted under this preferences file so other components can read it with
     * readStatus, even when they hold no reference to the service.
     */
    private static final String PREFS_NAME =
            "com.obtavex.terlengkap.novia.Audioplayer_1598376633_76b3d417f4.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MS = 86400000L;

    // local broadcast manager to communicate with activities
    private LocalBroadcastManager broadcastManager;
    // last playlist loaded and expanded (if applicable)
    private static Playlist loadedPlaylist;
    // running instance of playlist loader or expander
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    // playlist operation status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // flag to indicate whether operation has been cancelled
    private volatile boolean cancelled;

    /**
     * Creates an IntentService.  For IntentService to
     * work, invoke the constructor with a
     * name for the worker thread.
     *
     */
    public Audioplayer_1598376633_76b3d417f4_PlaylistManager() {
        // IntentService runs onHandleIntent for one intent at a time on a worker thread with this
        // name, so load, expand and save requests never overlap.
        super("Audioplayer_1598376633_76b3d417f4_PlaylistManager");
    }

    /**
     * Create a {@link #ACTION_LOAD} intent for the playlist with the specified file name.
     *
     * @param context  activity context for intent
     * @param filename name of playlist file
     * @return intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598376633_76b3d417f4_PlaylistManager.class);
        // add filename extra
        intent.putExtra(EXTRA_FILENAME, filename);
        // always load playlist regardless of age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Create an {@link #ACTION_EXPAND} intent that expands the loaded playlist with the tracks
     * of the specified string-array resources.
     *
     * @param context            activity context for intent
     * @param filename           name of playlist file to save the expanded playlist to
     * @param filesResId         array of track files
     * @param titlesResId        array of track titles
     * @param descriptionsResId  array of track descriptions
     * @param trackTypesResId    array of track types
     * @param saveAfterExpanding whether to save the expanded playlist to the file
     * @return intent
     */
    static Intent createExpandIntent(final Context context, final String filename, final int filesResId,
                                     final int titlesResId, final int descriptionsResId, final int trackTypesResId,
                                     final boolean saveAfterExpanding) {
        final Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1598376633_76b3d417f4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    /**
     * Load the playlist with the specified file name.
     * After the playlist is loaded, its status is updated
     * and a playlist is returned.
     * <p>
     * If the load is cancelled or fails, no playlist is returned.
     * <p>
     * If maxAgeMs > 0, and the playlist file is older
     * than that maximum age in milliseconds, the status is set to "stale"
     * and the playlist is not loaded.
     *
     * @param filename playlist filename
     * @param maxAgeMs maximum age before playlist is considered stale in milliseconds
     * @return loaded playlist; null if playlist not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
        // Status is set here only on FRESH, STALE or an exception. If the loader ends cancelled or
        // failed without throwing, the caller's LOADING status is left unchanged.
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // record time before loading playlist to compute its age
                final long timestamp = System.currentTimeMillis();
                loader.open(this, filename);
                // loading can be cancelled by request
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // The age is measured from the time captured before open. For example, with
                    // maxAgeMs 86400000 and age 90000000, the result is STALE. A negative age
                    // (file timestamp later than now) also counts as stale when a limit is set.
                    final long age = timestamp - loader.timestamp;
                    // A maxAgeMs of 0 or less disables the age check. createLoadIntent always
                    // passes 0, while an intent without the extra gets the one-day default.
                    if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
                        // age threshold not set or playlist younger than age threshold

                        // actually load the playlist
                        playlist = loader.load(this);
                        // update status
                        setStatus(PlaylistStatus.FRESH);
                        // notify audio service of loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // set error status if thrown
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Determine the current playlist manager status in the {@link SharedPreferences}.
     *
     * @param context context to access preferences
     * @return current status; {@link PlaylistStatus#UNKNOWN} if unable to access
     * */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // A missing key yields UNKNOWN. A stored value that is not a current PlaylistStatus
        // constant name makes valueOf throw IllegalArgumentException.
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Set the specified playlist as the loaded playlist.
     *
     * @param playlist playlist
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        // The field is static, so the playlist outlives any single service instance. Later EXPAND
        // and SAVE intents operate on whatever was stored last.
        Audioplayer_1598376633_76b3d417f4_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Save the specified playlist to the specified filename.
     * This method updates the status of the playlist accordingly,
     * and sends notifications of success or failure.
     *
     * @param playlist playlist to save
     * @param filename filename for playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING. In that
        // case the error broadcast may carry no filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // update status
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the field. onDestroy skips cancelling the loader while
            // status is SAVING, so a save in progress is not interrupted.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // update status
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error status and broadcast below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // error saving playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set and save the status of the playlist manager.
     *
     * @param status status to set
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The in-memory field and the preference are updated together; readers in other components
        // see only the preference.
        writeStatus(PREF_STATUS, status);
    }

    /**
     * Broadcast that the playlist with the specified file name was saved.
     *
     * @param filename name of playlist that was saved
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Write the specified status to preferences for retrieval by an activity.
     *
     * @param key    key for status preference
     * @param status current status
     */
    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast that an error occurred loading, expanding, or saving playlist.
     *
     * @param filename   filename
     * @param playlistId playlist ID
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // add status name extra
        intent.putExtra(EXTRA_STATUS, status.name());
        // add error extras
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the loaded playlist.
     *
     * @return loaded playlist; null if none has been loaded
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns whether or not the service is currently expanding a playlist.
     *
     * @param context context to fetch shared preferences
     * @return true if it is; false otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reflects the last persisted status only; it does not check whether the service is
        // running.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether or not the service is currently loading or expanding a playlist.
     *
     * @param context context to fetch shared preferences
     * @return true if it is; false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether or not the service is currently saving or expanding a playlist.
     *
     * @param context context to fetch shared preferences
     * @return true if it is; false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get broadcast manager to communicate with activities
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any loading that hasn't completed yet
        if (status != PlaylistStatus.SAVING) {
            // cancel loading
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // cancel any expanding that hasn't completed yet
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The intent can be null, and such a call is ignored.
        if (intent != null) {
            String errorPlaylistId;
            final String action = intent.getAction();
            // handle load playlist action
            if (ACTION_LOAD.equals(action)) {
                // update playlist status
                setStatus(PlaylistStatus.LOADING);
                // get filename and read playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit defaults to one day.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);
                final Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    // update playlist status as error loading
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcast error loading playlist
                    broadcastError(filename, null);
                } else {
                    // load playlist (updates status)
                    playlist = loadPlaylist(filename, maxAgeMs);
                    // The cancelled flag is never cleared in this class. Once a cancel arrives, it
                    // stays true for the rest of this service instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // update status as cancelled loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcast cancelled
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast playlist load
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is stored before the broadcast, so receivers
                            // calling getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // playlist not loaded, so broadcast
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed without throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // update playlist status
                setStatus(PlaylistStatus.EXPANDING);
                // get playlist reference and declare resulting playlist
                final Playlist playlistRef = loadedPlaylist;
                Playlist newPlaylist = null;
                if (playlistRef != null) {
                    errorPlaylistId = playlistRef.id;
                    // expand playlist using stored playlist reference
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not empty. A
                    // missing filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // cancel before doing any of the work
                    if (cancelled) {
                        // update status as cancelled expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast cancelled
                        broadcastError(null, playlistRef.id);
                        return;
                    } else if (playlistRef != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // expand playlist using the playlist ref
                            expander = new Playlist.PlaylistExpander(playlistRef.id, playlistRef.name);
                            if (expander != null) {
                                final String[] audioFiles = resources.getStringArray(filesResId);
                                final String[] audioTitles = resources.getStringArray(titlesResId);
                                final String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] audioTrackTypes = resources.getStringArray(trackTypesResId);

                                // Repeat, shuffle, sort order and position are copied from the
                                // source so the expanded playlist keeps them.
                                expander.repeatMode = playlistRef.repeatMode;
                                expander.shuffle = playlistRef.shuffle;
                                expander.sortOrder = playlistRef.sortOrder;
                                expander.position = playlistRef.position;

                                newPlaylist = expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        // update status as cancelled expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast cancelled
                        broadcastError(null, errorPlaylistId);
                    } else if (newPlaylist != null) {
                        // update status
                        setStatus(PlaylistStatus.EXPANDED);
                        // notify audio service of expanded playlist
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // broadcast playlist expanded
                        if (newPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // set loaded playlist to new expanded playlist
                            loadedPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // optionally save playlist after expanding
                        if (saveAfterExpanding) {
                            // playlist overwritten with new expanded playlist
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // update status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // broadcast error
                        broadcastError(null, errorPlaylistId);
                    }
                } else {
                    errorPlaylistId = null;
                    // update status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast error
                    broadcastError(null, errorPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // update playlist status
                setStatus(PlaylistStatus.SAVING);
                // save playlist
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel must be handled here, on the main thread, because onHandleIntent would queue it
        // behind the running operation. Setting the flags lets a running load or expansion observe
        // the cancel.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // set canceled flag
            cancelled = true;
            if (loader != null) {
                // set loader to cancelled
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The superclass still queues the intent; a queued cancel does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
