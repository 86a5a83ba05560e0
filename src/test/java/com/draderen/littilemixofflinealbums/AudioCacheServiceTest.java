/*
 * Runs AudioCacheService against a loopback HTTP server and checks it through the local broadcasts
 * it sends, the files it writes and its own query methods. setUp serves a fixed 50000-byte body,
 * with paths that hold a request, return HTML or return 404. It also binds the service and records
 * every broadcast of interest; tearDown releases held requests before stopping. Each test starts
 * work with an intent or a direct call and drives the service with ServiceHost. It then asserts on
 * the last broadcast of each action, the cache status of the address and whether the service left
 * the foreground.
 */
package com.draderen.littilemixofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of the extras the service puts in its broadcasts, such as FROM_URI and TO_PATH.
	 */
	private static final String EXTRA = "com.draderen.littilemixofflinealbums.extra.";
	/**
	 * Filled with i cast to a byte, so the content repeats every 256 bytes and a truncated or
	 * shifted copy fails assertArrayEquals.
	 */
	private static final byte[] BODY = new byte[50000];

	private final Context app = ServiceHost.app();
	private final List<Intent> heard = new ArrayList<>();
	/**
	 * Counted down once to let every /held request answer; tearDown counts it down too, so no
	 * handler stays waiting.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	/**
	 * The Accept header of the latest request, checked by the first test.
	 */
	private String accept;
	private int progress, progressMax;
	private AudioCacheService service;

	/**
	 * Progress broadcasts update the two progress fields; every other action is appended to heard
	 * in the order it arrives.
	 */
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (FileDownloader.BROADCAST_PROGRESS.equals(intent.getAction())) {
				// Heard after the service's own receiver has updated the notification
				Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
				progress = n.extras.getInt(Notification.EXTRA_PROGRESS);
				progressMax = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
			}
			else heard.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a held request wait without blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			try {
				// A held request waits up to 20 seconds, then is answered anyway.
				if (path.startsWith("/held")) release.await(20, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			boolean missing = path.equals("/missing");
			// A 404 carries no body; every other path sends the full BODY with its length.
			exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : BODY.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!missing) out.write(BODY);
			}
		});
		server.start();
		service = ServiceHost.bind(AudioCacheService.class);
		IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
		for (String action : new String[] { AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_STATUS_CHANGE,
				AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
				AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR, "test.AUTOPLAY" })
			filter.addAction(action);
		// An intent matches only if the filter holds each of its categories, so broadcasts sent
		// with the default category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		release.countDown();
		ServiceHost.stopAll();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.stop(0);
	}

	private String uri(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void start(String action, String extra, String value) {
		app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
	}

	private Intent last(String action) {
		// The latest matching intent wins; null if none was heard.
		Intent found = null;
		for (Intent intent : heard)
			if (action.equals(intent.getAction())) found = intent;
		return found;
	}

	private boolean inForeground() {
		// True while the service is in the foreground; every test expects false once its work is
		// done.
		return !shadowOf(service).isForegroundStopped();
	}

	private boolean autoplaySent() {
		// The autoplay PendingIntent goes out as an app broadcast, not a local one, so it is
		// looked for among the app's broadcasts rather than in heard.
		for (Intent intent : shadowOf(ServiceHost.app()).getBroadcastIntents())
			if ("test.AUTOPLAY".equals(intent.getAction())) return true;
		return false;
	}

	// FileDeleteTask runs on AsyncTask's serial executor: a task queued behind it ends after it.
	private static void waitForDeletes() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		ServiceHost.run();
	}

	private String download(String path) {
		String uri = uri(path);
		start(AudioCacheService.ACTION_DOWNLOAD, EXTRA + "FROM_URI", uri);
		ServiceHost.run();
		return uri;
	}

	@Test
	public void downloadIntentFetchesTheTrackShowsProgressAndSendsAutoplay() throws Exception {
		String uri = uri("/album/track.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		ServiceHost.run();

		String path = service.getPath(uri);
		// The cached name starts with the address's file name and keeps .mp3, inside the cache
		// directory.
		assertTrue(path.startsWith(AudioCacheMap.getDirectory() + "/track") && path.endsWith(".mp3"));
		assertEquals(uri, last(AudioCacheService.BROADCAST_DOWNLOADING).getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "TO_PATH"));
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		assertEquals("audio/*", accept);
		// At the end both the progress and its maximum equal the 50000-byte length.
		assertEquals(BODY.length, progress);
		assertEquals(BODY.length, progressMax);
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
		assertTrue(service.getItem(uri).finished);
		assertTrue(autoplaySent());
		assertFalse(inForeground());
	}

	@Test
	public void alreadyCachedOrOfflineRequestsGiveTheCountBack() {
		service.selectFile("rules");
		String uri = download("/track.mp3");
		heard.clear();

		// A second request for a cached address is accepted and answered with ALREADY_IN_CACHE
		// instead of a fetch.
		assertTrue(service.download(uri));
		ServiceHost.run();
		assertEquals(service.getPath(uri), last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(inForeground());

		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Offline, a new request is refused and the address is not added to the cache.
		assertFalse(service.download(uri("/other.mp3")));
		assertFalse(service.isCached(uri("/other.mp3")));
		assertFalse(inForeground());

		// With the count back at zero, the end of the next real download saves the map
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		heard.clear();
		download("/second.mp3");
		assertEquals("rules", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertFalse(inForeground());
	}

	@Test
	public void unacceptableTypeAndHttpErrorReportWhatWentWrong() {
		String page = download("/page");
		// The error extra names the refused content type, and no file is left behind.
		assertTrue(last(AudioCacheService.BROADCAST_ERROR).getStringExtra(EXTRA + "FILE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
		assertFalse(new File(service.getPath(page)).exists());

		String missing = download("/missing");
		assertTrue(last(AudioCacheService.BROADCAST_ERROR).getStringExtra(EXTRA + "FILE").contains("404"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
		assertFalse(inForeground());
	}

	@Test
	public void cancelStopsTheRunningDownload() {
		String uri = uri("/held.mp3");
		// The held server keeps the download running while the cancel arrives.
		service.download(uri);
		ServiceHost.deliver(false);
		service.cancelDownload(uri);
		ServiceHost.deliver(false);
		release.countDown();
		ServiceHost.run();

		// The cancelled download leaves no file and sends no DOWNLOADED broadcast.
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
		assertEquals("CANCELLED", last(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS));
		assertFalse(new File(service.getPath(uri)).exists());
		assertNull(last(AudioCacheService.BROADCAST_DOWNLOADED));
		assertFalse(inForeground());
	}

	@Test
	public void secondRequestForPendingUriIsNotCountedTwice() {
		String uri = uri("/held.mp3");
		assertTrue(service.download(uri));
		ServiceHost.deliver(false);
		// A repeat for a pending address still returns true but starts no second service request.
		assertTrue(service.download(uri));
		assertNull(shadowOf(ServiceHost.app()).peekNextStartedService());
		release.countDown();
		ServiceHost.run();

		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
		assertFalse(inForeground());
	}

	@Test
	public void deleteIntentRemovesTheFileOrReportsWhyNot() throws Exception {
		String uri = download("/track.mp3");
		String path = service.getPath(uri);
		// Deleting needs no network
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		start(AudioCacheService.ACTION_DELETE, EXTRA + "FROM_URI", uri);
		ServiceHost.run();
		waitForDeletes();
		assertEquals(path, last(AudioCacheService.BROADCAST_DELETED).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		// A deleted entry returns to READY with finished cleared, as before its first download.
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
		assertFalse(service.getItem(uri).finished);

		// A directory that is not empty cannot be deleted
		assertTrue(new File(path, "child").mkdirs());
		// The request is accepted; the failure comes later as an ERROR broadcast, since
		// File.delete() cannot remove a directory with children.
		assertTrue(service.deleteCache(uri));
		waitForDeletes();
		// The message is the app's unable_to_delete_file string formatted with the path.
		assertEquals(app.getString(R.string.unable_to_delete_file, path), last(AudioCacheService.BROADCAST_ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void mapSavedWhenDownloadsEndLoadsBackInNewService() {
		service.selectFile("saved");
		ServiceHost.run();
		String uri = download("/track.mp3");
		assertEquals("saved", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(app.getFileStreamPath("saved").exists());
		String path = service.getPath(uri);

		ServiceHost.stopAll();
		// Cleared before binding again; the new service then reports loading "saved" and knows the
		// entry.
		AudioCacheService.putCache("saved", null);
		service = ServiceHost.bind(AudioCacheService.class);
		service.selectFile("saved");
		ServiceHost.run();
		assertEquals("saved", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertEquals(path, service.getPath(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
		assertTrue(service.getItem(uri).finished);

		heard.clear();
		// An empty file name on save or load falls back to the selected file: LOADED still names
		// "saved".
		start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "");
		start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "");
		ServiceHost.run();
		assertNotNull(last(AudioCacheService.BROADCAST_SAVED));
		assertEquals("saved", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertEquals(path, service.getPath(uri));
	}

	@Test
	public void mergeFoldsAnotherFileInDeletesItAndAsksOnce() throws Exception {
		service.selectFile("other");
		ServiceHost.run();
		String uri = download("/track.mp3");
		service.selectFile("current");
		ServiceHost.run();
		// Each selected file has its own map, so the address is unknown under "current".
		assertFalse(service.isCached(uri));
		AudioCacheService.putCache("other", null);

		service.mergeCache("other");
		ServiceHost.run();
		waitForDeletes();
		assertEquals("other", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(service.isCached(uri));
		assertTrue(new File(service.getPath(uri)).exists());
		// Merging removes the merged file from the files directory.
		assertFalse(app.getFileStreamPath("other").exists());

		service.mergeCache("missing");
		ServiceHost.run();
		// Names already merged or tried start no further service request, so nothing is queued.
		service.mergeCache("missing");
		service.mergeCache("other");
		assertNull(shadowOf(ServiceHost.app()).peekNextStartedService());
	}

	@Test
	public void downloadTaggedWithAnotherFileIsRecordedThere() throws Exception {
		service.selectFile("first");
		ServiceHost.run();
		String uri = uri("/held.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		assertTrue(service.startDownload(uri, false, true, autoplay));
		ServiceHost.deliver(false);
		// The selected file changes while the download is held at the server.
		service.selectFile("second");
		release.countDown();
		ServiceHost.run();

		// The entry goes into the file selected when the download started, not into the current
		// one.
		assertFalse(service.isCached(uri));
		assertEquals(uri, last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(autoplaySent());
		assertFalse(inForeground());
		// Read straight from disk, the first file's map has the entry, and its path holds the full
		// body.
		AudioCacheMap saved = AudioCacheLoader.load(app.getFileStreamPath("first"));
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
		assertArrayEquals(BODY, Files.readAllBytes(new File(saved.getPath(uri)).toPath()));
	}

	@Test
	public void boundClientReadsAndSetsEntries() {
		LocalBinder<?>[] bound = new LocalBinder<?>[1];
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The service hands clients a LocalBinder whose getService() returns the service
				// itself.
				bound[0] = (LocalBinder<?>) binder;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		ServiceHost.idle(false);
		CacheApi cache = (CacheApi) bound[0].getService();
		String uri = uri("/bound.mp3");

		// An address never seen reads as an empty path and READY.
		assertEquals("", cache.getPath(uri));
		assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
		cache.setStatus(uri, CacheItem.Status.QUEUED);
		ServiceHost.idle(false);
		Intent change = last(AudioCacheService.BROADCAST_STATUS_CHANGE);
		assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
		assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
		// A QUEUED address already counts as cached and as tracked.
		assertTrue(cache.isCached(uri));
		assertTrue(cache.isTracked(uri));

		cache.setProgress(uri, 40);
		cache.setFinished(uri, true);
		cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
		// DOWNLOADED ends tracking while keeping the progress and finished flag set before.
		assertFalse(cache.isTracked(uri));
		assertEquals(40, cache.getItem(uri).progress);
		assertTrue(cache.getItem(uri).finished);
	}
}
