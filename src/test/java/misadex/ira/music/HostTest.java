/*
 * Drives LaunchActivity under Robolectric as the host of a stack of screens, with TestHost
 * supplying login, the top screen, view lookups, looper idling and polling waits. Each test acts
 * as a user would, through back presses, touch events, dialog taps, activity results and launch
 * intents. It then checks the top of activity.fragments, toasts, alert messages, started intents
 * or what the test server's API returns. Screens open through FragmentBase.openFragment and leave
 * by animating out, so most checks poll with TestHost.waitFor instead of asserting at once. The
 * private helpers build the shared fixture audio 1000_1, open the audio and share dialogs through
 * AppCenter events, and make touch swipes.
 */
package misadex.ira.music;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import misadex.ira.music.api.VKApi;
import misadex.ira.music.api.VKApiParams;
import misadex.ira.music.api.VKLists;
import misadex.ira.music.api.VKPlayer;
import misadex.ira.music.api.models.VKAudio;
import misadex.ira.music.fragments.FragmentBase;
import misadex.ira.music.fragments.ListFragment;
import misadex.ira.music.fragments.LoginFragment;
import misadex.ira.music.fragments.MainFragment;
import misadex.ira.music.fragments.PlayerFragment;
import misadex.ira.music.fragments.SearchFragment;
import misadex.ira.music.fragments.WInfoFragment;
import misadex.ira.music.fragments.WebFragment;
import misadex.ira.music.views.ShareDialogView;

import static misadex.ira.music.TestHost.find;
import static misadex.ira.music.TestHost.top;
import static misadex.ira.music.TestHost.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LaunchActivity as the screens' host: the stack, back, swipe, dialogs, sharing and notifications. */
@RunWith(RobolectricTestRunner.class)
public class HostTest {

