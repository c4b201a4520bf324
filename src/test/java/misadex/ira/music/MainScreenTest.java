/*
 * Runs the logged-in main screen under Robolectric at a 1000 dp height and works it as a user
 * would. The tests click drawer rows, change the popular list's options, hide, show and drag menu
 * entries, and search, move and play rows. Application.menu holds the shown drawer entries in
 * order, and the menu setting saves them as a comma list; the tests check both against the drawer
 * rows. start(), called first by each test, sets the activity and main fields that every helper
 * reads. Rows are compared as TestHost.tokens strings, such as shuffle, 1000_1 style audio ids or
 * o1001 for owners.
 */
package misadex.ira.music;

import android.app.Dialog;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import misadex.ira.music.adapters.MainAdapter;
import misadex.ira.music.api.VKApi;
import misadex.ira.music.api.VKApiParams;
import misadex.ira.music.api.VKLists;
import misadex.ira.music.api.VKPlayer;
import misadex.ira.music.api.models.VKAudio;
import misadex.ira.music.fragments.FragmentBase;
import misadex.ira.music.fragments.ListFragment;
import misadex.ira.music.fragments.MainFragment;
import misadex.ira.music.fragments.MenuSettingsFragment;
import misadex.ira.music.fragments.SettingsFragment;
import misadex.ira.music.views.ActionBar;
import misadex.ira.music.views.AudioItemView;
import misadex.ira.music.views.DrawerItemView;
import misadex.ira.music.views.OwnerItemView;
import misadex.ira.music.views.PopularSettingsView;
import misadex.ira.music.views.PostHeaderView;
import misadex.ira.music.views.SearchView;
import misadex.ira.music.views.ShuffleView;

