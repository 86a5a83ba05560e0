/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in two
 * places: the volatile status field and private shared preferences. Because it is in preferences,
 * other components can poll it through the static getStatus helpers. A successful load or expand
 * puts its result in the static currentPlaylist, which is shared state: expand reads it and fails
 * without it, and save hands whatever it holds to savePlaylist. A cancel intent is acted on in
 * onStartCommand on the main thread, where it sets flags that the worker checks after its long
 * steps.
 */
package com.draderen.littilemixofflinealbums;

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
 * This is an {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472455_PlaylistManager extends IntentService {

    /**
     * Hold the job in progress so onStartCommand and onDestroy, on the main thread, can mark it
     * cancelled; volatile lets the main thread see the reference the worker has just assigned.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read it to report the reason, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and not cleared anywhere in this class, so for the rest of this
     * instance a load ends in CANCELLED_LOADING and an expand in CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; replaced only after a successful, uncancelled
     * load or expand.
     */
    private static Playlist currentPlaylist;
    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a file with any timestamp is
     * accepted; without this extra, onHandleIntent would apply the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio472455_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Null or empty input fails at once with ERROR_SAVING; otherwise the file is written and
     * PLAYLIST_SAVED_ACTION carries the filename, or an IOException turns into ERROR_SAVING plus
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field while writing; onDestroy leaves it alone while status is SAVING, so a
        // save in progress is not marked cancelled.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast saved playlist file
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Reads preferences rather than the field, so it works from any component holding a Context
     * and reflects the last committed step; returns UNKNOWN when nothing is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * The field is updated first, then commit() writes synchronously, so the value is stored
     * before any broadcast that follows and a receiver calling getStatus sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null when the file is stale, missing or unreadable, with the reason left in status.
     * If the header read flags a cancel, status is left as the caller set it; an error is
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the read so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long fileAgeMillis = now - playlistFile.timestamp;
                // Example with the one-day default of 86400000: a file written 90000000 ms ago is
                // STALE, and so is one stamped in the future, whose age is negative; a max age of
                // 0 or less accepts any age.
                if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent checks for a cancel, so it is
                // notified even when the load is later reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Sends whatever status currently holds, so callers set the error status first; the filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio472455_PlaylistManager.PLAYLIST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status, not the field, so they give the last recorded step
     * even from outside this service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued; a cancel must act here because
     * onHandleIntent would only see it after the current job finishes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    // loadPlaylist checks isCancelled once read returns, so a read in progress is
                    // abandoned.
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish, while a pending or running load or expansion is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Intents arrive here one at a time, in order, on the single worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day count as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AUDIO_INFO_FILE_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can arrive while the file is being read, so all three cancel
                    // sources are checked afterwards; a cancelled load leaves currentPlaylist
                    // unchanged even if a playlist was read.
                    if (!cancelled
                            && (playlistFile == null || !playlistFile.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if (playlist != null) {
                            // Broadcast loaded playlist
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers of PLAYLIST_LOADED_ACTION
                                // can fetch it through getCurrentPlaylist.
                                setCurrentPlaylist(playlist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason from loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (Audio472455_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist left by a previous load, expand or
                // setCurrentPlaylist; without one it fails with ERROR_EXPANDING.
                final Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String oldPlaylistId = oldPlaylist.id;

                // All four array ids must be supplied; the default 0 is not a valid resource id,
                // so getStringArray would throw.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent
                        .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces false; a null filename still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                        : false;

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expand runs so a cancel from the main thread
                        // can reach it; the old playlist's metadata is copied onto it first.
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            playlistExpander.title = oldPlaylist.title;
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.artwork = oldPlaylist.artwork;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }
                // A cancel takes priority over a result, so a playlist expanded before the cancel
                // is discarded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast expanded playlist
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // and the optional save writes this same object.
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            } else if (Audio472455_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Set before reading the current playlist; savePlaylist sets SAVING again or
                // replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand()
            }
        }
    }

    final static String EXTRA_PLAYLIST_ID = "com.example.littilemixofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_FILES_RES_ID = "com.example.littilemixofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.example.littilemixofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.example.littilemixofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.example.littilemixofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_FILENAME = "com.example.littilemixofflinealbums.PlaylistManager.extra.FILENAME";
    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.example.littilemixofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_STATUS = "com.example.littilemixofflinealbums.PlaylistManager.extra.STATUS";
    final static String EXTRA_MAX_AGE_MILLISECS = "com.example.littilemixofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private final static String ACTION_LOAD = "com.example.littilemixofflinealbums.Audio472455.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.example.littilemixofflinealbums.Audio472455.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.example.littilemixofflinealbums.Audio472455.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.example.littilemixofflinealbums.Audio472455.PlaylistManager.action.CANCEL";

    final static String PLAYLIST_LOADED_ACTION = "com.example.littilemixofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String PLAYLIST_NOT_LOADED_ACTION = "com.example.littilemixofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String PLAYLIST_EXPANDED_ACTION = "com.example.littilemixofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String PLAYLIST_SAVED_ACTION = "com.example.littilemixofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String PLAYLIST_ERROR_ACTION = "com.example.littilemixofflinealbums.Audio472455.PlaylistManager.broadcast.ERROR";

    /**
     * Exposed through getPrefsName so other code can open the same preferences that hold the
     * status.
     */
    private final static String PREFS_NAME = "com.example.littilemixofflinealbums.Audio472455.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    // One day
    private final static long AUDIO_INFO_FILE_MAX_AGE_MILLISECS = 86400000L;

    public static String getPrefsName() {
        return PREFS_NAME;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code install a playlist that a later expand or save will use without a load.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio472455_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
