package com.draderen.littilemixofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * What the six album screens do alike. The screen loads its album's playlist through its own
 * manager (expanding it from the shared arrays and saving it when it is not loaded) and lists the
 * tracks. A tapped track is brought into the offline cache through the bound AudioCacheService
 * while dialog 3 shows, its track info is read from the cached file on a worker thread, and the
 * screen's callbacks show it in dialog 2.
 * A screen names its manager and its callbacks.
 */
abstract class AlbumScreen extends Activity implements ServiceConnection, AdapterView.OnItemClickListener {

	/** The app's cache file, selected in the bound AudioCacheService. */
	static final String CACHE_FILE = "audio_cache";

	AudioCacheService cacheService;
	ItemCallbacks itemRequest;
	Thread trackInfoThread;
	int playbackPosition;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ArrayList<AudioItem> tracks = new ArrayList<>();
	private ListView trackList;
	private TextView albumInfo;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
				expandPlaylist();
			}
			else {
				listTracks();
			}
		}
	};

	// The screen's own playlist manager, and the strings it keeps
	abstract Class<? extends Service> manager();

	abstract String actionPrefix();

	abstract String extraPrefix();

	abstract Intent createLoadIntent(String fileName);

	abstract boolean isLoadingOrExpanding();

	abstract boolean isSavingOrExpanding();

	abstract Playlist currentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	// The screen's callbacks, and the track fields they set, in the order dialog 2 shows them
	abstract ItemCallbacks.Listener itemListener(AudioItem item);

	abstract TrackInfoCallback trackInfoCallback(AudioItem item);

	abstract Runnable fallback(AudioItem item);

	abstract Runnable errorCallback();

	abstract String[] trackFields();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		trackList = findViewById(R.id.tracks);
		albumInfo = findViewById(R.id.album_info);
		trackList.setOnItemClickListener(this);
		bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		if (!isLoadingOrExpanding()) {
			startService(createLoadIntent(playlistFile()));
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		if (itemRequest != null) {
			itemRequest.cancel();
		}
		endTrackInfoThread();
		unbindService(this);
		// A running load is cancelled; a save (or the expansion that saves) runs on.
		if (isLoadingOrExpanding() && !isSavingOrExpanding()) {
			startService(new Intent(actionPrefix() + "action.CANCEL", null, this, manager()));
		}
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(ComponentName name, IBinder binder) {
		cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
		cacheService.selectFile(CACHE_FILE);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cacheService = null;
	}

	String playlistFile() {
		return getClass().getSimpleName() + ".playlist";
	}

	/** Sets a new playlist for the album as the manager's current one, and has it expanded from the arrays and saved. */
	private void expandPlaylist() {
		Playlist playlist = new Playlist(getClass().getSimpleName(), getTitle().toString());
		playlist.title = playlist.name;
		playlist.album = playlist.name;
		playlist.source = playlist.name;
		playlist.subtitle = getString(R.string.playlist_subtitle);
		playlist.description = getString(R.string.playlist_description);
		playlist.author = getString(R.string.playlist_artist);
		playlist.artist = getString(R.string.playlist_artist);
		playlist.genre = getString(R.string.playlist_genre);
		playlist.artwork = getString(R.string.playlist_artwork);
		playlist.imageUrl = getString(R.string.playlist_artwork);
		setCurrentPlaylist(playlist);
		String extra = extraPrefix();
		Intent expand = new Intent(actionPrefix() + "action.EXPAND", null, this, manager());
		expand.putExtra(extra + "FILES_RES_ID", R.array.track_files);
		expand.putExtra(extra + "TITLES_RES_ID", R.array.track_titles);
		expand.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		expand.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types);
		expand.putExtra(extra + "FILENAME", playlistFile());
		expand.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
	}

	private void listTracks() {
		tracks = currentPlaylist().tracks;
		ArrayList<String> titles = new ArrayList<>();
		for (AudioItem track : tracks) {
			titles.add(track.title);
		}
		trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AudioItem item = tracks.get(position);
		// Dialog 2 is made anew for each track, so it shows that track's fields.
		removeDialog(2);
		showDialog(3);
		itemRequest = new ItemCallbacks(this, item.path, itemListener(item), () -> handler.post(errorCallback()));
		itemRequest.request(cacheService);
	}

	/**
	 * Reads the track info of the cached file on a worker thread and posts the screen's callback
	 * with it, or its fallback when the media framework cannot read the file.
	 */
	void readTrackInfo(final AudioItem item, final ExpandedResult result) {
		trackInfoThread = new Thread() {
			@Override
			public void run() {
				Runnable next;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(result.file.getPath());
					final TrackInfo info = new TrackInfo();
					info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
					info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
					info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
					info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
					info.description = item.description;
					byte[] picture = retriever.getEmbeddedPicture();
					if (picture != null) {
						File art = new File(getCacheDir(), result.file.getName() + ".art");
						try (FileOutputStream out = new FileOutputStream(art)) {
							out.write(picture);
							info.imageUrl = Uri.fromFile(art).toString();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
					next = () -> trackInfoCallback(item).onTrackInfo(info);
				}
				catch (RuntimeException e) {
					next = fallback(item);
				}
				try {
					retriever.release();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				if (!isInterrupted()) {
					handler.post(next);
				}
			}
		};
		trackInfoThread.start();
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return (value != null) ? value : "";
	}

	/** Ends the track-info thread and drops what it, or a failed request, has posted. */
	void endTrackInfoThread() {
		if (trackInfoThread != null) {
			trackInfoThread.interrupt();
			trackInfoThread = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	/** Refreshes the album info on screen from the track fields. */
	void showAlbumInfo() {
		albumInfo.setText(trackText());
	}

	private String trackText() {
		StringBuilder text = new StringBuilder();
		for (String field : trackFields()) {
			if (field != null && field.length() > 0) {
				text.append((text.length() > 0) ? "\n" : "").append(field);
			}
		}
		return text.toString();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackText()).create();
		}
		return super.onCreateDialog(id);
	}
}
