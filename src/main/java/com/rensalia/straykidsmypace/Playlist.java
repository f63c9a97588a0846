/*
 * Holds an immutable list of AudioItems plus a mutable cursor: currentIndex selects a track, and
 * next() and previous() step through either the natural order or the shuffled order array,
 * depending on playbackOrder, with repeatMode deciding what happens at the ends. PlaylistBuilder
 * assembles the item list from resource arrays or RSS feeds and copies its settings into a new
 * Playlist; PlaylistFile turns the same fields into JSON and back. Both nested jobs carry a
 * volatile state that another thread may set to CANCELLED, and their loops poll it between items.
 */
package com.rensalia.straykidsmypace;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one player screen with its current track, play order and modes. The item list is
 * fixed when the playlist is built or read, so size, getItem, getUri and indexOf are safe from any
 * thread; the index, order and modes are changed on the main thread only. One instance is shared
 * by the activity, its adapter and the audio service.
 */
public class Playlist {
	public String id;
	public String title;
	public String folder;
	public String author, artist, album, genre;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private LoadMode loadMode = LoadMode.AUTOMATIC;
	private final List<AudioItem> items;
	/**
	 * Identity order 0..n-1, used when playbackOrder is SEQUENTIAL; order starts as this same
	 * array, and shuffle() replaces order instead of writing into it, so this array never changes.
	 */
	private final int[] naturalOrder;
	/** Item indexes in shuffled play order; the natural order until shuffle(). */
	private int[] order;
	/**
	 * -1 means no track is selected; build() sets 0 for a non-empty list, and readPlaylist()
	 * restores the saved value.
	 */
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		// The caller's list is copied before wrapping, so a builder that keeps adding to its own
		// list cannot change this playlist's size.
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
		naturalOrder = new int[items.size()];
		for (int i = 0; i < naturalOrder.length; i++)
			naturalOrder[i] = i;
		order = naturalOrder;
	}

	/** True when some entry of the track types array names an expandable type (a podcast feed). */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		// Each entry goes through parseType, so an entry that names no TrackType throws
		// IllegalArgumentException instead of counting as not expandable.
		for (String type : context.getResources().getStringArray(trackTypesResId)) {
			if (parseType(type).isExpandable())
				return true;
		}
		return false;
	}

	/** Called before an activity merges a loaded playlist into the service; changes nothing. */
	public static void prepareMerge() {
	}

	private static AudioItem.TrackType parseType(String type) {
		// Accepts any letter case: toJson writes the lower-case name, and upper-casing turns "url"
		// back into URL. Locale.US keeps the conversion independent of the device language, where
		// for example Turkish rules would map "i" to a dotted capital.
		return AudioItem.TrackType.valueOf(type.toUpperCase(Locale.US));
	}

	public int size() {
		return items.size();
	}

	/** The item at index, or null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Selects a track; -1 selects none, other invalid indexes are ignored. */
	public void setCurrentIndex(int index) {
		if ((index == -1) || isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// False for -1, so no row counts as current while nothing is selected.
		return isValidIndex(index) && (index == currentIndex);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.url : null;
	}

	public int indexOf(AudioItem item) {
		// List.indexOf compares with equals and returns the first match, so the result depends on
		// how AudioItem defines equality.
		return (item != null) ? items.indexOf(item) : -1;
	}

	public int indexOfUrl(String url) {
		if (url != null) {
			for (int i = 0; i < items.size(); i++) {
				// When several items share a url, the lowest index wins.
				if (url.equals(items.get(i).url))
					return i;
			}
		}
		return -1;
	}

	private int[] playOrder() {
		// The shuffled order is kept while in SEQUENTIAL mode, so switching back to SHUFFLE
		// resumes the same order until shuffle() runs again.
		return (playbackOrder == PlaybackOrder.SHUFFLE) ? order : naturalOrder;
	}

	/**
	 * Linear search; -1 when index is not in the order, which next() turns into position 0 and
	 * previous() into -2.
	 */
	private static int positionOf(int[] playOrder, int index) {
		for (int position = 0; position < playOrder.length; position++) {
			if (playOrder[position] == index)
				return position;
		}
		return -1;
	}

	/**
	 * Moves to the next track of the play order. A completed track is repeated in ONE_TRACK mode;
	 * after the last track the list wraps in ALL_TRACKS mode, else it stays there and returns false.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		// A track that ended by itself replays: the index stays, and the result says whether there
		// is a valid track to replay. A MANUAL skip in ONE_TRACK mode advances as usual.
		if ((repeatMode == RepeatMode.ONE_TRACK) && (reason == AdvanceReason.COMPLETED))
			return isValidIndex(currentIndex);
		int[] playOrder = playOrder();
		// With no current track, positionOf gives -1 and the step lands on position 0, so next()
		// from -1 selects the head of the play order. Example: order {2,0,1} and current 0 give
		// position 1+1=2, so index 1 is selected.
		int position = positionOf(playOrder, currentIndex) + 1;
		if (position < playOrder.length) {
			currentIndex = playOrder[position];
			return true;
		}
		// Past the end: wrap to the head of the play order in ALL_TRACKS mode, otherwise
		// currentIndex stays on the last track.
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder[0];
			return true;
		}
		return false;
	}

	/** Moves to the previous track of the play order; before the first it wraps in ALL_TRACKS mode. */
	public void previous() {
		if (items.isEmpty())
			return;
		int[] playOrder = playOrder();
		// From -1 this is -2, so with no current track previous() selects nothing unless
		// ALL_TRACKS wraps it to the last entry.
		int position = positionOf(playOrder, currentIndex) - 1;
		if (position >= 0)
			currentIndex = playOrder[position];
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = playOrder[playOrder.length - 1];
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		// Every index except the current one is shuffled; when currentIndex is -1, all of them
		// are, and the order starts with a random track.
		List<Integer> others = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex)
				others.add(i);
		}
		Collections.shuffle(others);
		int[] shuffled = new int[items.size()];
		int position = 0;
		// The current track goes first so that next() from it walks the rest of the random list.
		// Example: current 3 of 5 tracks gives {3, …} followed by 0, 1, 2 and 4 in random order.
		if (isValidIndex(currentIndex))
			shuffled[position++] = currentIndex;
		for (int index : others)
			shuffled[position++] = index;
		// A new array each time, so naturalOrder is never altered and hasSameOrder compares
		// contents, not identity.
		order = shuffled;
	}

	/** Same logical list: both have the same owner id. */
	public boolean isSameAs(Playlist other) {
		// A null id never matches, even against another playlist whose id is also null.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	public boolean isIdenticalTo(Object other) {
		return this == other;
	}

	public boolean hasSameOrder(Playlist other) {
		// Compares the order arrays whatever playbackOrder is; two never-shuffled playlists of the
		// same length match, because both hold the identity order.
		return (other != null) && ((other == this) || Arrays.equals(order, other.order));
	}

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * Builds a playlist from the resource arrays (main thread) or, with podcast feeds expanded into
	 * their episodes, on a worker thread that another thread may cancel.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String path;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String author = "", artist = "", album = "", genre = "";

		private String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Written by addTracks on the worker thread and by cancel() from another thread; volatile
		 * lets isCancelled() see a cancel without taking the lock.
		 */
		private volatile PlaylistFile.JobState state = PlaylistFile.JobState.PENDING;

		/**
		 * Leaves id and title null, so a playlist built from this builder has a null id and
		 * isSameAs never matches it.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			String[] files = context.getResources().getStringArray(filesResId);
			String[] titles = context.getResources().getStringArray(titlesResId);
			String[] descriptions = context.getResources().getStringArray(descriptionsResId);
			String[] trackTypes = context.getResources().getStringArray(trackTypesResId);
			// trackTypes needs an entry for every file, while titles and descriptions may be
			// shorter (see track()). The state is not touched, so it stays PENDING.
			for (int i = 0; i < files.length; i++)
				items.add(track(files, titles, descriptions, i, parseType(trackTypes[i])));
			return this;
		}

		private static AudioItem track(String[] files, String[] titles, String[] descriptions, int i,
				AudioItem.TrackType type) {
			// Album, artist and year stay empty; a title or description missing at index i becomes
			// an empty string.
			return new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
					(i < descriptions.length) ? descriptions[i] : "", "", "", "", type);
		}

		/** Appends the entries as fromResources does, but replaces each podcast feed by its episodes. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// Moves PENDING to RUNNING; if cancel() came first, the state stays CANCELLED and the
			// loop returns on its first check.
			moveTo(PlaylistFile.JobState.RUNNING);
			for (int i = 0; i < files.length; i++) {
				// Checked before each entry; a cancel keeps the items added so far, but the state
				// never reaches FINISHED and build() returns null.
				if (isCancelled())
					return this;
				AudioItem.TrackType type = parseType(trackTypes[i]);
				// Feeds are fetched synchronously here, so addTracks must run off the main thread
				// when a type is expandable, because Android rejects network access on the main
				// thread.
				if (type.isExpandable())
					items.addAll(readFeed(files[i]));
				else
					items.add(track(files, titles, descriptions, i, type));
			}
			moveTo(PlaylistFile.JobState.FINISHED);
			return this;
		}

		/** The audio enclosures of an RSS 2.0 feed; none when it cannot be fetched or parsed. */
		private List<AudioItem> readFeed(String feedUrl) {
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			HttpURLConnection connection = null;
			try {
				// Ten-second connect and read timeouts bound how long one feed can block the
				// worker; a response other than 200 gives an empty list without an exception.
				connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return episodes;
				InputStream in = connection.getInputStream();
				try {
					XmlPullParser parser = Xml.newPullParser();
					// A null encoding lets the parser take it from the XML declaration or use its
					// default.
					parser.setInput(in, null);
					boolean inItem = false;
					String title = null, description = null, enclosureUrl = null;
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
						// getName() is null for text events, which the string comparisons below
						// treat as no match.
						String name = parser.getName();
						if (event == XmlPullParser.START_TAG) {
							if ("item".equals(name)) {
								inItem = true;
								// The fields are reset at each item start, so values from an
								// earlier item never carry over to one that lacks them; a title or
								// description outside any item is skipped because inItem is false.
								title = description = enclosureUrl = null;
							} else if (inItem && "title".equals(name)) {
								// nextText() moves the parser to the element's END_TAG, so the
								// loop's next() carries on after the element.
								title = parser.nextText();
							} else if (inItem && "description".equals(name)) {
								description = parser.nextText();
							} else if (inItem && "enclosure".equals(name)) {
								String type = parser.getAttributeValue(null, "type");
								if ((type != null) && type.startsWith("audio/"))
									enclosureUrl = parser.getAttributeValue(null, "url");
							}
						} else if ((event == XmlPullParser.END_TAG) && "item".equals(name)) {
							inItem = false;
							if (enclosureUrl != null)
								episodes.add(new AudioItem(enclosureUrl, title, description, "", "", "",
										AudioItem.TrackType.URL));
							// A cancel stops parsing after the current item; the episodes found so
							// far are returned, though build() will then return null.
							if (isCancelled())
								break;
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				// An I/O or parse error discards the episodes already collected, so a broken feed
				// adds no tracks at all.
				episodes.clear();
			} finally {
				if (connection != null)
					connection.disconnect();
			}
			return episodes;
		}

		/** A new playlist, or null when the builder was cancelled. */
		public Playlist build() {
			if (isCancelled())
				return null;
			Playlist playlist = new Playlist(items);
			playlist.id = id;
			playlist.title = title;
			playlist.folder = path;
			playlist.author = author;
			playlist.artist = artist;
			playlist.album = album;
			playlist.genre = genre;
			playlist.loadMode = loadMode;
			playlist.repeatMode = repeatMode;
			playlist.playbackOrder = playbackOrder;
			// The first track is selected for a non-empty list, and shuffle() then keeps it at the
			// head of the random order.
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			if (playbackOrder == PlaybackOrder.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		/** A state change that never undoes a cancel made meanwhile on another thread. */
		private synchronized void moveTo(PlaylistFile.JobState next) {
			if (state != PlaylistFile.JobState.CANCELLED)
				state = next;
		}

		public synchronized void cancel() {
			state = PlaylistFile.JobState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.JobState.CANCELLED;
		}

		public boolean isRunning() {
			return state == PlaylistFile.JobState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistFile.JobState.PENDING;
		}
	}

	/**
	 * Reads and writes a playlist as a private JSON file with a header (format, version, save time).
	 * Used by the playlist managers on their worker thread; the main thread may cancel through state.
	 */
	public static class PlaylistFile {
		private static final String FORMAT = "com.rensalia.straykidsmypace.playlist";
		private static final int VERSION = 1;

		public enum JobState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile because the worker writes it while another thread may set CANCELLED directly;
		 * load and readPlaylist keep a cancel, but save() sets RUNNING unconditionally.
		 */
		public volatile JobState state = JobState.PENDING;
		/**
		 * Save time in epoch milliseconds: set by save() just before building the JSON, or read
		 * from the header by load().
		 */
		public long timestamp;

		/**
		 * Set only by the PlaylistFile(Playlist) constructor; save() reads from it.
		 */
		private Playlist playlist;
		/**
		 * The "playlist" object of a loaded file; readPlaylist() reads from it, so a successful
		 * load() must come first.
		 */
		private JSONObject body;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its header. A missing file throws FileNotFoundException, unreadable
		 * or malformed JSON an IOException; a file of another format or version fails the job.
		 */
		public void load(Context context, String fileName) throws IOException {
			String text;
			InputStream in = context.openFileInput(fileName);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Reads the whole file into memory before parsing, then decodes it as UTF-8 to
				// match save().
				for (int count; (count = in.read(buffer)) != -1; )
					bytes.write(buffer, 0, count);
				text = bytes.toString("UTF-8");
			} finally {
				in.close();
			}
			try {
				JSONObject root = new JSONObject(text);
				// optString and optInt return defaults instead of throwing, so a missing format or
				// version fails the job without an exception; timestamp and playlist below are
				// required and throw when absent.
				if (!FORMAT.equals(root.optString("format")) || (root.optInt("version") != VERSION)) {
					state = JobState.FAILED;
					return;
				}
				timestamp = root.getLong("timestamp");
				body = root.getJSONObject("playlist");
			} catch (JSONException jx) {
				throw new IOException(jx);
			}
			// A cancel made during the read is kept; otherwise RUNNING marks the file as ready for
			// readPlaylist().
			if (state != JobState.CANCELLED)
				state = JobState.RUNNING;
		}

		/** The playlist of the loaded file, or null when cancelled meanwhile. */
		public Playlist readPlaylist(Context context) throws IOException {
			try {
				JSONArray jsonItems = body.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < jsonItems.length(); i++) {
					// Checked per item; on cancel no playlist is built and the state stays
					// CANCELLED.
					if (isCancelled())
						return null;
					JSONObject item = jsonItems.getJSONObject(i);
					// url and type are required, because getString throws on a missing key; the
					// other fields may be missing or JSON null, and string() turns both into Java
					// null.
					items.add(new AudioItem(item.getString("url"), string(item, "title"),
							string(item, "description"), string(item, "album"), string(item, "artist"),
							string(item, "year"), parseType(item.getString("type"))));
				}
				Playlist result = new Playlist(items);
				result.id = string(body, "id");
				result.title = string(body, "title");
				result.folder = string(body, "folder");
				result.author = string(body, "author");
				result.artist = string(body, "artist");
				result.album = string(body, "album");
				result.genre = string(body, "genre");
				// valueOf needs the exact upper-case name that toJson writes; an unknown name
				// throws IllegalArgumentException, which the catch below turns into an
				// IOException.
				result.loadMode = LoadMode.valueOf(body.getString("loadMode"));
				result.repeatMode = RepeatMode.valueOf(body.getString("repeatMode"));
				result.playbackOrder = PlaybackOrder.valueOf(body.getString("playbackOrder"));
				JSONArray jsonOrder = body.getJSONArray("order");
				// The saved order must hold one entry per item, as toJson writes it.
				if (jsonOrder.length() != items.size())
					throw new IOException("Play order does not match the items");
				result.order = new int[items.size()];
				for (int i = 0; i < result.order.length; i++)
					result.order[i] = jsonOrder.getInt(i);
				// setCurrentIndex ignores an out-of-range saved index, leaving the -1 set by the
				// constructor.
				result.setCurrentIndex(body.getInt("currentIndex"));
				state = JobState.FINISHED;
				return result;
			} catch (JSONException | IllegalArgumentException x) {
				throw new IOException(x);
			}
		}

		private static String string(JSONObject json, String key) throws JSONException {
			// isNull is true both for a missing key and for JSON null, so either gives Java null;
			// this is the reverse of nullable() in toJson.
			return json.isNull(key) ? null : json.getString(key);
		}

		/** Writes header and playlist to name.tmp, then renames it over name. */
		public void save(Context context, String fileName) throws IOException {
			state = JobState.RUNNING;
			// The time is taken before serialising, so toJson writes this value into the header.
			timestamp = System.currentTimeMillis();
			String text;
			try {
				text = toJson().toString();
			} catch (JSONException jx) {
				throw new IOException(jx);
			}
			// Writing under a temporary name leaves an earlier saved file intact if writing fails;
			// the rename replaces it only once the whole text is on disk.
			String tempName = fileName + ".tmp";
			OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// File.renameTo reports failure by returning false, not by throwing, so the failure is
			// turned into an IOException here.
			if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName)))
				throw new IOException("Cannot rename " + tempName + " to " + fileName);
			state = JobState.FINISHED;
		}

		private JSONObject toJson() throws JSONException {
			JSONArray jsonItems = new JSONArray();
			// Reads the playlist's private list directly; the type is written in lower case, which
			// parseType accepts back, and an item field that is null makes put drop its key.
			for (AudioItem item : playlist.items) {
				jsonItems.put(new JSONObject()
						.put("url", item.url)
						.put("type", item.type.name().toLowerCase(Locale.US))
						.put("title", item.title)
						.put("description", item.description)
						.put("artist", item.artist)
						.put("album", item.album)
						.put("year", item.year));
			}
			JSONArray jsonOrder = new JSONArray();
			// The order array is saved even in SEQUENTIAL mode, so a reload keeps it for the next
			// switch to SHUFFLE.
			for (int index : playlist.order)
				jsonOrder.put(index);
			// Nullable strings go through nullable(), because put with a Java null would remove
			// the key instead of storing JSON null.
			JSONObject json = new JSONObject()
					.put("id", nullable(playlist.id))
					.put("title", nullable(playlist.title))
					.put("folder", nullable(playlist.folder))
					.put("author", nullable(playlist.author))
					.put("artist", nullable(playlist.artist))
					.put("album", nullable(playlist.album))
					.put("genre", nullable(playlist.genre))
					.put("loadMode", playlist.loadMode.name())
					.put("repeatMode", playlist.repeatMode.name())
					.put("playbackOrder", playlist.playbackOrder.name())
					.put("currentIndex", playlist.currentIndex)
					.put("order", jsonOrder)
					.put("items", jsonItems);
			// The header wraps the body, so load() can check format and version before reading any
			// playlist data.
			return new JSONObject()
					.put("format", FORMAT)
					.put("version", VERSION)
					.put("timestamp", timestamp)
					.put("playlist", json);
		}

		private static Object nullable(String value) {
			return (value != null) ? value : JSONObject.NULL;
		}

		public boolean isCancelled() {
			return state == JobState.CANCELLED;
		}

		public boolean isFailed() {
			return state == JobState.FAILED;
		}

		public boolean isRunning() {
			return state == JobState.RUNNING;
		}

		public boolean isPending() {
			return state == JobState.PENDING;
		}
	}
}
