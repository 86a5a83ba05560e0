/*
 * Holds an album's playlist and moves it to and from a binary file and through an expansion step.
 * PlaylistFile writes a playlist field by field and reads it back in the same order, so the write
 * and read sequences must stay in step. A cancel in its state is checked between steps and tracks,
 * so another thread can stop either job. PlaylistExpander is itself a Playlist whose fields its
 * caller sets; it builds the full track list once in expand() and hands out a separate Playlist
 * from getPlaylist() only when that run ended DONE.
 */
package com.draderen.littilemixofflinealbums;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An album's playlist: its metadata, its settings and its tracks.
 */
public class Playlist {

	/**
	 * Nullable strings; write() stores each behind a presence flag, so a null survives a round
	 * trip through PlaylistFile.
	 */
	public String id, name, title, subtitle, description, author, artist, album, genre, artwork, imageUrl, source;
	public int trackOrder, repeatMode, shuffleMode, startPosition;
	/**
	 * Saved as a count followed by each key and value in the map's iteration order; a null key or
	 * value is kept by the same presence flag.
	 */
	public HashMap<String, String> properties = new HashMap<>();
	public ArrayList<AudioItem> tracks = new ArrayList<>();
	/**
	 * Stored after tracks as a second count-prefixed list; expand() leaves it alone and
	 * getPlaylist() copies it.
	 */
	public ArrayList<AudioItem> extraTracks = new ArrayList<>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * A playlist file: a magic number, the time it was written, then every field and track. read()
	 * reads the header, createPlaylist() the whole file, write() stores the playlist given. A name
	 * with a separator is a path, any other a file in the app's files dir. State set to CANCELLED
	 * from another thread stops the work at its next step.
	 */
	public static class PlaylistFile {

		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * First int of every file written here; readFile() returns null without reading further
		 * when it differs.
		 */
		private static final int MAGIC = 0x4C4D504C;
		/**
		 * Compare-and-set on the volatile state field, so a move out of RUNNING succeeds only if
		 * no other thread, such as a canceller, changed the state meanwhile.
		 */
		private static final AtomicReferenceFieldUpdater<PlaylistFile, LoadState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, LoadState.class, "state");

