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
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "ID3 audio".getBytes();
			boolean found = exchange.getRequestURI().getPath().endsWith(".mp3");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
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

	/** Points the first track at the address, taps it, and gives the path it is cached under. */
	private static String tap(AlbumScreen screen, String uri) {
		screen.currentPlaylist().tracks.get(0).path = uri;
		((ListView) screen.findViewById(R.id.tracks)).performItemClick(null, 0, 0);
		return screen.cacheService.getPath(uri);
	}

	/** Runs the download, then the track-info thread and what it posts. */
	private static void bringIn(AlbumScreen screen) throws InterruptedException {
		ServiceHost.run();
		Thread worker = screen.trackInfoThread;
		if (worker != null) worker.join();
		ServiceHost.idle(false);
	}

	private static String dialog2() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void eachScreenListsItsAlbumAndATappedTrackEndsInDialog2WithItsTags() throws Exception {
		for (int i = 0; i < SCREENS.size(); i++) {
			AlbumScreen screen = open(SCREENS.get(i));
			ListView list = (ListView) screen.findViewById(R.id.tracks);
			assertEquals(3, list.getCount());
			assertEquals("Track 1", list.getItemAtPosition(0));

			String uri = tracks + "track" + i + ".mp3";
			String cached = tap(screen, uri);
			assertTrue(shadowOf(screen).getDialogById(3).isShowing());
			ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
			ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
			ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
			bringIn(screen);

			String shown = dialog2();
			// 472461 shows the title tag and the track's description; the others the artist and album tags.
			if (screen instanceof Audio472461) {
				assertTrue(shown, shown.contains("Song") && shown.contains("The first track"));
			}
			else {
				assertTrue(shown, shown.contains("Singer") && shown.contains("Record"));
			}
			assertTrue(shown, shown.contains(uri));
			assertNull(shadowOf(screen).getDialogById(3));
		}
	}

	@Test
	public void aTrackThatCannotBeHadEndsInTheToastWithTheMessageKept() throws Exception {
		Audio471013 screen = (Audio471013) open(Audio471013.class);
		tap(screen, tracks + "gone");
		bringIn(screen);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.lastErrorMessage, screen.lastErrorMessage.contains("404"));

		// A download the service refuses (no network) fails at once, with the track's address.
		Audio472459 other = (Audio472459) open(Audio472459.class);
		ConnectivityManager connectivity = (ConnectivityManager) ServiceHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tap(other, tracks + "track.mp3");
		ServiceHost.idle(false);
		assertEquals(tracks + "track.mp3", other.errorMessage);
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void aFileWhoseTagsCannotBeReadShowsDialog2WithoutThem() throws Exception {
		Audio472455 screen = (Audio472455) open(Audio472455.class);
		String cached = tap(screen, tracks + "track.mp3");
		ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cached), new IllegalArgumentException());
		bringIn(screen);
		String shown = dialog2();
		assertTrue(shown, shown.startsWith("Track 1") && !shown.contains("Singer"));
	}

	@Test
	public void aCachedFileGoneFromDiskKeepsItsPath() throws Exception {
		Audio472461 screen = (Audio472461) open(Audio472461.class);
		String uri = tracks + "track.mp3";
		String cached = tap(screen, uri);
		// The service tells of the track as downloaded, but its file is not on disk.
		Intent downloaded = new Intent(AudioCacheService.BROADCAST_DOWNLOADED).addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra(ItemCallbacks.EXTRA_FROM_URI, uri).putExtra(ItemCallbacks.EXTRA_TO_PATH, cached);
		LocalBroadcastManager.getInstance(screen).sendBroadcast(downloaded);
		ServiceHost.idle(false);
		assertEquals(cached, screen.mLastMissingFile);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
