package com.draderen.littilemixofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * Manages AudioService playlists: loading, saving and expanding.
 *
 * All the work is done on the IntentService's background Thread, using {@link Playlist.PlaylistExpander}
 * and {@link Playlist.PlaylistFile}.
 *
 * <ul>
 * <li>{@link #loadPlaylist(String, long)} loads a Playlist from a cache file and hands it to AudioService.</li>
 *
 * <li>{@link #savePlaylist(Playlist, String)} records the current Playlist's status in SharedPreferences,
 * and saves it in a file.</li>
 *
 * <li>Playlist Actions and Broadcasts are prefixed with {@link #getActionPrefix()}.</li>
 *
 * <li> The current Playlist can be retrieved from {@link #getCurrentPlaylist()}.</li>
 * </ul>
 *
 */
public class Audio472452_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_BASE = Audio472452_PlaylistManager.getActionPrefix();
    /**
     * Every action and broadcast name shares the getActionPrefix() string, so receivers can match
     * on prefix + "broadcast.PLAYLIST_LOADED" and similar names.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    // Extras
    private static final String EXTRA_BASE = "com.sampledev.littilemixofflinealbums.PlaylistManager.";
    /**
     * Senders must use these exact extra keys. Their base string differs from the action prefix.
     */
    private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE +"extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE +"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE +"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE +"extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE +"extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE +"extra.STATUS";

    /**
     * The most recently loaded or expanded Playlist.
     */
    static private Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread. It mirrors the value
     * setStatus persists, and broadcastError sends it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * Set on the main thread by a Cancel command and read by the worker. It is never reset to
     * false within this instance.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
    }

    /*
     * API
     */

    /**
     * Creates an Intent to load a cached Playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // By default, allow playlist to be as old as they wish
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Retrieve current PlaylistStatus from SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match setStatus, or status readers
        // see UNKNOWN.
        SharedPreferences pref = contextWrapper.getSharedPreferences("com.sampledev.littilemixofflinealbums.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored name is not a current enum
                // constant, for example after a constant is renamed.
                status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Returns String prefix for PlaylistManager Actions and Intents.
     */
    public static String getActionPrefix() {
        // Public so receivers can build IntentFilters for the broadcasts sent here.
        return "com.sampledev.littilemixofflinealbums.Audio472452.PlaylistManager.";
    }

    /**
     * Updates the current cached Playlist.
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the value outlives this service instance. EXPAND and SAVE read it as their
        // input.
        currentPlaylist = playlist;
    }

    /*
     * Utility
     */

    /**
     * Checks the cache and returns a Playlist object, or null if there is an error. This method is synchronous,
     * so it should not be called by the main Thread.
     * @param filename Filename of cache file holding Playlist to load.
     * @param maxAgeMillisecs Age in milliseconds past which the Playlist is considered stale. Pass 0 to override max age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before reading so a Cancel or onDestroy can mark it cancelled
        // mid-read.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the read. With maxAgeMillisecs 86400000, a timestamp 90000000 ms
                // old is STALE. A timestamp in the future gives a negative age and is also STALE.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // On cancel, null is returned and the status is left as the caller set it
                // (LOADING). A failed read is ERROR_LOADING.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else if (!loader.isCancelled()) {
                    long age = now - loader.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent updates currentPlaylist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a Playlist in a file and Broadcasts its completion. This method is synchronous, so
     * it should not be called by the main Thread.
     * @param playlist
     * @param filename If null or empty, Playlist is not saved in a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field. onDestroy does not cancel it while status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent saved = new Intent();
                    saved.setAction(ACTION_BASE + "broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(saved);
                    // Returning here skips the error path below, which every other exit reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes a PlaylistStatus to SharedPreferences.
     * @param newStatus The new status value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError sends the in-memory value, not the stored
        // one.
        status = newStatus;
        SharedPreferences pref = getSharedPreferences("com.sampledev.littilemixofflinealbums.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the static isExpanding-style checks see the
                // new value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts Intent with current PlaylistStatus.
     * @param filename Optional loader filename.
     * @param playlistId Optional playlistId.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ACTION_BASE + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this so the broadcast carries the right status.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    /*
     * Getters
     */

    /**
     * Returns the most recently loaded or expanded Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates whether PlaylistManager is expanding Playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Indicates whether PlaylistManager is loading or expanding Playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Indicates whether PlaylistManager is saving or expanding Playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Performs load, save, and expand operations. Cancel is handled in {@link #onStartCommand(Intent, int, int)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one queued Intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation, so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // One day by default
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // The expander checked here may be left over from an earlier expand request.
                if (!cancelled && ((loader == null) || !loader.isCancelled())
                        && ((expander == null) || !expander.isCancelled())) {
                    if (playlist != null) {
                        // Broadcast success
                        Intent loaded = new Intent();
                        loaded.setAction(ACTION_BASE + "broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success. A failed load keeps the
                        // previous playlist.
                        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loaded);
                    } else {
                        // Broadcast failure with the status left by loadPlaylist()
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so the rest of this request uses one playlist even
                // if it is replaced meanwhile.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = oldPlaylist.id;
                // All four resource extras are required. A missing one yields 0, which is not a
                // valid resource ID, so getStringArray throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so a Cancel can reach it during expand().
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the id, name and metadata of the old
                            // one.
                            expander.description = oldPlaylist.description;
                            expander.album = oldPlaylist.album;
                            expander.artist = oldPlaylist.artist;
                            expander.genre = oldPlaylist.genre;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // A cancel during expansion overrides any playlist it produced.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    // Broadcast success
                    if (playlist != null) {
                        Intent expanded = new Intent();
                        expanded.setAction(ACTION_BASE + "broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
                        expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expanded);
                    }
                    // And save too?
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast. Status then moves from EXPANDED to
                        // SAVING and on to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread when the command arrives, so a Cancel acts at once instead of
     * waiting behind queued work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Intercept all Commands and let superclass have them, except Cancel at front of queue
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Flags are set before stopSelf so the running work sees the cancellation.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Pull everything else off the IntentService queue
            stopSelf();
        }
        // The Cancel Intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Get an instance of the LocalBroadcastManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any command, so the broadcaster exists before any send.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any operations still in progress, except a save, which is allowed to finish.
     */
    @Override
    public void onDestroy() {
        // Let a file save complete
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // The loader may be from an earlier load or save, not only the current request.
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // Any expansion still pending or running is always stopped.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
