/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by four intent
 * actions, and reports each outcome as a LocalBroadcastManager broadcast carrying a status name,
 * filename or playlist id. A loaded or expanded playlist goes into a static field, so other
 * components read it through getPlaylist. setStatus records progress in two places: a volatile
 * field for this instance and a private SharedPreferences entry "STATUS", which the static query
 * methods read without needing the instance. Cancellation arrives through onStartCommand on the
 * main thread, which flags the shared volatile loader and expander that onHandleIntent checks
 * after each step. onCreate must run before anything broadcasts, since it sets broadcastManager.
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

public class Audio472461_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names share this prefix, but the EXTRA_ keys below use their own
     * literal strings, so senders and receivers must use these constants rather than rebuild the
     * names.
     */
    private static final String ACTION_PREFIX = "com.example.littilemixofflinealbums.Audio472461.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATUS =
            "com.example.littilemixofflinealbums.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILENAME =
            "com.example.littilemixofflinealbums.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
            "com.example.littilemixofflinealbums.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.littilemixofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.littilemixofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID =
            "com.example.littilemixofflinealbums.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.example.littilemixofflinealbums.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.littilemixofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.littilemixofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static String getActionPrefix()
    { return ACTION_PREFIX; }

    /**
     * Builds an explicit intent for this service. A max age of 0 turns off the staleness check in
     * loadPlaylist, because that check needs a positive limit, and it replaces the 24-hour default
     * that onHandleIntent would otherwise apply.
     */
    static Intent createLoadIntent(Context context, String playlistFilenameFullPath)
    {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, playlistFilenameFullPath);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Returns the playlist only after the read succeeds, the age check passes, the status is set
     * to FRESH and AudioService is notified. A cancelled read, a failed read, a stale file, a
     * missing file or an IOException all return null. Each case except cancellation sets its own
     * status.
     */
    private Playlist loadPlaylist(String playlistFilenameFullPath, long maxPlaylistAgeMillisecs)
    {
        Playlist loadedPlaylist = null;

        // Kept in a field rather than a local so that onStartCommand and onDestroy can mark a read
        // in progress as cancelled.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null)
        {
            PlaylistStatus errorStatus;

            try
            {
                // The time is taken before the read, so the time the read itself takes does not
                // count toward the playlist's age.
                long currentTimeMillisecs = System.currentTimeMillis();
                playlistLoader.read(this, playlistFilenameFullPath);

                // A cancelled load returns without setting a status, so the status stays as the
                // caller left it; a failed one is ERROR_LOADING.
                if (playlistLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                    return null;

                long playlistAgeMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
                // Example: a max of 86,400,000 ms with a file stamped 25 hours ago gives an age of
                // 90,000,000, which is over the limit, so the result is STALE. A timestamp in the
                // future gives a negative age and is treated as stale too.
                if (maxPlaylistAgeMillisecs > 0 &&
                        (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxPlaylistAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);

                    return null;    // Playlist file too old
                }

                loadedPlaylist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(loadedPlaylist);

                return loadedPlaylist;
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay before IOException, because FileNotFoundException is a
                // subclass of it and would otherwise be swallowed as ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only from the catch blocks, since every path through the try returns.
            setStatus(errorStatus);
        }

        return loadedPlaylist;
    }

    //region Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so any component can ask for the status through its own ContextWrapper. The
     * preferences file name must match the one in setStatus. An absent key gives UNKNOWN. A stored
     * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.example.littilemixofflinealbums.Audio472461.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains("STATUS"))
                playlistStatus = PlaylistStatus.valueOf(
                        sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * commit() writes synchronously, so a getStatus call that follows from any component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.example.littilemixofflinealbums.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing shown clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Sends the instance status field, so callers must call setStatus before this. The filename
     * and id extras are added only when they are non-null.
     */
    private void broadcastError(String playlistFilenameFullPath, String playlistId)
    {
        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilenameFullPath != null)
            errorIntent.putExtra(EXTRA_FILENAME, playlistFilenameFullPath);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio472461_PlaylistManager()
    { super("Audio472461_PlaylistManager"); }

    // Current playlist, kept static so other components can reach it.
    private static Playlist currentPlaylist;

    /**
     * Null until a load or expand succeeds or setPlaylist is called.
     */
    static Playlist getPlaylist()
    { return currentPlaylist; }

    static void setPlaylist(Playlist playlist)
    { currentPlaylist = playlist; }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // These checks read the persisted status, not the instance field, so they work from
        // components that have no reference to the service.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.LOADING ||
               playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.SAVING ||
               playlistStatus == PlaylistStatus.EXPANDING;
    }

    //endregion

    private void savePlaylist(Playlist playlist, String playlistFilenameFullPath)
    {
        // A null or empty path counts as a failed save and still produces an error broadcast, with
        // no file written.
        if (playlist == null || playlistFilenameFullPath == null || "".equals(playlistFilenameFullPath))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilenameFullPath, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared field, but onDestroy skips cancelling it while the status is
        // SAVING, so a write in progress is not interrupted.
        playlistLoader = new Playlist.PlaylistFile(playlist);

        if (playlistLoader != null)
        {
            try
            {
                playlistLoader.write(this, playlistFilenameFullPath);

                // SAVED is persisted before the broadcast, so receivers that query getStatus see
                // the finished state.
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(Audio472461_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, playlistFilenameFullPath);

                broadcastManager.sendBroadcast(localIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilenameFullPath, null);
            }
        }
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancels by setting the loader's state directly, the same way onStartCommand does. The
        // expander is cancelled through its own cancel method.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            // Cancel file loading operation
            playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // There is nothing to dispatch without an intent.
        if (intent == null)
            return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // Set before the read, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            String playlistFilenameFullPath = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum playlist age is 24 hours
            long maxPlaylistAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            if (playlistFilenameFullPath != null && !"".equals(playlistFilenameFullPath))
            {
                Playlist playlist = loadPlaylist(playlistFilenameFullPath, maxPlaylistAgeMillisecs);

                // Cancellation is checked before the result, so a playlist that finished loading
                // just as a cancel arrived is discarded and reported as CANCELLED_LOADING. A
                // cancelled expander also counts.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilenameFullPath, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is updated before the broadcast, so receivers that call
                        // getPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, playlistFilenameFullPath);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else
                {
                     Intent localIntent = new Intent();
                     localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status here is whatever loadPlaylist left, for example NOT_FOUND, STALE
                     // or ERROR_LOADING, and it tells receivers why nothing loaded.
                     localIntent.putExtra(EXTRA_STATUS, status.name());
                     localIntent.putExtra(EXTRA_FILENAME, playlistFilenameFullPath);

                     broadcastManager.sendBroadcast(localIntent);
                 }
             }
             else
             {
                 // A null or empty filename skips the read entirely.
                 setStatus(PlaylistStatus.ERROR_LOADING);
                 broadcastError(playlistFilenameFullPath, null);
             }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on whatever playlist is current, so a load must have succeeded
            // first.
            Playlist originalPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;

            if (originalPlaylist != null)
            {
                String originalPlaylistId = originalPlaylist.id;
                // An absent extra yields 0, which getStringArray rejects with
                // Resources.NotFoundException.
                int expandedPlaylistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int expandedPlaylistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int expandedPlaylistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int expandedPlaylistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilenameFullPath = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with no filename extra the path is null, and "".equals(null) is false,
                // so the flag alone decides. savePlaylist then receives a null path and reports
                // ERROR_SAVING.
                boolean savePlaylistAfterExpanding = !"".equals(playlistFilenameFullPath) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that came before any work is reported with the original playlist's id.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else
                {
                    if (originalPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // Stored in the shared field so that onStartCommand and onDestroy can
                            // cancel a running expansion.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

                            if (playlistExpander != null)
                            {
                                String[] filenamesWithPath = resources.getStringArray(expandedPlaylistFilesResId);
                                String[] titles = resources.getStringArray(expandedPlaylistTitlesResId);
                                String[] descriptions = resources.getStringArray(expandedPlaylistDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(expandedPlaylistTrackTypesResId);

                                // The expanded playlist keeps the original's metadata. expand
                                // takes the four resource arrays, which are read as parallel
                                // arrays of files, titles, descriptions and track types.
                                playlistExpander.title = originalPlaylist.title;
                                playlistExpander.subtitle = originalPlaylist.subtitle;
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.artist = originalPlaylist.artist;
                                expandedPlaylist = playlistExpander.expand(
                                        filenamesWithPath, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                }

                // Checked after expand returns, so a playlist expanded during a cancel is
                // discarded rather than published.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);

                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified with the expanded playlist before currentPlaylist
                    // is replaced by it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(localIntent);
                    }

                    // After this the persisted status moves on from EXPANDED to SAVED or
                    // ERROR_SAVING.
                    if (savePlaylistAfterExpanding)
                    {
                        // This sets the current playlist status to SAVING
                        savePlaylist(expandedPlaylist, playlistFilenameFullPath);
                    }
                }
                else
                {
                    // Expansion ran but produced no playlist, or the resources or expander were
                    // unavailable.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }
            else
            {
                // There was no current playlist to expand, so the error carries neither a filename
                // nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING if there is no
            // current playlist or no filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(Audio472461_PlaylistManager.EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect at once
        // instead of waiting in the queue behind the intent being handled. stopSelf then leads to
        // onDestroy, which repeats the cancellation.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