	@Test
	public void startFollowsLoginAndBackClosesTopScreenThenApp() {
		// Before login the login screen is on top, and back on it finishes the activity.
		TestHost.start();
		LaunchActivity activity = TestHost.activity();
		assertTrue(top(activity) instanceof LoginFragment);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// After login the stack holds the main screen alone; a web screen and an info screen are
		// then stacked on it.
		TestHost.login();
		activity = TestHost.activity();
		assertEquals(1, activity.fragments.size());
		assertTrue(top(activity) instanceof MainFragment);
		WebFragment web = WebFragment.newInstance("https://vk.com/");
		open(activity, web);
		WInfoFragment info = WInfoFragment.newInstance();
		open(activity, info);
		// the info screen keeps itself on back
		activity.onBackPressed();
		// The wait ends once its view is fully opaque again, and it is still the top screen.
		TestHost.waitFor(() -> info.getView().getAlpha() == 1, 5000);
		assertSame(info, top(activity));
		// finish() closes it; the screen below is on top only once the closed screen's view is
		// gone.
		info.finish();
		// A final copy for the lambdas below, since activity is reassigned above.
		LaunchActivity host = activity;
		TestHost.waitFor(() -> top(host) == web && info.getView() == null, 5000);
		activity.onBackPressed();
		TestHost.waitFor(() -> top(host) instanceof MainFragment && web.getView() == null, 5000);
		// Back pops screens above the main one without finishing; only back on the main screen
		// finishes the activity.
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void swipeClosesScreenOnlyWhenTurnedOn() {
		TestHost.login();
		LaunchActivity activity = TestHost.activity();
		WInfoFragment info = WInfoFragment.newInstance();
		open(activity, info);
		View screen = info.getView();
		// With swipe_back off, even a full drag and release leaves the screen on top.
		AppSettings.getInstance().setSetting("swipe_back", false);
		swipe(screen, 0);
		assertSame(info, top(activity));

		AppSettings.getInstance().setSetting("swipe_back", true);
		swipe(screen, 200); // dragged right, then flicked back left: the screen snaps back
		assertSame(info, top(activity));
		// A plain 250 px drag released at once closes the screen, leaving only the main one in the
		// stack.
		swipe(screen, 0);
		TestHost.waitFor(() -> activity.fragments.size() == 1 && info.getView() == null, 5000);
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp")
	public void tapOnPlayerScreenDoesNotReachTheListUnderIt() {
		TestHost.login();
		LaunchActivity activity = TestHost.activity();
		// Waits for at least three rows, plays the first, then opens the full player from the mini
		// player.
		TestHost.waitFor(() -> PlayerTest.rows(activity).size() >= 3, 10000);
		PlayerTest.rows(activity).get(0).performClick();
		TestHost.idle();
		String playing = VKPlayer.getInstance().activeAudio.getItemId();
		PlayerTest.miniPlayer(activity).performClick();
		TestHost.waitFor(() -> top(activity) instanceof PlayerFragment && top(activity).getView() != null, 5000);
		// the artist line has no listener; under it lies another row of the main list
		View artist = null;
		// The artist line is taken as the last TextView whose parent is the player's root view.
		for (TextView v : find(top(activity).getView(), TextView.class)) if (v.getParent() == top(activity).getView()) artist = v;
		int[] at = new int[2];
		artist.getLocationInWindow(at);
		// The center of that view in window coordinates, where down and up go to the decor view as
		// a real tap would.
		float x = at[0] + artist.getWidth() / 2f, y = at[1] + artist.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View window = activity.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		TestHost.idle();
		// Had the tap fallen through to the list, another row would start and the active audio
		// would change.
		assertEquals(playing, VKPlayer.getInstance().activeAudio.getItemId());
	}

	@Test
	public void audioDialogOpensArtistSearchSimilarAndShare() throws Exception {
		TestHost.login();
		LaunchActivity activity = TestHost.activity();
		VKAudio audio = audio();
		// Tag 1 opens search with the artist as its q argument.
		menu(audio, 1);
		TestHost.waitFor(() -> top(activity) instanceof SearchFragment, 5000);
		assertEquals(audio.artist, top(activity).getArguments().getString("q"));

		// Tag 2 opens the similar list for owner 1000 and audio id 1.
		menu(audio, 2);
		TestHost.waitFor(() -> top(activity) instanceof ListFragment, 5000);
		assertEquals(ListFragment.LIST_SIMILAR, top(activity).getArguments().getInt("list"));
		assertEquals(1000, top(activity).getArguments().getInt("owner_id"));
		assertEquals(1, top(activity).getArguments().getInt("id"));

		// Tag 0 shows the share dialog holding one ShareDialogView.
		menu(audio, 0);
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		assertEquals(1, find(share.getWindow().getDecorView(), ShareDialogView.class).size());
	}

	@Test
	public void shareSendsToPickedChatsWallAndOtherApps() throws Exception {
		TestHost.login();
		LaunchActivity activity = TestHost.activity();
		GridView grid = shareDialog();
		// the fixed entries, then the dialogs, newest first
		assertEquals(3, grid.getAdapter().getItemId(0));
		assertEquals(4, grid.getAdapter().getItemId(1));
		assertEquals(2000000001, grid.getAdapter().getItemId(2));
		assertEquals(1003, grid.getAdapter().getItemId(4));
		// Clicking 4, then 2 twice, picks 1003 and toggles 2000000001 on and off, so the send
		// button counts one recipient.
		click(grid, 4);
		click(grid, 2);
		click(grid, 2);
		TextView send = (TextView) viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Отправить (1)");
		send.performClick();
		TestHost.waitFor(() -> "Отправлено".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// Only the picked dialog got the audio; the one toggled off did not.
		assertEquals("1000_1", fromDialog(1003));
		assertFalse(fromDialog(2000000001).contains("1000_1"));

		ShadowToast.reset();
		// Position 0 posts to the wall, and the wall feed of owner 1000 then holds the audio at
		// index 1.
		click(shareDialog(), 0);
		TestHost.waitFor(() -> "Отправлено".equals(ShadowToast.getTextOfLatestToast()), 10000);
		ArrayList<?> wall = VKLists.getInstance().getFeed(1000, 0, true);
		assertEquals("1000_1", ((VKAudio) wall.get(1)).getItemId());

		// Position 1 starts a chooser wrapping a text intent that carries the audio's link.
		click(shareDialog(), 1);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://vk.com/audio1000_1", link.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ownerPageAsksForMessagesThenOpensThem() {
		TestHost.login();
		LaunchActivity activity = TestHost.activity();
		ListFragment page = ListFragment.newInstance(ListFragment.LIST_OWNER, 1001, 0);
		open(activity, page);
		// The page's right icon opens its dialogs.
		ImageView dialogs = TestHost.rightIcon(page.getView());

		// a refused sign-in leaves the page
		dialogs.performClick();
		// The tap starts VKLoginActivity for a result, asking for messages; a cancel is fed back
		// as that result.
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(VKLoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertTrue(login.intent.getBooleanExtra("messages", false));
		shadowOf(activity).receiveResult(login.intent, android.app.Activity.RESULT_CANCELED, null);
		TestHost.idle();
		assertEquals("Нужно разрешить доступ к сообщениям!", ShadowToast.getTextOfLatestToast());
		assertSame(page, top(activity));

		dialogs.performClick();
		login = shadowOf(activity).getNextStartedActivityForResult();
		// A granted sign-in returns the test server's token and user 1000, after which the
		// messages list opens and the grant is kept both in VKApi and in the settings.
		shadowOf(activity).receiveResult(login.intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra("access_token", TestHost.server.token()).putExtra("user_id", 1000));
		TestHost.waitFor(() -> top(activity) != page && top(activity).getView() != null, 5000);
		assertEquals(ListFragment.LIST_MESSAGES, top(activity).getArguments().getInt("list"));
		assertTrue(VKApi.getInstance().messages);
		assertTrue(AppSettings.getInstance().getBooleanValue("messages", false));

		// granted once, the next tap needs no sign-in
		top(activity).finish();
		TestHost.waitFor(() -> top(activity) == page, 5000);
		dialogs.performClick();
		TestHost.waitFor(() -> top(activity) != page, 5000);
		// null shows that this tap started no sign-in.
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void notificationsOpenFilesOrTellTheError() {
		TestHost.login();
		// The open-download action lands on the main screen showing the title at index 2 of
		// MainFragment.titles.
		LaunchActivity activity = launch(DownloadTask.INTENT_DOWNLOAD_OPEN);
		TestHost.waitFor(() -> viewWithText(top(activity).getView(), MainFragment.titles.get(2)) != null, 5000);

		// The error and no-space actions each show an alert with their own message.
		launch(DownloadTask.INTENT_DOWNLOAD_ERROR);
		assertEquals("Не удалось загрузить песню. Попробуйте позже.", message());
		launch(DownloadTask.INTENT_DOWNLOAD_SPACE);
		assertEquals("Почистите память на телефоне", message());

		// After setLogin is reset this way, the same open action shows the login screen instead.
		VKApi.getInstance().setLogin("", 0, false);
		assertTrue(top(launch(DownloadTask.INTENT_DOWNLOAD_OPEN)) instanceof LoginFragment);
	}

	private static LaunchActivity launch(String action) {
		// The clear-task and new-task flags let each call start a fresh activity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class).setAction(action)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		// setup() runs the activity through create, start and resume; idling then lets posted work
		// finish before the checks.
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
		TestHost.idle();
		return activity;
	}

	private static String message() {
		// The message of the latest alert dialog shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static VKAudio audio() throws Exception {
		// The fixture audio, id 1 of owner 1000, whose item id the tests expect as 1000_1.
		return VKAudio.newInstance(new JSONObject("{\"id\":1,\"owner_id\":1000,\"artist\":\"Белые ночи\",\"title\":\"Город на Неве\"}"));
	}

	private static void menu(VKAudio audio, int item) {
		// Opens the audio dialog through an AppCenter event and clicks the view tagged with the
		// item index. findViewWithTag matches the boxed Integer by equals, and the dialog must
		// close on the click.
		AppCenter.getInstance().sendEvent(AppCenter.AUDIO_DIALOG, audio);
		TestHost.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.getWindow().getDecorView().findViewWithTag(item).performClick();
		assertFalse(dialog.isShowing());
		TestHost.idle();
	}

	private static GridView shareDialog() throws Exception {
		VKAudio audio = audio();
		// Opens the share dialog for the fixture audio and waits until its grid holds more than
		// four entries, beyond the fixed ones.
		AppCenter.getInstance().sendEvent(AppCenter.SHARE_ITEM, audio.getItemId(), audio, null);
		GridView grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class).get(0);
		TestHost.waitFor(() -> grid.getAdapter().getCount() > 4, 10000);
		return grid;
	}

	private static void click(GridView grid, int position) {
		// Clicks a position as the grid itself would, with the adapter's id for it and no view.
		grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
		TestHost.idle();
	}

	private static String fromDialog(int peer) {
		// Joins the audios the API's execute.getFromDialog returns for a peer as owner_id_id,
		// comma separated; one item gives "1000_1", and none gives an empty string.
		StringBuilder ids = new StringBuilder();
		org.json.JSONArray items = VKApi.getInstance().list(new VKApiParams("execute.getFromDialog").put("peer_id", peer));
		for (int i = 0; i < items.length(); i++) {
			JSONObject a = items.optJSONObject(i);
			ids.append(i > 0 ? "," : "").append(a.optInt("owner_id")).append('_').append(a.optInt("id"));
		}
		return ids.toString();
	}

	/** A finger's drag 250 px to the right, then after a pause a quick flick back px to the left, and its release. */
	private static void swipe(View view, int back) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		// Down near the left edge, at x = 2.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
		// Ten moves, 10 ms apart, reach x = 2 + 10 * 25 = 252 by 100 ms.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 2 + i * 25, y, 0));
		}
		// Only when back > 0: after a 200 ms pause, six moves run from 252 down to 252 - back;
		// back 200 gives 252, 212, 172, 132, 92 and 52.
		for (int i = 0; i <= 5 && back > 0; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 + i * 10, MotionEvent.ACTION_MOVE, 252 - i * back / 5, y, 0));
		}
		// Release at 110 ms for a plain drag, or 360 ms after a flick, at the last x.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + (back > 0 ? 360 : 110), MotionEvent.ACTION_UP, 252 - back, y, 0));
		// Twenty rounds of idling and computeScroll let the settle animation run as drawn frames
		// would.
		for (int i = 0; i < 20; i++) {
			TestHost.idle();
			view.computeScroll();
		}
	}

	private static void open(LaunchActivity activity, Fragment fragment) {
		// Opens a screen and waits until it is on top with its view created.
		FragmentBase.openFragment(fragment);
		TestHost.waitFor(() -> top(activity) == fragment && fragment.getView() != null, 5000);
	}
}
