/*
 * Drives each of the six album screens under Robolectric against a loopback HTTP server and checks
 * what they show. A test opens a screen, points a track at the server, taps it and gives the
 * cached path fake tags through the metadata retriever shadow. It then lets the download and the
 * track-info thread finish before reading the latest alert dialog. Layout checks run before and
 * after, in portrait and in landscape. Two tests follow the failure paths: a download that fails
 * or is refused, and a downloaded file missing from disk.
 */
package com.draderen.littilemixofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {

	private static final List<Class<? extends AlbumScreen>> SCREENS = Arrays.asList(Audio471013.class, Audio472452.class,
			Audio472455.class, Audio472457.class, Audio472459.class, Audio472461.class);

	private HttpServer server;
	private String tracks;

	/** A loopback server: a name ending in .mp3 is a track, anything else is not found. */
	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, read back below for the base address kept in
		// tracks.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "ID3 audio".getBytes();
			boolean found = exchange.getRequestURI().getPath().endsWith(".mp3");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of -1 sends no body; the 404 status is what the error test later finds in
			// the screen's message.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		tracks = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		ServiceHost.bind(AudioCacheService.class);
	}

	@After
	public void stop() {
		ServiceHost.stopAll();
		server.stop(0);
	}

	/** Opens the screen as the launcher does, and runs the services it starts. */
	private static AlbumScreen open(Class<? extends AlbumScreen> screen) {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ServiceHost.app(), screen);
		AlbumScreen activity = Robolectric.buildActivity(screen, launch).setup().get();
		ServiceHost.run();
		return activity;
	}

	/** Points the track at the address, taps it, and gives the path it is cached under. */
	private static String tap(AlbumScreen screen, int position, String uri) {
		// The path is replaced before the click, so the download asks this server for the given
		// address.
		screen.currentPlaylist().tracks.get(position).path = uri;
		((ListView) screen.findViewById(R.id.tracks)).performItemClick(null, position, position);
		// The service's path for the address is where the retriever shadow must find the tags.
		return screen.cacheService.getPath(uri);
	}

	private static void tag(String cached, String title, String artist, String album) {
		// Tags are keyed by the cached path and must be added before bringIn() lets the track-info
		// thread read them.
		ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
	}

	/** The window as laid out: the art a square in its 0.4 share of the root, and the first rows of the list in view. */
	private static void assertInView(AlbumScreen screen, int rows) {
		// Idling the main looper lets pending layout passes run before any size is read.
		ServiceHost.idle(false);
		View root = screen.findViewById(R.id.album);
		View art = screen.findViewById(R.id.album_art);
		ListView list = (ListView) screen.findViewById(R.id.tracks);
		assertEquals(art.getWidth(), art.getHeight());
		// Example: a 1000-px root allows art up to 400 px high; a zero height fails as well.
		assertTrue(art.getHeight() + " of " + root.getHeight(), art.getHeight() > 0 && art.getHeight() <= 0.4 * root.getHeight());
		assertTrue(list.getBottom() <= root.getHeight());
		// The row at index rows-1 must end inside the list, so with 3 the third row is fully
		// visible.
		assertTrue(list.getChildCount() + " rows", list.getChildCount() >= rows && list.getChildAt(rows - 1).getBottom() <= list.getHeight());
	}

	/** Runs the download, then the track-info thread and what it posts. */
	private static void bringIn(AlbumScreen screen) throws InterruptedException {
		ServiceHost.run();
		// Read after run() and joined when set, so whatever the thread posts is already queued
		// when the looper idles.
		Thread worker = screen.trackInfoThread;
		if (worker != null) worker.join();
		ServiceHost.idle(false);
	}

	private static String dialog2() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The message text is what each screen shows in dialog 2.
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void eachScreenListsItsAlbumAndEachTappedTrackEndsInDialog2WithItsOwnFields() throws Exception {
		for (int i = 0; i < SCREENS.size(); i++) {
			AlbumScreen screen = open(SCREENS.get(i));
			ListView list = (ListView) screen.findViewById(R.id.tracks);
			// Every screen lists three tracks, the first titled Track 1.
			assertEquals(3, list.getCount());
			assertEquals("Track 1", list.getItemAtPosition(0));
			assertInView(screen, 3);

			// The index i goes into each address, so each screen downloads its own file, e.g.
			// track2-1.mp3 for the third screen.
			String first = tracks + "track" + i + "-1.mp3";
			tag(tap(screen, 0, first), "Song", "Singer", "Record");
			// Dialog 3 shows as soon as the tap is made, and must be gone once the info is in.
			assertTrue(shadowOf(screen).getDialogById(3).isShowing());
			bringIn(screen);
			String shown = dialog2();
			// 472461 shows the title tag and the track's description; the others the artist and album tags.
			boolean byTitle = screen instanceof Audio472461;
			assertTrue(shown, shown.contains(first) && (byTitle ? shown.contains("Song") && shown.contains("The first track") : shown.contains("Singer") && shown.contains("Record")));
			assertNull(shadowOf(screen).getDialogById(3));

			String second = tracks + "track" + i + "-2.mp3";
			tag(tap(screen, 1, second), "Tune", "Band", "Live");
			bringIn(screen);
			shown = dialog2();
			// The second dialog must not still hold the first address.
			assertTrue(shown, shown.contains(second) && !shown.contains(first) && shown.contains(byTitle ? "Tune" : "Band"));

			// Tags that cannot be read: dialog 2 holds the third track's title and address, no tags.
			String third = tracks + "track" + i + "-3.mp3";
			String cached = tap(screen, 2, third);
			tag(cached, "Song", "Singer", "Record");
			// The retriever throws for this source, so no tag reaches the screen even though tags
			// were added.
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cached), new IllegalArgumentException());
			bringIn(screen);
			shown = dialog2();
			assertTrue(shown, shown.contains(third) && !shown.contains(second) && !shown.contains("Tune") && !shown.contains("Band") && !shown.contains("Singer"));
			assertTrue(shown, byTitle || shown.startsWith("Track 3"));
			// The album info view must repeat the dialog's message.
			assertEquals(shown, ((TextView) screen.findViewById(R.id.album_info)).getText().toString());
			assertInView(screen, 3);
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheListKeepsItsShareWithTheFirstRowInView() throws Exception {
		for (int i = 0; i < SCREENS.size(); i++) {
			AlbumScreen screen = open(SCREENS.get(i));
			// In landscape only the first row must stay in view, before and after a tap.
			assertInView(screen, 1);
			tag(tap(screen, 0, tracks + "track" + i + ".mp3"), "Song", "Singer", "Record");
			bringIn(screen);
			dialog2();
			assertInView(screen, 1);
		}
	}

	@Test
	public void aTrackThatCannotBeHadEndsInTheToastWithTheMessageKept() throws Exception {
		Audio471013 screen = (Audio471013) open(Audio471013.class);
		// An address not ending in .mp3 gets a 404 from the server.
		tap(screen, 0, tracks + "gone");
		bringIn(screen);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.lastErrorMessage, screen.lastErrorMessage.contains("404"));

		// A download the service refuses (no network) fails at once, with the track's address.
		Audio472459 other = (Audio472459) open(Audio472459.class);
		ConnectivityManager connectivity = (ConnectivityManager) ServiceHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null active network info means no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tap(other, 0, tracks + "track.mp3");
		ServiceHost.idle(false);
		assertEquals(tracks + "track.mp3", other.errorMessage);
		// One toast from each screen: the failed download above and the refused one here.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void aCachedFileGoneFromDiskKeepsItsPath() throws Exception {
		Audio472461 screen = (Audio472461) open(Audio472461.class);
		String uri = tracks + "track.mp3";
		String cached = tap(screen, 0, uri);
		// The service tells of the track as downloaded, but its file is not on disk.
		Intent downloaded = new Intent(AudioCacheService.BROADCAST_DOWNLOADED).addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra(ItemCallbacks.EXTRA_FROM_URI, uri).putExtra(ItemCallbacks.EXTRA_TO_PATH, cached);
		LocalBroadcastManager.getInstance(screen).sendBroadcast(downloaded);
		ServiceHost.idle(false);
		// The screen records the path it could not find.
		assertEquals(cached, screen.mLastMissingFile);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