		public volatile LoadState state = LoadState.PENDING;
		public long timestamp;
		/**
		 * The source of every value write() stores; only the PlaylistFile(Playlist) constructor
		 * sets it.
		 */
		private Playlist playlist;
		/**
		 * Remembered by read() and used again by createPlaylist(), which takes no name, so
		 * createPlaylist() goes after read().
		 */
		private File file;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}

		public void read(Context context, String name) throws IOException {
			file = file(context, name);
			// Header only: fills timestamp and, for a valid file, leaves state DONE, from which a
			// later start() can move it back to RUNNING.
			readFile(false);
		}

		/**
		 * The context is not used; the file is the one the preceding read() chose.
		 */
		public Playlist createPlaylist(Context context) throws IOException {
			return readFile(true);
		}

		public void write(Context context, String name) throws IOException {
			File file = file(context, name);
			if (!start()) {
				throw new IOException("cancelled");
			}
			// Opening the stream truncates any existing file, and happens only after start()
			// succeeded, so a cancelled object never touches the file.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			boolean done = false;
			try {
				timestamp = System.currentTimeMillis();
				out.writeInt(MAGIC);
				out.writeLong(timestamp);
				Playlist p = playlist;
				// This order is the read order in readFile(): id and name first, then the ten
				// others; a field added on one side must be added on the other at the same place.
				for (String s : new String[] { p.id, p.name, p.title, p.subtitle, p.description, p.author, p.artist, p.album, p.genre, p.artwork, p.imageUrl, p.source }) {
					writeString(out, s);
				}
				for (int i : new int[] { p.trackOrder, p.repeatMode, p.shuffleMode, p.startPosition }) {
					out.writeInt(i);
				}
				out.writeInt(p.properties.size());
				for (Map.Entry<String, String> e : p.properties.entrySet()) {
					writeString(out, e.getKey());
					writeString(out, e.getValue());
				}
				writeTracks(out, p.tracks);
				writeTracks(out, p.extraTracks);
				// Closing flushes the buffer before the state moves to DONE, so a failed flush
				// throws and the finally block deletes the file instead.
				out.close();
				// Fails when a cancel replaced RUNNING during the write, leaving done false.
				done = STATE.compareAndSet(this, LoadState.RUNNING, LoadState.DONE);
			}
			finally {
				out.close();
				if (!done) {
					// A cancelled or failed write leaves no part of a file behind.
					STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FAILED);
					file.delete();
				}
			}
			if (!done) {
				throw new IOException("cancelled");
			}
		}

		private static File file(Context context, String name) {
			// Example: "lists/a.bin" contains the separator and is used as given; "a.bin" lands in
			// the app's private files directory.
			return (name.indexOf(File.separatorChar) >= 0) ? new File(name) : context.getFileStreamPath(name);
		}

		/** Moves a pending or finished file to RUNNING, unless it was cancelled. */
		private boolean start() {
			LoadState s = state;
			// State is read once and swapped from that value, so a cancel between the read and the
			// swap makes the swap fail.
			return s != LoadState.CANCELLED && STATE.compareAndSet(this, s, LoadState.RUNNING);
		}

		/**
		 * Turns a cancel into an IOException, which readFile() then reports as a null result.
		 */
		private void step() throws IOException {
			if (state == LoadState.CANCELLED) {
				throw new IOException("cancelled");
			}
		}

		private void writeString(DataOutputStream out, String s) throws IOException {
			// One flag byte precedes each string: false with nothing after it for null, or true
			// followed by writeUTF's two-byte length and modified UTF-8 bytes, which limits a
			// string to 65535 encoded bytes.
			out.writeBoolean(s != null);
			if (s != null) {
				out.writeUTF(s);
			}
		}

		private void writeTracks(DataOutputStream out, ArrayList<AudioItem> items) throws IOException {
			out.writeInt(items.size());
			for (AudioItem item : items) {
				step();
				// Five strings per track, in the order readTracks() reads them back.
				for (String s : new String[] { item.path, item.title, item.description, item.type, item.artistName }) {
					writeString(out, s);
				}
			}
		}

		private Playlist readFile(boolean whole) throws IOException {
			// A cancelled object returns null without opening the file.
			if (!start()) {
				return null;
			}
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				step();
				int magic;
				try {
					magic = in.readInt();
				}
				catch (EOFException e) {
					// An empty file reads as no playlist rather than an error; unless cancelled,
					// the state then ends FAILED through the finally block.
					return null;
				}
				step();
				if (magic != MAGIC) {
					return null;
				}
				// Kept even for a header-only read, which is what read() relies on.
				timestamp = in.readLong();
				Playlist p = null;
				if (whole) {
					// Java evaluates arguments left to right, so id is read before name, as
					// write() stored them.
					p = new Playlist(readString(in), readString(in));
					p.title = readString(in);
					p.subtitle = readString(in);
					p.description = readString(in);
					p.author = readString(in);
					p.artist = readString(in);
					p.album = readString(in);
					p.genre = readString(in);
					p.artwork = readString(in);
					p.imageUrl = readString(in);
					p.source = readString(in);
					p.trackOrder = in.readInt();
					p.repeatMode = in.readInt();
					p.shuffleMode = in.readInt();
					p.startPosition = in.readInt();
					// Count first, then that many pairs; a count of zero or less adds nothing.
					for (int n = in.readInt(); n > 0; n--) {
						p.properties.put(readString(in), readString(in));
					}
					readTracks(in, p.tracks);
					readTracks(in, p.extraTracks);
				}
				// DONE is set before the finally block runs, so its RUNNING-to-FAILED swap then
				// fails and DONE stays; every earlier exit still in RUNNING ends as FAILED.
				STATE.compareAndSet(this, LoadState.RUNNING, LoadState.DONE);
				return p;
			}
			catch (IOException e) {
				// A cancel usually surfaces as step()'s exception and is reported here as null,
				// while any other I/O error goes to the caller.
				if (isCancelled()) {
					return null;
				}
				throw e;
			}
			finally {
				if (in != null) {
					in.close();
				}
				STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FAILED);
			}
		}

		private String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		private void readTracks(DataInputStream in, ArrayList<AudioItem> items) throws IOException {
			for (int n = in.readInt(); n > 0; n--) {
				step();
				// These four reads run in declaration order and the fifth, the artist name, inside
				// the call, matching writeTracks().
				String path = readString(in), title = readString(in), description = readString(in), type = readString(in);
				items.add(new AudioItem(path, title, description, type, readString(in)));
			}
		}
	}

	/**
	 * Builds the expanded playlist: the fields a manager copies into it, the tracks it was given,
	 * then one track per index of the arrays handed to expand(). Arrays of unequal length, or a
	 * cancel, leave getPlaylist() null.
	 */
	public static class PlaylistExpander extends Playlist {

		/**
		 * Uses PlaylistFile's values but is its own state; cancel() and finish() change it under
		 * the object's lock.
		 */
		private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;
		private ArrayList<AudioItem> expanded;

		public PlaylistExpander(String id, String name) {
			super(id, name);
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			synchronized (this) {
				// Only the first call does any work; later calls, including any after cancel(),
				// return at once with the state unchanged.
				if (state != PlaylistFile.LoadState.PENDING) {
					return this;
				}
				state = PlaylistFile.LoadState.RUNNING;
			}
			if (files.length != titles.length || files.length != descriptions.length || files.length != trackTypes.length) {
				// Example: three files with two titles ends FAILED, so getPlaylist() gives null.
				finish(PlaylistFile.LoadState.FAILED);
				return this;
			}
			// Starts from a copy of the given tracks, leaving tracks itself as it was; with two
			// given tracks and three files the result holds five.
			ArrayList<AudioItem> items = new ArrayList<>(tracks);
			// A cancel is seen between items and ends the loop early.
			for (int i = 0; i < files.length && state != PlaylistFile.LoadState.CANCELLED; i++) {
				// Each new track takes the playlist's artist as its last argument.
				items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i], artist));
			}
			expanded = items;
			// After a cancel, finish() leaves CANCELLED in place, so the partial list stored above
			// is never handed out.
			finish(PlaylistFile.LoadState.DONE);
			return this;
		}

		public Playlist getPlaylist() {
			if (state != PlaylistFile.LoadState.DONE) {
				return null;
			}
			// A new Playlist on each call; properties and extraTracks are fresh copies, while
			// tracks is the expanded list itself, the same list in every result.
			Playlist p = new Playlist(id, name);
			p.title = title;
			p.subtitle = subtitle;
			p.description = description;
			p.author = author;
			p.artist = artist;
			p.album = album;
			p.genre = genre;
			p.artwork = artwork;
			p.imageUrl = imageUrl;
			p.source = source;
			p.trackOrder = trackOrder;
			p.repeatMode = repeatMode;
			p.shuffleMode = shuffleMode;
			p.startPosition = startPosition;
			p.properties = new HashMap<>(properties);
			p.tracks = expanded;
			p.extraTracks = new ArrayList<>(extraTracks);
			return p;
		}

		public synchronized void cancel() {
			state = PlaylistFile.LoadState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistFile.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.LoadState.RUNNING;
		}

		private synchronized void finish(PlaylistFile.LoadState result) {
			// Only a running expansion takes the result, so a cancel that came first is kept.
			if (state == PlaylistFile.LoadState.RUNNING) {
				state = result;
			}
		}
	}
}
