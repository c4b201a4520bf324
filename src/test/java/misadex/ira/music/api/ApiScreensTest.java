/*
 * Checks the app's screens and VKApi against the server that TestHost starts. Most tests log in,
 * open a ListFragment through FragmentBase.openFragment and wait for its adapter rows, which they
 * read by reflection and reduce to TestHost.tokens strings. Those strings are compared with what
 * the server's data yields. Other tests call VKApi.send and VKApi.list directly to get counts,
 * album contents and empty answers on failure. Some tests grow the server's private maps by
 * reflection, so a list spans more than one page. Each test begins with TestHost.start, which
 * resets the singletons and the server.
 */
package misadex.ira.music.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import misadex.ira.music.AppSettings;
import misadex.ira.music.LaunchActivity;
import misadex.ira.music.TestHost;
import misadex.ira.music.VKLoginActivity;
import misadex.ira.music.api.models.VKAudio;
import misadex.ira.music.api.models.VKPhoto;
import misadex.ira.music.api.models.VKPost;
import misadex.ira.music.fragments.EditAlbumFragment;
import misadex.ira.music.fragments.FragmentBase;
import misadex.ira.music.fragments.ListFragment;
import misadex.ira.music.fragments.LoginFragment;
import misadex.ira.music.fragments.LyricsFragment;
import misadex.ira.music.fragments.MainFragment;
import misadex.ira.music.fragments.SearchFragment;
import misadex.ira.music.fragments.SettingsFragment;
import misadex.ira.music.views.RecyclerListView;
import misadex.ira.music.views.SearchView;
import misadex.ira.music.views.TitleView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static misadex.ira.music.TestHost.find;
import static misadex.ira.music.TestHost.tokens;
import static misadex.ira.music.TestHost.top;
import static misadex.ira.music.TestHost.viewWithText;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/**
 * The app's screens against the VK stand-in: web sign-in and sign-out, the lists, search, lyrics,
 * albums, and VKApi's answer rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiScreensTest {

	/**
	 * Covers the login screen's button, one start that returns nothing and the web sign-in's
	 * refusal, then a full web sign-in and finally the sign-out row.
	 */
	@Test
	public void webLoginOpensMainScreenAndLogoutReturns() throws Exception {
		TestHost.start();
		LaunchActivity activity = TestHost.activity();
		assertTrue(top(activity) instanceof LoginFragment);
		// no official VK app here: the button falls back to the web sign-in
		viewWithText(top(activity).getView(), "Войти через ВКонтакте").performClick();
		// The first start for a result targets VKLoginActivity.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(VKLoginActivity.class.getName(), started.intent.getComponent().getClassName());
		// a start that came to nothing falls back to the web sign-in; the web sign-in's refusal
		// leaves the login screen, its button usable
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		ShadowActivity.IntentForResult fallback = shadowOf(activity).getNextStartedActivityForResult();
		// The refused sign-in is built from the fallback intent. Its content's first child is the
		// WebView, and a URL whose fragment carries error=access_denied makes it finish.
		VKLoginActivity refused = Robolectric.buildActivity(VKLoginActivity.class, fallback.intent).setup().get();
		WebView refusedWeb = (WebView) ((ViewGroup) refused.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(refusedWeb).getWebViewClient().shouldOverrideUrlLoading(refusedWeb, TestHost.server.base() + "/blank.html#error=access_denied");
		assertTrue(refused.isFinishing());
		shadowOf(activity).receiveResult(fallback.intent, shadowOf(refused).getResultCode(), shadowOf(refused).getResultIntent());
		TestHost.idle();
		// After the refusal nothing further is started, and the login screen stays on top.
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(top(activity) instanceof LoginFragment);
		viewWithText(top(activity).getView(), "Войти через ВКонтакте").performClick();
		started = shadowOf(activity).getNextStartedActivityForResult();

		VKLoginActivity login = Robolectric.buildActivity(VKLoginActivity.class, started.intent).setup().get();
		WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		// the host's part: the page is fetched and its redirect handed to the WebView's client
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are turned off, so the Location header holds the URL the client must
		// intercept. Returning true, the client finishes the activity with RESULT_OK and the
		// user's id as an extra.
		connection.setInstanceFollowRedirects(false);
		String redirect = connection.getHeaderField("Location");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		Intent result = shadowOf(login).getResultIntent();
		assertEquals(TestHost.server.userId(), result.getIntExtra("user_id", 0));

		// The result goes back to LaunchActivity, which shows MainFragment once the user has
		// loaded and stores the server's token.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
		TestHost.waitFor(() -> top(activity) instanceof MainFragment
				&& "Ирина Смирнова".equals(VKApi.getInstance().user.name), 10000);
		assertEquals(TestHost.server.token(), AppSettings.getInstance().getStringValue("token", ""));

		FragmentBase.openFragment(SettingsFragment.newInstance());
		TestHost.waitFor(() -> top(activity) instanceof SettingsFragment, 5000);
		RecyclerListView settings = find(top(activity).getView(), RecyclerListView.class).get(0);
		// The sign-out row is the adapter's last. It is scrolled into place and waited for, since
		// tapping needs its bound holder. Afterwards the login screen returns and the stored token
		// is "".
		int logout = settings.getAdapter().getItemCount() - 1;
		settings.scrollToPosition(logout);
		TestHost.waitFor(() -> settings.findViewHolderForAdapterPosition(logout) != null, 5000);
		TestHost.tap(settings.findViewHolderForAdapterPosition(logout).itemView);
		TestHost.waitFor(() -> top(activity) instanceof LoginFragment, 5000);
		assertTrue(!VKApi.getInstance().isLogin());
		assertEquals("", AppSettings.getInstance().getStringValue("token", ""));
	}

	@Test
	public void listsShowTheirRows() throws Exception {
		LaunchActivity activity = loggedIn();
		// Rows of other types appear through String.valueOf, such as "shuffle", "space" and
		// "post-101_1". Audio appear as their item id, for example 1001_101.
		assertEquals("[shuffle, 1001_101, 1001_102, 1001_103]", open(activity, ListFragment.LIST_AUDIOS, 1001, 0));
		assertEquals("[o1001, o1002, o1003, o1004]", open(activity, ListFragment.LIST_FRIENDS, 1000, 0));
		assertEquals("[o1005, o-101]", open(activity, ListFragment.LIST_PAGES, 1000, 0));
		assertEquals("[o1005, o1003, o1001, o1000]", open(activity, ListFragment.LIST_MEMBERS, -101, 0));
		assertTrue(open(activity, ListFragment.LIST_ALBUMS, 1000, 0).startsWith("[a-1, a-3, a1, a2"));
		assertEquals("[a-1, a3]", open(activity, ListFragment.LIST_ALBUMS, -101, 0));
		assertEquals("[1000_1, 1000_2]", open(activity, ListFragment.LIST_ALBUM, 1000, 1));
		// a wall: each post with its first 3 audio and a "more" row for the rest
		assertEquals("[p-101_1, -101_201, -101_202, -101_203, post-101_1, p-101_4, -101_203]",
				open(activity, ListFragment.LIST_POSTS, -101, 0));
		assertEquals("[p-101_1, -101_201, -101_202, -101_203, -101_204, c2, 1001_101, c3]",
				open(activity, ListFragment.LIST_POST, -101, 1));
		assertTrue(open(activity, ListFragment.LIST_OWNER, 1000, 0).startsWith("[page1000, space, p1000_1, 1000_2, 1000_9, p1000_3, 1002_111"));
		// Similar audio are checked only for form: one or more audio ids, each an optional minus,
		// digits, an underscore and digits.
		String similar = open(activity, ListFragment.LIST_SIMILAR, 1000, 2);
		assertTrue(similar, similar.matches("\\[-?\\d+_\\d+(, -?\\d+_\\d+)*]"));
		String chat = open(activity, ListFragment.LIST_MESSAGES, 2000000001, 0);
		assertTrue(chat, chat.contains("-102_212") && chat.contains("1002_112"));
	}

	@Test
	public void searchShowsHintsThenResultsAndStopsAtTheLastPage() throws Exception {
		// Typing fills the hints as TitleView rows, and tapping one loads results until isAllList
		// is true. The three results stay the same once a last page comes back empty.
		LaunchActivity activity = loggedIn();
		FragmentBase.openFragment(SearchFragment.newInstance(""));
		TestHost.waitFor(() -> top(activity) instanceof SearchFragment, 5000);
		SearchFragment search = (SearchFragment) top(activity);
		find(search.getView(), SearchView.class).get(0).setText("neon");
		TestHost.waitFor(() -> !find(search.getView(), TitleView.class).isEmpty(), 5000);
		TitleView hint = find(search.getView(), TitleView.class).get(0);
		assertTrue(hint.text.getText().toString().toLowerCase().contains("neon"));
		hint.performClick();
		TestHost.waitFor(() -> rows(search).size() > 0 && (Boolean) getField(search, "isAllList"), 5000);
		// the next page was asked for and came back empty: the rows stay as they were
		assertEquals("[1000_2, 1000_9, 1001_102]", sorted(tokens(rows(search))));

		// a new search pages again, and typing while it loads does not lose its rows
		String query = hint.text.getText().toString();
		find(search.getView(), SearchView.class).get(0).setText(query);
		TestHost.waitFor(() -> !find(search.getView(), TitleView.class).isEmpty(), 5000);
		find(search.getView(), TitleView.class).get(0).performClick();
		// Right after the tap, isAllList is false again, so the new search pages from the start.
		// Typing the same query while it loads must not clear the rows it brings.
		assertFalse((Boolean) getField(search, "isAllList"));
		TestHost.idle(); // the emptied list is laid out while its search still loads
		find(search.getView(), SearchView.class).get(0).setText(query);
		TestHost.waitFor(() -> rows(search).size() > 0 && (Boolean) getField(search, "isAllList"), 5000);
		assertEquals("[1000_2, 1000_9, 1001_102]", sorted(tokens(rows(search))));
	}

	@Test
	public void friendsSubscriptionsAndMembersLongerThanOnePageShowEachOnce() throws Exception {
		LaunchActivity activity = loggedIn();
		Map<Integer, JSONObject> users = getField(TestHost.server, "users");
		Map<Integer, Set<Integer>> friends = getField(TestHost.server, "friends");
		JSONObject group = ((Map<Integer, JSONObject>) getField(TestHost.server, "groups")).get(101);
		// Adds 130 ids, 5000 to 5129, as friends of user 1000, accounts it follows and members of
		// group 101, so each list needs more than one page.
		for (int id = 5000; id < 5130; id++) {
			users.put(id, new JSONObject().put("id", id).put("first_name", "Друг").put("last_name", String.valueOf(id)));
			friends.get(1000).add(id);
			users.get(1000).getJSONArray("follows").put(id);
			group.getJSONArray("members").put(id);
		}
		VKApiParams[] counts = {new VKApiParams("friends.get").put("user_id", 1000),
				new VKApiParams("users.getSubscriptions").put("user_id", 1000), new VKApiParams("groups.getMembers").put("group_id", 101)};
		int[] lists = {ListFragment.LIST_FRIENDS, ListFragment.LIST_PAGES, ListFragment.LIST_MEMBERS};
		for (int i = 0; i < lists.length; i++) {
			// With count 1, the answer's count field still gives the full length of the list.
			int total = VKApi.getInstance().send(counts[i].put("count", 1)).getInt("count");
			open(activity, lists[i], lists[i] == ListFragment.LIST_MEMBERS ? -101 : 1000, 0);
			// One large scroll reaches the end zone, and loading goes on until isAllList is true.
			// Equal set and list sizes, both equal to total, mean every entry appears exactly
			// once.
			find(top(activity).getView(), RecyclerView.class).get(0).scrollBy(0, 1000000);
			TestHost.waitFor(() -> (Boolean) getField(top(activity), "isAllList"), 10000);
			List<String> rows = tokens(rows(top(activity)));
			assertEquals(total, new java.util.HashSet<>(rows).size());
			assertEquals(total, rows.size());
		}
	}

	@Test
	public void postReadBackFromItsJsonKeepsItsFlagsAndPhotosWithoutTheLargeSize() throws Exception {
		// The photo has only an "m" size of 130 by 65, so its ratio is 130 / 65 = 2. The post is
		// parsed again from its own toString, which keeps this_comment false and one media item.
		JSONObject small = new JSONObject().put("id", 1).put("owner_id", 1000).put("album_id", 1).put("date", 0)
				.put("text", "").put("width", 130).put("height", 65).put("sizes", new JSONArray()
						.put(new JSONObject().put("type", "m").put("src", "m.png").put("width", 130).put("height", 65)));
		VKPost post = VKPost.parse(new JSONObject().put("id", 7).put("owner_id", 1000).put("from_id", 1000)
				.put("photos", new JSONObject().put("items", new JSONArray().put(small))));
		assertEquals(2f, ((VKPhoto) post.attachments.media.get(0)).ratio, 0f);
		VKPost again = VKPost.parse(new JSONObject(post.toString()));
		assertFalse(again.this_comment);
		assertEquals(1, again.attachments.media.size());
	}

	@Test
	public void lyricsOfAnAudioAreShown() throws Exception {
		LaunchActivity activity = loggedIn();
		open(activity, ListFragment.LIST_AUDIOS, 1000, 0);
		// Takes the user's audio with id 2 from the loaded list.
		VKAudio audio = null;
		for (Object row : rows(top(activity))) {
			if (row instanceof VKAudio && ((VKAudio) row).id == 2) audio = (VKAudio) row;
		}
		misadex.ira.music.AppCenter.getInstance().sendEvent(misadex.ira.music.AppCenter.AUDIO_DIALOG, audio);
		TestHost.idle();
		// The audio dialog's item tagged 3 opens LyricsFragment, and the wait ends once the
		// lyrics' full text is shown.
		View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(3);
		menu.performClick();
		TestHost.waitFor(() -> top(activity) instanceof LyricsFragment
				&& viewWithText(top(activity).getView(), "Ночная трасса, огни вдали,\nмы едем дальше, куда-то туда.\nПриду, когда зажгутся фонари.") != null, 5000);
	}

	@Test
	public void albumIsAddedFilledAndDeleted() throws Exception {
		LaunchActivity activity = loggedIn();
		// A nanoTime suffix keeps the album's title unique, so addAlbum finds this album's id by
		// title.
		int albumId = addAlbum(activity, "Альбом " + System.nanoTime());
		activity.onBackPressed(); // the new album's edit screen closes with nothing picked
		// a long press on the album in the user's albums edits it: audio picked, then none
		EditAlbumFragment edit = editAlbum(activity, albumId);
		RecyclerView list = find(edit.getView(), RecyclerView.class).get(0);
		List<?> audios = TestHost.items(edit.getView());
		// Selects the rows of audio 3 and 5; the right icon saves, and the album then holds
		// exactly 1000_3 and 1000_5.
		for (int i = 0; i < audios.size(); i++) {
			int id = ((VKAudio) audios.get(i)).id;
			if (id == 3 || id == 5) list.findViewHolderForAdapterPosition(i).itemView.performClick();
		}
		TestHost.rightIcon(edit.getView()).performClick();
		TestHost.waitFor(() -> !activity.fragments.contains(edit), 5000);
		assertEquals("[1000_3, 1000_5]", sorted(tokens(audiosOf(albumId))));

		EditAlbumFragment empty = editAlbum(activity, albumId);
		RecyclerView emptyList = find(empty.getView(), RecyclerView.class).get(0);
		audios = TestHost.items(empty.getView());
		// Deselects every audio whose album_id is the album, leaving none picked. Saving then asks
		// for confirmation, and the positive button deletes the album.
		for (int i = 0; i < audios.size(); i++) {
			if (((VKAudio) audios.get(i)).album_id == albumId) emptyList.findViewHolderForAdapterPosition(i).itemView.performClick();
		}
		TestHost.rightIcon(empty.getView()).performClick();
		TestHost.idle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.waitFor(() -> !activity.fragments.contains(empty), 5000);
		// Once the album is gone, no entry of the albums list carries its id.
		VKApiParams albums = new VKApiParams("execute.getAlbums").put("owner_id", 1000);
		String left = VKApi.getInstance().list(albums).toString();
		assertTrue(left, !left.contains("\"id\":" + albumId));
	}

	@Test
	public void wallLongerThanOnePageShowsEveryPostOnce() throws Exception {
		LaunchActivity activity = loggedIn();
		// Adds 131 posts, so the wall spans more than one page.
		for (int i = 0; i < 131; i++) {
			VKApi.getInstance().send(new VKApiParams("wall.post").put("owner_id", 1000).put("message", "Пост " + i));
		}
		int total = VKApi.getInstance().send(new VKApiParams("execute.getFeed").put("owner_id", 1000).put("count", 1)).getInt("count");
		open(activity, ListFragment.LIST_POSTS, 1000, 0);
		RecyclerView list = find(top(activity).getView(), RecyclerView.class).get(0);
		// two scrolls in the end zone ask for the same page twice; the first answer comes late
		list.scrollBy(0, 1000000);
		Thread.sleep(500);
		list.scrollBy(0, -1);
		TestHost.waitFor(() -> posts(rows(top(activity))).size() >= total, 10000);
		List<String> posts = posts(rows(top(activity)));
		assertEquals(total, new java.util.HashSet<>(posts).size());
		assertEquals(total, posts.size());
	}

	@Test
	public void errorReplyOrUnreachableServerAnswersEmpty() {
		TestHost.login();
		VKApi api = VKApi.getInstance();
		// The server answers an error for an album that does not exist, and send gives an empty
		// object.
		assertEquals(0, api.send(new VKApiParams("audio.deleteAlbum").put("album_id", 987654)).length());
		// Nothing listens on port 1 of loopback, so send and list both come back empty.
		AppSettings.getInstance().setSetting("api_url", "http://127.0.0.1:1");
		assertEquals(0, api.send(new VKApiParams("audio.getLyrics").put("lyrics_id", 501)).length());
		assertEquals(0, api.list(new VKApiParams("audio.get").put("owner_id", 1000)).length());
	}

	// ---- helpers ----

	private static LaunchActivity loggedIn() {
		// Logs in, opens LaunchActivity and waits for MainFragment on top.
		TestHost.login();
		LaunchActivity activity = TestHost.activity();
		TestHost.waitFor(() -> top(activity) instanceof MainFragment, 5000);
		return activity;
	}

	/** Opens a ListFragment as the app does and gives its rows once loaded. */
	private static String open(LaunchActivity activity, int list, int owner, int id) {
		// Remembering the previous top makes the wait hold out for the new screen, its view and
		// its first rows, not the old screen's rows.
		FragmentBase before = top(activity);
		FragmentBase.openFragment(ListFragment.newInstance(list, owner, id));
		TestHost.waitFor(() -> top(activity) != before && top(activity).getView() != null
				&& !rows(top(activity)).isEmpty(), 10000);
		return tokens(rows(top(activity))).toString();
	}

	/** Taps the album list's "add album" row, names the album and waits for its edit screen. */
	private static int addAlbum(LaunchActivity activity, String title) throws Exception {
		// Row 1 of the albums list is tapped to add an album. Its dialog takes the title, and the
		// new album's id is found by listing the albums over the API.
		open(activity, ListFragment.LIST_ALBUMS, 1000, 0);
		RecyclerView list = find(top(activity).getView(), RecyclerView.class).get(0);
		TestHost.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null, 5000);
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(title);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.waitFor(() -> top(activity) instanceof EditAlbumFragment, 5000);
		JSONArray albums = VKApi.getInstance().list(new VKApiParams("execute.getAlbums").put("owner_id", 1000));
		for (int i = 0; i < albums.length(); i++) {
			if (title.equals(albums.getJSONObject(i).getString("title"))) return albums.getJSONObject(i).getInt("id");
		}
		throw new AssertionError("no album " + title);
	}

	/** Long-presses the album in the user's albums and waits for its edit screen with its audio. */
	private static EditAlbumFragment editAlbum(LaunchActivity activity, int albumId) {
		open(activity, ListFragment.LIST_ALBUMS, 1000, 0);
		RecyclerView albums = find(top(activity).getView(), RecyclerView.class).get(0);
		// The album's row is found by its "a" token, and a long press must be handled before its
		// edit screen opens with its audio.
		int position = tokens(rows(top(activity))).indexOf("a" + albumId);
		TestHost.waitFor(() -> albums.findViewHolderForAdapterPosition(position) != null, 5000);
		assertTrue(albums.findViewHolderForAdapterPosition(position).itemView.performLongClick());
		TestHost.waitFor(() -> top(activity) instanceof EditAlbumFragment && !rows(top(activity)).isEmpty(), 5000);
		return (EditAlbumFragment) top(activity);
	}

	private static List<String> posts(List<?> rows) {
		List<String> posts = new ArrayList<>();
		// Keeps only VKPost rows, each as "owner_id".
		for (Object row : rows) if (row instanceof VKPost) posts.add(((VKPost) row).ownerId + "_" + ((VKPost) row).id);
		return posts;
	}

	private static ArrayList<Object> audiosOf(int albumId) {
		// Lists the album's audio over the API as "owner_id" strings, the same form as the tokens
		// of audio rows.
		VKApiParams params = new VKApiParams("execute.getFromAlbum").put("owner_id", 1000).put("album_id", albumId);
		JSONArray array = VKApi.getInstance().list(params);
		ArrayList<Object> audios = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			audios.add(array.optJSONObject(i).optInt("owner_id") + "_" + array.optJSONObject(i).optInt("id"));
		}
		return audios;
	}

	private static List<Object> rows(FragmentBase fragment) {
		return TestHost.items(fragment.getView());
	}

	/**
	 * Sorting makes the comparison independent of the server's order. It compares as text, so
	 * "1000_10" comes before "1000_9".
	 */
	private static String sorted(List<?> items) {
		List<String> list = new ArrayList<>();
		for (Object item : items) list.add(String.valueOf(item));
		java.util.Collections.sort(list);
		return list.toString();
	}
}