import static misadex.ira.music.TestHost.find;
import static misadex.ira.music.TestHost.tokens;
import static misadex.ira.music.TestHost.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main screen as a user works it: drawer sections, popular options, menu settings, list rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MainScreenTest {
	private LaunchActivity activity;
	private MainFragment main;

	@Test
	public void eachDrawerRowOpensItsSection() {
		start();
		assertEquals(Application.menu.size(), drawerItems().size());
		assertEquals("Моя музыка", barTitle());
		// The first section shows the shuffle row, then audios of owner 1000.
		assertTrue(tokens(rows()).toString(), tokens(rows()).toString().startsWith("[shuffle, 1000_"));
		// Each entry gives a menu id, the bar title, the expected start of the row tokens, and the
		// class of the first row view after any shuffle row.
		Object[][] sections = {
				{2, "Загруженные", "[empty]", TextView.class},
				{3, "Новости", "[p", PostHeaderView.class},
				{4, "Друзья", "[o1001, o1002, o1003, o1004]", OwnerItemView.class},
				{5, "Группы", "[o-101, o-102]", OwnerItemView.class},
				{6, "Новинки", "[shuffle, -102_213, 1002_112, -101_204, 1001_103, -102_211]", AudioItemView.class},
				{7, "Рекомендации", "[shuffle, 1001_102, -102_212, 1002_111, -101_201, -102_211, 1002_112]", AudioItemView.class},
				{8, "Популярное", "[shuffle, ", AudioItemView.class},
				{10, "Трансляция", "[shuffle, 1001_102, -101_202]", AudioItemView.class}};
		for (Object[] section : sections) {
			clickDrawer((Integer) section[0]);
			assertEquals(section[1], barTitle());
			assertTrue(section[0] + ": " + tokens(rows()), tokens(rows()).toString().startsWith((String) section[2]));
			RecyclerView list = list();
			TestHost.waitFor(() -> list.getChildCount() > 0, 5000);
			// Skips a shuffle row, so the first content row is the one checked.
			View first = list.getChildAt(list.getChildAt(0) instanceof ShuffleView ? 1 : 0);
			assertTrue(section[0] + ": " + first, ((Class<?>) section[3]).isInstance(first));
		}
		// Menu id 0 opens the user's own page and id 9 the settings, each as a new screen on top.
		clickDrawer(0);
		TestHost.waitFor(() -> top(activity) instanceof ListFragment, 5000);
		assertEquals(ListFragment.LIST_OWNER, top(activity).getArguments().getInt("list"));
		assertEquals(TestHost.server.userId(), top(activity).getArguments().getInt("owner_id"));
		clickDrawer(9);
		TestHost.waitFor(() -> top(activity) instanceof SettingsFragment, 5000);
	}

	@Test
	public void popularOptionsReloadTheListAndBackClosesTheDrawer() throws Exception {
		start();
		clickDrawer(8);
		// The right icon opens the popular options dialog.
		TestHost.rightIcon(main.getView()).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		PopularSettingsView options = find(dialog.getWindow().getDecorView(), PopularSettingsView.class).get(0);
		assertEquals("Все жанры", options.spinner.getSelectedItem()); // the list starts with every genre
		options.onlyEng.setChecked(true);
		options.spinner.setSelection(5); // "Dance & House", id 5
		// Once the dialog is dismissed, the options are stored in VKLists and the list reloads.
		dialog.dismiss();
		TestHost.waitFor(() -> !tokens(rows()).isEmpty(), 10000);
		assertTrue(VKLists.getInstance().onlyEng);
		assertEquals(5, VKLists.getInstance().genreId);
		// The expected rows are the shuffle row, then the API's own popular list for the same
		// options, at most 100.
		JSONArray popular = VKApi.getInstance().list(new VKApiParams("audio.getPopular")
				.put("only_eng", 1).put("genre_id", 5).put("offset", 0).put("count", 100));
		List<String> expected = new ArrayList<>();
		expected.add("shuffle");
		for (int i = 0; i < popular.length(); i++) {
			expected.add(popular.getJSONObject(i).getInt("owner_id") + "_" + popular.getJSONObject(i).getInt("id"));
		}
		assertTrue(expected.size() > 1);
		assertEquals(expected, tokens(rows()));

		DrawerLayout drawer = (DrawerLayout) main.getView();
		find(find(main.getView(), ActionBar.class).get(0), ImageView.class).get(0).performClick(); // the bar's menu icon
		// the drawer slides as frames are drawn: computeScroll is what a drawn frame calls
		TestHost.waitFor(() -> {
			drawer.computeScroll();
			return drawer.isDrawerOpen(GravityCompat.START);
		}, 5000);
		// With the drawer open, back closes it and returns false; once it is closed, back returns
		// true.
		assertFalse(main.onBackPressed());
		TestHost.waitFor(() -> {
			drawer.computeScroll();
			return !drawer.isDrawerOpen(GravityCompat.START);
		}, 5000);
		assertTrue(main.onBackPressed());
	}

	@Test
	public void menuSettingsHideShowAndReorderTheDrawer() throws Exception {
		start();
		// A long click on a drawer row opens the menu settings, with a checkbox for each of 11
		// entries.
		drawerItems().get(1).performLongClick();
		TestHost.waitFor(() -> top(activity) instanceof MenuSettingsFragment
				&& find(top(activity).getView(), CheckBox.class).size() == 11, 5000);
		FragmentBase settings = top(activity);
		// Unticking Новости, id 3, drops it from the menu and the drawer at once and saves the
		// rest in order.
		TestHost.tap(checkBox(settings, "Новости"));
		assertFalse(Application.menu.contains(3));
		assertEquals(Application.menu.size(), drawerItems().size());
		assertEquals("0,1,2,4,5,6,7,8,10,9", AppSettings.getInstance().getStringValue("menu", ""));
		TestHost.waitFor(() -> !checkBox(settings, "Новости").isChecked(), 5000);
		// rows bound again did not touch the menu
		assertEquals("[0, 1, 2, 4, 5, 6, 7, 8, 10, 9]", Application.menu.toString());
		// Ticking it again appends it at the end, after 10 and 9.
		TestHost.tap(checkBox(settings, "Новости"));
		assertEquals("[0, 1, 2, 4, 5, 6, 7, 8, 10, 9, 3]", Application.menu.toString());
		TestHost.waitFor(() -> checkBox(settings, "Новости").isChecked(), 5000);

		// drag "Моя музыка" one row down
		RecyclerView list = find(settings.getView(), RecyclerView.class).get(0);
		// The ItemTouchHelper is the list's first item decoration, and its callback is read from a
		// private field. The drag is then made by calling onMove and clearView directly.
		Field field = RecyclerView.class.getDeclaredField("mItemDecorations");
		field.setAccessible(true);
		Object helper = ((List<?>) field.get(list)).get(0);
		field = ItemTouchHelper.class.getDeclaredField("mCallback");
		field.setAccessible(true);
		ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(helper);
		RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(1);
		// Moving position 1 onto 2 swaps ids 1 and 2, and clearView ends the drag; the new order
		// is then saved and shown in the drawer.
		assertTrue(callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(2)));
		callback.clearView(list, dragged);
		assertEquals("0,2,1,4,5,6,7,8,10,9,3", AppSettings.getInstance().getStringValue("menu", ""));
		assertEquals("Загруженные", text(drawerItems().get(1)));
		assertEquals("Моя музыка", text(drawerItems().get(2)));

		// "Моя музыка" dropped on the hidden "Новости" row goes last of the shown
		for (int i = 0; i < 4; i++) TestHost.idle(); // the rows are bound again 150 ms after a change
		// Hiding Новости again leaves its row last, at position 10 of the 11.
		TestHost.tap(checkBox(settings, "Новости"));
		TestHost.waitFor(() -> !checkBox(settings, "Новости").isChecked()
				&& list.findViewHolderForAdapterPosition(10) != null, 5000);
		// Position 2 now holds id 1; dropped on position 10, it ends after 9, and the hidden 3
		// stays out of the saved list.
		dragged = list.findViewHolderForAdapterPosition(2);
		assertTrue(callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(10)));
		callback.clearView(list, dragged);
		assertEquals("0,2,4,5,6,7,8,10,9,1", AppSettings.getInstance().getStringValue("menu", ""));
	}

	@Test
	public void listRulesShuffleSearchMoveAndPlay() throws Exception {
		start();
		RecyclerView list = list();
		MainAdapter adapter = (MainAdapter) list.getAdapter();
		TestHost.waitFor(() -> list.getChildAt(0) instanceof ShuffleView, 5000);
		// Turns the shuffle button off and sizes on, then an UPDATE_FROM_API event rebinds the
		// list; the item at position 0 keeps its place but gets zero height.
		AppSettings.getInstance().setSetting("shuffle_button", false);
		AppSettings.getInstance().setSetting("music_size", true);
		AppCenter.getInstance().sendEvent(AppCenter.UPDATE_FROM_API);
		TestHost.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
				&& list.findViewHolderForAdapterPosition(0).itemView.getHeight() == 0, 5000);
		assertFalse(list.getChildAt(0) instanceof ShuffleView);
		// streamed audio: the size is the length of the file at its URL
		VKAudio first = (VKAudio) rows().get(1);
		TestHost.waitFor(() -> Helper.size(first.size).contentEquals(((AudioItemView) list.findViewHolderForAdapterPosition(1).itemView).audioSize.getText()), 5000);
		// The expected size is the byte count of the file downloaded from its URL.
		try (java.io.InputStream mp3 = new java.net.URL(first.url).openStream()) {
			assertEquals(mp3.readAllBytes().length, first.size);
		}

		// Search keeps the audios whose artist plus title contains the text in any case, so ВЕТЕР
		// matches ветер.
		List<Object> all = new ArrayList<>(rows());
		List<Object> found = new ArrayList<>();
		for (Object row : all) {
			if (row instanceof VKAudio && (((VKAudio) row).artist + ((VKAudio) row).title).toLowerCase().contains("ветер")) found.add(row);
		}
		assertFalse(found.isEmpty());
		ActionBar bar = find(main.getView(), ActionBar.class).get(0);
		bar.toggleSearch();
		find(bar, SearchView.class).get(0).setText("ВЕТЕР");
		assertTrue(adapter.isSearch);
		assertEquals(found, rows());
		// Clearing the text leaves search mode and brings back the full list in its order.
		find(bar, SearchView.class).get(0).setText("");
		assertFalse(adapter.isSearch);
		assertEquals(all, rows());

		// onItemMove(1, 3, false) takes row 1 out and puts it at 3; the copy list is changed the
		// same way.
		adapter.onItemMove(1, 3, false);
		Object moved = all.remove(1);
		all.add(3, moved);
		assertEquals(all, rows());
		// Moving back with the last argument true leaves the rows as they were.
		adapter.onItemMove(3, 1, true);
		assertEquals(all, rows());

		TestHost.waitFor(() -> list.findViewHolderForAdapterPosition(3) != null, 5000);
		// Clicking position 3 plays the moved audio. The player's queue is the rows without the
		// first, so position 3 is index 2.
		list.findViewHolderForAdapterPosition(3).itemView.performClick();
		assertEquals(((VKAudio) moved).getItemId(), VKPlayer.getInstance().activeAudio.getItemId());
		assertEquals(all.size() - 1, VKPlayer.getInstance().getAudios().size());
		assertEquals(2, VKPlayer.getInstance().activeIndex);
	}

	// ---- helpers ----

	private void start() {
		// Logs in, waits for the main screen's view and its first rows, and keeps both in the
		// fields.
		TestHost.login();
		activity = TestHost.activity();
		TestHost.waitFor(() -> top(activity) instanceof MainFragment && top(activity).getView() != null, 10000);
		main = (MainFragment) top(activity);
		TestHost.waitFor(() -> !rows().isEmpty(), 10000);
	}

	private List<DrawerItemView> drawerItems() {
		return find(main.getView(), DrawerItemView.class);
	}

	private void clickDrawer(int menuId) {
		// Drawer rows follow Application.menu, so a menu id's row sits at its index there; the
		// helper then waits for the new section's rows.
		drawerItems().get(Application.menu.indexOf(menuId)).performClick();
		TestHost.waitFor(() -> !rows().isEmpty(), 10000);
	}

	private RecyclerView list() {
		return find(main.getView(), RecyclerView.class).get(0);
	}

	private String barTitle() {
		// The title is the bar's first SimpleTextView.
		ActionBar bar = find(main.getView(), ActionBar.class).get(0);
		return String.valueOf(find(bar, misadex.ira.music.views.SimpleTextView.class).get(0).getText());
	}

	private static CheckBox checkBox(FragmentBase fragment, String title) {
		// Matches a checkbox by its trimmed text and fails the test when no box has it.
		for (CheckBox box : find(fragment.getView(), CheckBox.class)) {
			if (box.getText().toString().trim().equals(title)) return box;
		}
		throw new AssertionError("no row " + title);
	}

	private static String text(View view) {
		return String.valueOf(find(view, TextView.class).get(0).getText());
	}

	private List<Object> rows() {
		return TestHost.items(main.getView());
	}
}
