/*
 * Exercises Playlist and its parts without a screen: PlaylistBuilder reading resource or raw
 * arrays, PlaylistFile writing and reading a JSON file in the app's files directory, the
 * next/previous rules under each repeat mode and play order, and AudioItem's Parcelable round
 * trip. builder578() gives the five-track list most tests start from. The stub server class rule
 * answers the podcast feed that addTracks expands.
 */
package com.rensalia.straykidsmypace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	@ClassRule
	public static StubServer server = new StubServer();

	/**
	 * Folder given to the builder and expected back unchanged after build and after load.
	 */
	private static final String FOLDER = "Audio372578/playlist_840592_681005_372578";
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds from the Audio372578 arrays, a list of assets, a URL and a stream with no feed; the
	 * id set after fromResources survives build.
	 */
	private Playlist.PlaylistBuilder builder578() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.path = FOLDER;
		builder.fromResources(context, R.array.Audio372578_track_files, R.array.Audio372578_track_titles,
				R.array.Audio372578_track_descriptions, R.array.Audio372578_track_types);
		builder.id = "com.rensalia.straykidsmypace.Audio372578";
		return builder;
	}

	@Test
	public void builderReadsTheResourceArraysAndOnlyPodcastListsAreExpandable() {
		Playlist playlist = builder578().build();
		assertEquals(5, playlist.size());
		assertEquals(FOLDER, playlist.folder);
		assertEquals(0, playlist.getCurrentIndex());
		// AudioItem takes file, title, description, then album, artist and year (the order the
		// parcel test uses), then the type; tracks from resources carry empty tags.
		assertEquals(new AudioItem("track1.mp3", "First Step", "Asset track one", "", "", "",
				AudioItem.TrackType.ASSET), playlist.getItem(0));
		assertEquals(AudioItem.TrackType.URL, playlist.getItem(3).type);
		assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(4).type);
		// Index 5 is one past the last track and gives null rather than throwing.
		assertNull(playlist.getItem(5));

		// isExpandable reads both the types and the files arrays; only the two lists whose
		// managers add podcast episodes on EXPAND pass.
		assertFalse(Playlist.isExpandable(context, R.array.Audio372578_track_types, R.array.Audio372578_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio372614_track_types, R.array.Audio372614_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio372659_track_types, R.array.Audio372659_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio372691_track_types, R.array.Audio372691_track_files));
	}

	@Test
	public void savedPlaylistLoadsBackAndBadFilesFail() throws IOException {
		Playlist.PlaylistBuilder builder = builder578();
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		Playlist saved = builder.build();
		// Index 3 differs from the default of 0 shown above, so seeing it after the reload shows
		// it was saved.
		saved.setCurrentIndex(3);
		Playlist.PlaylistFile writer = new Playlist.PlaylistFile(saved);
		writer.save(context, "test_playlist.json");
		// save leaves no "test_playlist.json.tmp" file behind once it returns.
		assertFalse(context.getFileStreamPath("test_playlist.json.tmp").exists());

		Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
		reader.load(context, "test_playlist.json");
		// After load the reader reports isRunning and holds the writer's timestamp; readPlaylist
		// then builds the Playlist from what was read.
		assertTrue(reader.isRunning());
		assertEquals(writer.timestamp, reader.timestamp);
		Playlist loaded = reader.readPlaylist(context);
		assertEquals(saved.id, loaded.id);
		assertEquals(FOLDER, loaded.folder);
		// builder578 never sets a title, so the loaded title is null too.
		assertNull(loaded.title);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, loaded.playbackOrder);
		assertEquals(3, loaded.getCurrentIndex());
		// hasSameOrder checks that the shuffled play order came back too, not just the tracks.
		assertTrue(loaded.hasSameOrder(saved));
		for (int i = 0; i < saved.size(); i++)
			assertEquals(saved.getItem(i), loaded.getItem(i));

		try {
			new Playlist.PlaylistFile().load(context, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// Truncated JSON: the read fails with an IOException, and the first catch makes sure it is
		// not the FileNotFoundException subclass a missing file gives.
		write("bad.json", "{\"format\": ");
		try {
			new Playlist.PlaylistFile().load(context, "bad.json");
			fail();
		} catch (FileNotFoundException unexpected) {
			fail();
		} catch (IOException expected) {
		}
		// Valid JSON with an unknown format: load returns normally and marks the file failed
		// instead of throwing.
		write("other.json", "{\"format\": \"other\", \"version\": 1, \"timestamp\": 1, \"playlist\": {}}");
		Playlist.PlaylistFile other = new Playlist.PlaylistFile();
		other.load(context, "other.json");
		assertTrue(other.isFailed());
	}

	private void write(String name, String text) throws IOException {
		try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void addTracksExpandsThePodcastFeedAndKeepsTheRestWhenItIsUnreachable() {
		String[] files = context.getResources().getStringArray(R.array.Audio372659_track_files);
		String[] titles = context.getResources().getStringArray(R.array.Audio372659_track_titles);
		String[] descriptions = context.getResources().getStringArray(R.array.Audio372659_track_descriptions);
		String[] types = context.getResources().getStringArray(R.array.Audio372659_track_types);
		// Built from raw string arrays instead of resource ids, with the id and title given
		// directly.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
		Playlist expanded = builder.addTracks(files, titles, descriptions, types).build();
		// addTracks does its feed work before returning, so no task is left running, pending or
		// cancelled.
		assertFalse(builder.isRunning() || builder.isPending() || builder.isCancelled());
		// Four entries go in; the feed at index 3 becomes its two episodes, giving 5.
		assertEquals(5, expanded.size());
		assertEquals("Title", expanded.title);
		assertEquals(new AudioItem(StubServer.BASE + "/podcast/episode1.mp3", "Episode 1",
				"The first episode.", "", "", "", AudioItem.TrackType.URL), expanded.getItem(3));
		assertEquals(StubServer.BASE + "/podcast/episode2.mp3", expanded.getUri(4));
		assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(2).type);

		// Port 1 on the loopback address refuses the connection, so the feed entry cannot be read.
		files[3] = "http://127.0.0.1:1/feed.xml";
		Playlist unreachable = new Playlist.PlaylistBuilder("id", null)
				.addTracks(files, titles, descriptions, types).build();
		// The unreachable feed is dropped and the three other tracks are kept.
		assertEquals(3, unreachable.size());

		Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", null);
		// Cancelled before addTracks runs, the builder gives null from build().
		cancelled.cancel();
		assertNull(cancelled.addTracks(files, titles, descriptions, types).build());
	}

	@Test
	public void nextAndPreviousFollowRepeatModeAndPlayOrder() {
		Playlist playlist = builder578().build();
		// Repeat off: next from the last track returns false and leaves the index, and previous
		// from the first leaves it at 0.
		playlist.setCurrentIndex(4);
		assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(4, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());

		// ONE_TRACK replays the track when it completes, but a manual next still moves on.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());

		// ALL_TRACKS wraps both ways: previous from 0 goes to 4, and next from 4 on completion
		// goes back to 0.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(0);
		playlist.previous();
		assertEquals(4, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());

		// A new order starts with the current track and is followed by next(); retried while it
		// happens to equal the natural order (1 chance in 24 each time).
		playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		// The order next() gives from track 2 without shuffling, wrapping after 4 and returning to
		// 2 on the sixth step under ALL_TRACKS.
		int[] natural = { 2, 3, 4, 0, 1, 2 };
		int[] played = new int[6];
		for (int tries = 0; (tries == 0) || (Arrays.equals(natural, played) && (tries < 20)); tries++) {
			playlist.setCurrentIndex(2);
			playlist.shuffle();
			played[0] = playlist.getCurrentIndex();
			for (int i = 1; i < played.length; i++) {
				assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
				played[i] = playlist.getCurrentIndex();
			}
		}
		assertFalse(Arrays.equals(natural, played));
		// The first five steps must be a permutation of all five tracks.
		int[] tracks = Arrays.copyOf(played, 5);
		Arrays.sort(tracks);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4 }, tracks);
		// The sixth step wraps back to the start of the shuffled order, track 2, because
		// ALL_TRACKS is still set.
		assertEquals(2, played[5]);
		playlist.previous();
		// previous after the wrap steps back along the shuffled order to the fifth track played,
		// not to natural index 1.
		assertEquals(played[4], playlist.getCurrentIndex());
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("http://host/a.mp3", "Title", "Text", "Album", "Artist", "2020",
				AudioItem.TrackType.URL);
		Parcel parcel = Parcel.obtain();
		// Written with flags 0 and read back through the class loader that can find AudioItem's
		// CREATOR.
		parcel.writeParcelable(item, 0);
		// Rewinds the parcel so reading starts where writing began.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertEquals(item, copy);
	}
}
