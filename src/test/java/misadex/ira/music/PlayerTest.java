/*
 * Drives the music player through LaunchActivity under Robolectric, with each test starting from
 * TestHost so singletons and the server are fresh. The first test taps an audio row and then uses
 * the player screen's buttons, which it reads from PlayerFragment's private arrays by reflection.
 * It checks the shared VKPlayer singleton's status, index and position as main-looper time
 * advances. The second test drags a playlist row through the ItemTouchHelper callback. The third
 * feeds AudioInfo a hand-built ID3v2.2 tag and damaged copies of an MP3 the server serves.
 */
package misadex.ira.music;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import misadex.ira.music.api.VKPlayer;
import misadex.ira.music.api.models.VKAudio;
import misadex.ira.music.audioinfo.AudioInfo;
import misadex.ira.music.audioinfo.mp3.ID3v2Exception;
import misadex.ira.music.audioinfo.mp3.MP3Exception;
import misadex.ira.music.fragments.PlayerFragment;
import misadex.ira.music.fragments.PlaylistFragment;
import misadex.ira.music.views.AudioItemView;

import static misadex.ira.music.TestHost.find;
import static misadex.ira.music.TestHost.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** Playing the user's music from the list, the player screen's controls and the playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/** Audio rows of the lists (not the mini player). */
	static List<AudioItemView> rows(LaunchActivity activity) {
		// Only shown rows whose parent is a RecyclerView count, so the mini player, which sits
		// outside any list, is left out.
		List<AudioItemView> rows = new ArrayList<>();
		for (AudioItemView row : find(activity.getWindow().getDecorView(), AudioItemView.class))
			if (row.getParent() instanceof RecyclerView && row.isShown()) rows.add(row);
		return rows;
	}

	/**
	 * Returns the first shown AudioItemView that is not inside a RecyclerView, or null when none
	 * is shown.
	 */
	static AudioItemView miniPlayer(LaunchActivity activity) {
		for (AudioItemView row : find(activity.getWindow().getDecorView(), AudioItemView.class))
			if (!(row.getParent() instanceof RecyclerView) && row.isShown()) return row;
		return null;
	}

	/**
	 * Advances the main looper's clock by whole seconds and runs what falls due, so the player's
	 * position moves by that many seconds.
	 */
	static void play(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Reads the server's private broadcast map by reflection, keyed by the user id as a string.
	 * optString gives "" when the user has no entry, and the last wait of the first test depends
	 * on that.
	 */
	static String broadcast() throws Exception {
		return ((JSONObject) getField(TestHost.server, "broadcast")).optString(String.valueOf(TestHost.server.userId()));
	}

	@Test
	public void playsListThroughPlayerScreen() throws Exception {
		TestHost.login();
		LaunchActivity activity = TestHost.activity();
		TestHost.waitFor(() -> rows(activity).size() >= 3, 10000);
		final VKPlayer player = VKPlayer.getInstance();
		// The status is 1 right after the click and becomes 2 only once the main looper has run.
		rows(activity).get(1).performClick();
		assertEquals(1, player.status);
		TestHost.idle();
		assertEquals(2, player.status);
		assertEquals(1, player.activeIndex);
		// The player holds all 12 audio of the list, not only the rows on screen.
		assertEquals(12, player.getAudios().size());
		play(5);
		assertEquals(5, player.getCurrentDuration());

		miniPlayer(activity).performClick();
		TestHost.idle();
		PlayerFragment screen = (PlayerFragment) top(activity);
		assertEquals(player.activeAudio.title, ((TextView) getField(screen, "title")).getText().toString());
		ImageView[] controls = getField(screen, "controlButtons");
		ImageView[] options = getField(screen, "optionButtons");

		// With status 3, three seconds of looper time leave the position at 5; the second click
		// returns the status to 2.
		controls[2].performClick();
		assertEquals(3, player.status);
		play(3);
		assertEquals(5, player.getCurrentDuration());
		controls[2].performClick();
		assertEquals(2, player.status);

		controls[3].performClick();
		TestHost.idle();
		assertEquals(2, player.activeIndex);
		assertEquals(2, ((android.support.v4.view.ViewPager) getField(screen, "viewPager")).getCurrentItem());
		// Starting from index 2, three prev clicks give 1, 0 and then 11, wrapping to the last of
		// the 12 audio.
		controls[1].performClick();
		controls[1].performClick();
		controls[1].performClick();
		TestHost.idle();
		assertEquals("prev from the first goes to the last", 11, player.activeIndex);
		controls[3].performClick();
		TestHost.idle();
		assertEquals("next from the last goes to the first", 0, player.activeIndex);

		// The maximum of 200 matches the 200000 ms duration that TestHost gives every media
		// source. The release callback is called by hand, as lifting a finger would, and 190
		// becomes a 190 s position.
		SeekBar seekBar = getField(screen, "seekBar");
		assertEquals(200, seekBar.getMax());
		seekBar.setProgress(190);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertEquals(190, player.getCurrentDuration());

		// With replay on, 190 s plus 12 s passes the 200 s end, so the same track restarts and
		// sits about 2 s in, under 5.
		options[0].performClick();
		play(12);
		assertEquals("replay repeats the track", 0, player.activeIndex);
		assertEquals(2, player.status);
		assertTrue(player.getCurrentDuration() < 5);
		options[0].performClick();
		// With replay off, 198 s plus 3 s passes the end and the index moves from 0 to 1.
		player.setCurrentDuration(198);
		play(3);
		TestHost.idle();
		assertEquals("the end of a track plays the next one", 1, player.activeIndex);

		options[1].performClick();
		assertTrue(player.isShuffle);
		for (int i = 0; i < 5; i++) {
			int last = player.activeIndex;
			controls[3].performClick();
			assertNotEquals(last, player.activeIndex);
		}

		// The broadcast entry reaches the server in the background, so each check polls until it
		// reads "owner_id_id" of the active audio, and "" once broadcasting is off.
		options[2].performClick();
		final String first = player.activeAudio.owner_id + "_" + player.activeAudio.id;
		TestHost.waitFor(() -> first.equals(broadcast()), 5000);
		controls[3].performClick();
		final String next = player.activeAudio.owner_id + "_" + player.activeAudio.id;
		TestHost.waitFor(() -> next.equals(broadcast()), 5000);
		options[2].performClick();
		TestHost.waitFor(() -> broadcast().isEmpty(), 5000);
	}

	@Test
	public void playlistReorderKeepsActiveAudio() {
		TestHost.login();
		LaunchActivity activity = TestHost.activity();
		TestHost.waitFor(() -> rows(activity).size() >= 3, 10000);
		rows(activity).get(1).performClick();
		TestHost.idle();
		miniPlayer(activity).performClick();
		TestHost.idle();
		ImageView[] controls = getField(top(activity), "controlButtons");
		controls[4].performClick();
		TestHost.waitFor(() -> rows(activity).size() >= 3, 5000);
		PlaylistFragment playlist = (PlaylistFragment) top(activity);
		RecyclerView list = getField(playlist, "list");
		List<RecyclerView.ItemDecoration> decorations = getField(list, "mItemDecorations");
		ItemTouchHelper.Callback callback = getField(decorations.get(0), "mCallback");

		VKPlayer player = VKPlayer.getInstance();
		VKAudio first = player.getAudios().get(0), active = player.activeAudio;
		RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(0);
		callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(1));
		callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(2));
		callback.clearView(list, dragged);
		assertSame(first, player.getAudios().get(2));
		assertEquals(0, player.activeIndex);
		assertSame(active, player.activeAudio);
		// A second clearView on the same holder leaves the order as it was.
		callback.clearView(list, dragged);
		assertSame(first, player.getAudios().get(2));
		// Only after the looper runs does row 2 show the moved audio's title.
		TestHost.idle();
		assertEquals(first.title, ((AudioItemView) list.findViewHolderForAdapterPosition(2).itemView).title.getText().toString());
	}

	/**
	 * Returns the whole body of a server path.
	 */
	static byte[] get(String path) throws Exception {
		try (InputStream in = new URL(TestHost.server.base() + path).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void tagReader() throws Exception {
		TestHost.start();
		byte[] mp3 = get("/audio/1000_1.mp3"), png = get("/photo/cover.png");
		// ID3v2.2: a PIC frame ("PNG", front cover, empty description) holding the picture
		int body = 6 + png.length, size = 6 + body;
		// The frame body is 6 bytes of encoding, format, picture type and empty description, plus
		// the PNG, and size adds the 6-byte v2.2 frame header. For a 1000-byte PNG, body is 1006,
		// written as bytes 3 and 238, and size is 1012, written syncsafe as 0, 7 and 116. The
		// frame size fits only 16 bits.
		ByteArrayOutputStream v22 = new ByteArrayOutputStream();
		v22.write(new byte[]{'I', 'D', '3', 2, 0, 0, 0, (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f),
				'P', 'I', 'C', 0, (byte) (body >> 8), (byte) body, 0, 'P', 'N', 'G', 3, 0});
		v22.write(png);
		assertEquals(100, new AudioInfo(new ByteArrayInputStream(v22.toByteArray()), "a").getCover().getWidth());

		// The tag size in bytes 6 to 9 is syncsafe, 7 bits per byte, plus the 10-byte header. For
		// example, 0,0,2,1 gives 257 and tagEnd 267; the copy from there has no tag and so no
		// cover.
		int tagEnd = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | mp3[9] & 0x7f);
		assertNull(new AudioInfo(new ByteArrayInputStream(Arrays.copyOfRange(mp3, tagEnd, mp3.length)), "b").getCover());
		final byte[] version = mp3.clone(), frameSize = mp3.clone();
		// Byte 3 is the tag's major version. Byte 14 is the high byte of the first frame's size
		// when no extended header follows the tag header, and 0x7f there makes the frame larger
		// than the tag.
		version[3] = 9;
		frameSize[14] = 0x7f;
		assertThrows(ID3v2Exception.class, () -> new AudioInfo(new ByteArrayInputStream(version), "c"));
		assertThrows(ID3v2Exception.class, () -> new AudioInfo(new ByteArrayInputStream(frameSize), "d"));
		// A PNG with no MP3 data fails as MP3Exception rather than as a tag error.
		assertThrows(MP3Exception.class, () -> new AudioInfo(new ByteArrayInputStream(png), "e"));
	}
}
