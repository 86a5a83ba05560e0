/*
 * Runs each of six playlist manager services through saving, loading, expanding and cancelling,
 * and checks the broadcasts, status and current playlist that result. Each parameter row gives an
 * album name and a domain, from which the action and extra prefixes are built. Every test starts
 * the manager with an intent through ServiceHost, which delivers it and usually waits for the
 * worker, while a local receiver records each broadcast the manager sends. The manager's static
 * status and playlist methods are found by reflection from a name pattern. The manager's current
 * playlist and AudioService.playlist are static and shared, so both are cleared before each test.
 */
package com.draderen.littilemixofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The four jobs of each of the six playlist managers, driven by intents as the app sends them; the
 * managers differ only in their names, which are repeated here where they are private.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Each row is an album name and its domain; the name pattern shows the album in each
		// test's name.
		return Arrays.asList(new Object[][] { { "Audio471013", "draderen" }, { "Audio472452", "sampledev" }, { "Audio472455", "example" },
				{ "Audio472457", "draderen" }, { "Audio472459", "example" }, { "Audio472461", "example" } });
	}

	/**
	 * Framework string arrays serve as ready-made resources: expanding expects FOUR and FOUR_TOO
	 * to have equal lengths and THREE a different one.
	 */
	private static final int FOUR = android.R.array.emailAddressTypes, FOUR_TOO = android.R.array.postalAddressTypes, THREE = android.R.array.organizationTypes;

	private final String album, actions, extras;
	private final List<Intent> heard = new ArrayList<>();
	/**
	 * Collects every matching broadcast in order; send clears the list, so after a send it holds
	 * only that intent's broadcasts.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};
	private Application app;

	public PlaylistManagerTest(String album, String domain) {
		this.album = album;
		// For album A and domain d, an action is
		// "com.d.littilemixofflinealbums.A.PlaylistManager.action.LOAD", while extras leave out
		// the album.
		actions = "com." + domain + ".littilemixofflinealbums." + album + ".PlaylistManager.";
		extras = "com." + domain + ".littilemixofflinealbums.PlaylistManager.extra.";
	}

	@Before
	public void listen() throws Exception {
		// ServiceHost.app() forgets the services and LocalBroadcastManager of an earlier
		// application, so registering here hears only this test's broadcasts.
		app = ServiceHost.app();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(actions + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		setCurrent(null);
		AudioService.playlist = null;
	}

	@After
	public void stop() {
		// Unregistering keeps a finished test's receiver from collecting the next test's
		// broadcasts.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void savesThenLoadsFresh() throws Exception {
		Playlist playlist = sample();
		setCurrent(playlist);
		expect(send("SAVE", "FILENAME", "album.pls"), "PLAYLIST_SAVED", null);
		assertEquals("SAVED", call("(get|read)Status", app).toString());
		setCurrent(null);
		// No max age given: one day.
		Intent loaded = send("LOAD", "FILENAME", "album.pls");
		expect(loaded, "PLAYLIST_LOADED", null);
		assertEquals("id-1", loaded.getStringExtra(extras + "PLAYLIST_ID"));
		assertEquals("FRESH", call("(get|read)Status", app).toString());
		// Both sides are compared as text, so a playlist read back from the file must match the
		// sample field by field.
		assertEquals(dump(playlist), dump(current()));
		assertSame(current(), AudioService.playlist);
	}

	@Test
	public void staleUnlessMaxAgeIsZero() throws Exception {
		// An absolute path in the cache directory; bare names such as "album.pls" resolve to
		// getFileStreamPath in the files directory.
		String path = new File(app.getCacheDir(), "old.pls").getPath();
		setCurrent(sample());
		send("SAVE", "FILENAME", path);
		setCurrent(null);
		try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
			// The saved timestamp is the long at byte offset 4; writing now minus 172800000 ms
			// makes the file two days old.
			file.seek(4);
			file.writeLong(System.currentTimeMillis() - 2 * 86400000L);
		}
		expect(send("LOAD", "FILENAME", path), "PLAYLIST_NOT_LOADED", "STALE");
		assertNull(current());
		// A one-hour limit (3600000 ms) is still exceeded by two days, while zero turns off the
		// age check.
		expect(send("LOAD", "FILENAME", path, "MAX_AGE_MILLISECS", 3600000L), "PLAYLIST_NOT_LOADED", "STALE");
		expect(send("LOAD", "FILENAME", path, "MAX_AGE_MILLISECS", 0L), "PLAYLIST_LOADED", null);
		assertEquals("id-1", current().id);
	}

	@Test
	public void loadFailures() throws Exception {
		// An empty name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
		expect(send("LOAD", "FILENAME", ""), "ERROR", "ERROR_LOADING");
		expect(send("LOAD", "FILENAME", "missing.pls"), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
		// Not a playlist file, long or short: the load fails and is no longer under way.
		Files.write(app.getFileStreamPath("text.pls").toPath(), "not a playlist file".getBytes());
		expect(send("LOAD", "FILENAME", "text.pls"), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
		assertEquals("ERROR_LOADING", call("(get|read)Status", app).toString());
		assertEquals(false, call("isLoadingOrExpanding", app));
		// Two zero bytes are too short even to hold the header.
		Files.write(app.getFileStreamPath("text.pls").toPath(), new byte[2]);
		expect(send("LOAD", "FILENAME", "text.pls"), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
		// A playlist file cut short after its header.
		setCurrent(sample());
		send("SAVE", "FILENAME", "cut.pls");
		setCurrent(null);
		try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("cut.pls"), "rw")) {
			// Keeps only the first 20 bytes.
			file.setLength(20);
		}
		expect(send("LOAD", "FILENAME", "cut.pls"), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
		assertNull(current());
		assertNull(AudioService.playlist);
	}

	@Test
	public void expandsAndSavesForTheNextRun() throws Exception {
		Playlist playlist = new Playlist("id-2", "Album");
		playlist.title = "Title";
		playlist.artist = "Artist";
		setCurrent(playlist);
		send("EXPAND", "FILES_RES_ID", FOUR, "TITLES_RES_ID", FOUR_TOO, "DESCRIPTIONS_RES_ID", FOUR, "TRACK_TYPES_RES_ID", FOUR_TOO,
				"FILENAME", "expanded.pls", "SAVE_AFTER_EXPANDING", true);
		// Expanding with SAVE_AFTER_EXPANDING sends two broadcasts from one intent, expanded first
		// and saved last.
		assertEquals(2, heard.size());
		expect(heard.get(0), "PLAYLIST_EXPANDED", null);
		assertEquals("id-2", heard.get(0).getStringExtra(extras + "PLAYLIST_ID"));
		expect(heard.get(1), "PLAYLIST_SAVED", null);
		assertEquals("SAVED", call("(get|read)Status", app).toString());
		Playlist expanded = current();
		assertNotSame(playlist, expanded);
		assertSame(expanded, AudioService.playlist);
		assertEquals("id-2", expanded.id);
		// Each track takes its path and description from the FOUR array and its title and type
		// from FOUR_TOO, since both extras were given the same arrays.
		String[] files = app.getResources().getStringArray(FOUR), titles = app.getResources().getStringArray(FOUR_TOO);
		assertEquals(files.length, expanded.tracks.size());
		for (int i = 0; i < files.length; i++) {
			AudioItem track = expanded.tracks.get(i);
			assertEquals(Arrays.asList(files[i], titles[i], files[i], titles[i], expanded.artist),
					Arrays.asList(track.path, track.title, track.description, track.type, track.artistName));
		}
		String saved = dump(expanded);
		// Destroying the services, as a process ending would, then reloading shows the expanded
		// playlist was written to the file and not just kept in memory.
		ServiceHost.stopAll();
		setCurrent(null);
		expect(send("LOAD", "FILENAME", "expanded.pls"), "PLAYLIST_LOADED", null);
		assertEquals(saved, dump(current()));
	}

	@Test
	public void expandAndSaveFailures() throws Exception {
		// With no current playlist, expanding and saving each fail with an error status.
		expect(send("EXPAND", "FILES_RES_ID", FOUR, "TITLES_RES_ID", FOUR, "DESCRIPTIONS_RES_ID", FOUR, "TRACK_TYPES_RES_ID", FOUR), "ERROR", "ERROR_EXPANDING");
		expect(send("SAVE", "FILENAME", "none.pls"), "ERROR", "ERROR_SAVING");
		Playlist playlist = sample();
		setCurrent(playlist);
		// Arrays of unequal lengths fail the expand, leave the current playlist untouched and skip
		// the save, so no file is written.
		Intent error = send("EXPAND", "FILES_RES_ID", FOUR, "TITLES_RES_ID", THREE, "DESCRIPTIONS_RES_ID", FOUR, "TRACK_TYPES_RES_ID", FOUR,
				"FILENAME", "unequal.pls", "SAVE_AFTER_EXPANDING", true);
		expect(error, "ERROR", "ERROR_EXPANDING");
		assertEquals("id-1", error.getStringExtra(extras + "PLAYLIST_ID"));
		assertSame(playlist, current());
		expect(send("SAVE", "FILENAME", ""), "ERROR", "ERROR_SAVING");
		assertFalse(app.getFileStreamPath("none.pls").exists() || app.getFileStreamPath("unequal.pls").exists());
	}

	@Test
	public void cancelDuringARunningLoad() throws Exception {
		setCurrent(sample());
		send("SAVE", "FILENAME", "good.pls");
		setCurrent(null);
		byte[] good = Files.readAllBytes(app.getFileStreamPath("good.pls").toPath());
		// A pipe holds the worker in the load until the test writes the file into it.
		File pipe = app.getFileStreamPath("pipe");
		// mkfifo needs a host that provides it; exit code 0 means the pipe was made.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		app.startService(intent("LOAD", "FILENAME", "pipe", "MAX_AGE_MILLISECS", 0L));
		// Without waiting, the worker stays blocked reading the pipe while the test goes on.
		ServiceHost.deliver(false);
		// Opening the pipe for writing blocks until the worker has opened it for reading, so the
		// load is under way when the flags are read.
		try (FileOutputStream out = new FileOutputStream(pipe)) {
			assertEquals(Arrays.asList(true, false, false),
					Arrays.asList(call("isLoadingOrExpanding", app), call("isExpanding", app), call("isSavingOrExpanding", app)));
			app.startService(intent("CANCEL"));
			ServiceHost.deliver(false);
			try {
				out.write(good);
			}
			catch (IOException e) {
				// The worker may see the cancel before its first read and close the pipe.
			}
		}
		// Closing the pipe ends the worker's read; run then waits for it to finish.
		ServiceHost.run();
		// heard was last cleared by the SAVE, so its last entry is the load's final broadcast.
		expect(heard.get(heard.size() - 1), "ERROR", "CANCELLED_LOADING");
		assertEquals(false, call("isLoadingOrExpanding", app));
		assertNull(current());
		assertNull(AudioService.playlist);
	}

	private Intent intent(String action, Object... pairs) throws Exception {
		Intent intent = new Intent(actions + "action." + action).setClass(app, manager());
		// Pairs alternate key and value; the boxed type picks the putExtra overload, so 0L goes in
		// as a long and a resource id as an int, and any other type is cast to Boolean.
		for (int i = 0; i < pairs.length; i += 2) {
			String key = extras + pairs[i];
			Object value = pairs[i + 1];
			if (value instanceof String) intent.putExtra(key, (String) value);
			else if (value instanceof Long) intent.putExtra(key, (Long) value);
			else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
			else intent.putExtra(key, (Boolean) value);
		}
		return intent;
	}

	/** Starts the manager with the intent as the app does, runs it, and gives the last broadcast heard. */
	private Intent send(String action, Object... pairs) throws Exception {
		heard.clear();
		app.startService(intent(action, pairs));
		ServiceHost.run();
		// Null when nothing was broadcast, in which case expect fails with a NullPointerException.
		return heard.isEmpty() ? null : heard.get(heard.size() - 1);
	}

	private void expect(Intent broadcast, String name, String status) {
		assertEquals(actions + "broadcast." + name, broadcast.getAction());
		// A null status means the broadcast must carry no STATUS extra, as on success.
		assertEquals(status, broadcast.getStringExtra(extras + "STATUS"));
	}

	private Class<?> manager() throws Exception {
		// The class name is the album followed by "_PlaylistManager", e.g.
		// Audio471013_PlaylistManager.
		return Class.forName(getClass().getPackage().getName() + "." + album + "_PlaylistManager");
	}

	/** Calls the manager's static method whose name matches, as the app's own classes do. */
	private Object call(String name, Object... args) throws Exception {
		for (Method method : manager().getDeclaredMethods()) {
			// The whole name must match the pattern and the argument count must agree; the first
			// such method found is invoked as a static method.
			if (method.getName().matches(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Playlist current() throws Exception {
		// Matches getPlaylist or getCurrentPlaylist with no arguments.
		return (Playlist) call("get(Current)?Playlist");
	}

	private void setCurrent(Playlist playlist) throws Exception {
		call("set(Current)?Playlist", playlist);
	}

	/** A playlist with every field and a few tracks, one field left null. */
	private static Playlist sample() throws Exception {
		Playlist playlist = new Playlist("id-1", "Name");
		int n = 0;
		// Numbers the public int fields 1, 2, 3 in the order returned and fills each String field
		// left null by the constructor with its name plus a non-ASCII character.
		for (Field field : Playlist.class.getFields()) {
			if (field.getType() == int.class) field.setInt(playlist, ++n);
			else if (field.getType() == String.class && field.get(playlist) == null) field.set(playlist, field.getName() + " é");
		}
		playlist.properties.put("key", "value");
		playlist.tracks.add(new AudioItem("http://a.invalid/1.mp3", "One", "First", "audio/mpeg", "Artist"));
		// The second track's null description is the one null field.
		playlist.tracks.add(new AudioItem("http://a.invalid/2.mp3", "Two", null, "audio/ogg", "Artist"));
		playlist.extraTracks.add(new AudioItem("http://a.invalid/3.mp3", "Three", "Third", "audio/mpeg", "Other"));
		return playlist;
	}

	/** Every field of a playlist and of its tracks, as text. */
	private static String dump(Object value) throws Exception {
		// Lists become bracketed, playlists and tracks become name=value pairs recursively, and
		// anything else, null included, goes through String.valueOf.
		if (value instanceof List) {
			StringBuilder text = new StringBuilder("[");
			for (Object item : (List<?>) value) text.append(dump(item));
			return text + "]";
		}
		if (value instanceof Playlist || value instanceof AudioItem) {
			StringBuilder text = new StringBuilder("{");
			for (Field field : value.getClass().getFields()) text.append(field.getName()).append('=').append(dump(field.get(value))).append(',');
			return text + "}";
		}
		return String.valueOf(value);
	}
}
