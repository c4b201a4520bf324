package misadex.ira.music;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import misadex.ira.music.api.VKApi;
import misadex.ira.music.api.models.VKAlbum;
import misadex.ira.music.api.models.VKAudio;
import misadex.ira.music.api.models.VKComment;
import misadex.ira.music.api.models.VKOwner;
import misadex.ira.music.api.models.VKOwnerPage;
import misadex.ira.music.api.models.VKPost;
import misadex.ira.music.fragments.FragmentBase;
import misadex.ira.music.views.ActionBar;
import misadex.ira.music.views.SimpleTextView;
import vkstandin.VKStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a phone would do for the app under Robolectric: the VK stand-in on loopback with the app's
 * API and OAuth settings pointed at it, granted permissions, media info for the stand-in's audio,
 * and a main looper that runs while background work finishes.
 */
public class TestHost {
	public static VKStandIn server;
	public static ActivityController<LaunchActivity> controller;

	/**
	 * Starts a fresh stand-in, forgets the app's singletons of an earlier test (a phone starts a new
	 * process with fresh statics) and starts the application again on fresh ones, writes the settings.
	 */
	public static VKStandIn start() {
		// The earlier test's server is stopped before a new one starts.
		if (server != null) {
			server.stop();
		}
		server = VKStandIn.start(0);
		// Only static, non-final fields typed as their own class are cleared: the singleton
		// instances. getInstance then builds new ones on the new settings.
		for (Class<?> type : new Class<?>[]{AppCenter.class, AppSettings.class, LocaleController.class,
				DownloadTask.class, VKApi.class,
				misadex.ira.music.api.VKPlayer.class, misadex.ira.music.api.VKLists.class,
				misadex.ira.music.api.VKStorage.class}) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() == type && Modifier.isStatic(field.getModifiers())
						&& !Modifier.isFinal(field.getModifiers())) {
					try {
						field.setAccessible(true);
						field.set(null, null);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		// These statics are not of their own class's type, so the loop above misses them and they
		// are reset by name.
		ReflectionHelpers.setStaticField(SQLiteDatabaseFixed.class, "helper", null);
		ReflectionHelpers.setStaticField(SQLiteDatabaseFixed.class, "openCount", 0);
		ReflectionHelpers.setStaticField(UI.class, "handler", null);
		AppTheme.clear();
		// Written before onCreate so the application's start already talks to the new server.
		AppSettings.getInstance().setSetting("api_url", server.base());
		AppSettings.getInstance().setSetting("oauth_url", server.base());
		// the application's start read the settings and the files through the earlier test's singletons
		RuntimeEnvironment.getApplication().onCreate();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// Every data source lasts 200000 ms (200 s). PlayerTest's seek bar maximum of 200 rests on
		// this.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200000, 0));
		return server;
	}

	/** Stores the stand-in user's login, as the app does after a sign-in, and waits for the user. */
	public static void login() {
		start();
		VKApi.getInstance().setLogin(server.token(), server.userId(), false);
		// The sign-in counts as done only once the user has been loaded.
		waitFor(() -> !VKApi.getInstance().user.isEmpty(), 10000);
	}

	/** LaunchActivity created, started, resumed and visible, as the launcher opens it. */
	public static LaunchActivity activity() {
		controller = Robolectric.buildActivity(LaunchActivity.class).setup();
		idle();
		return controller.get();
	}

	/** Runs what is due on the main looper, advancing its clock by 50 ms. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Lets the main looper and background threads run until the condition holds; fails after ms. */
	public static void waitFor(Callable<Boolean> condition, long ms) {
		// The timeout is wall-clock time, while the looper's clock moves 50 ms per pass. An
		// exception in the condition counts as not yet true, for example a view that does not
		// exist yet. The 20 ms sleep lets background threads run.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
			} catch (Exception ignored) {
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting " + ms + " ms");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The screen on top of the host's stack, or null. */
	public static FragmentBase top(LaunchActivity activity) {
		// The last screen in the host's list is the one shown on top.
		return activity.fragments.isEmpty() ? null : activity.fragments.get(activity.fragments.size() - 1);
	}

	/** The views of a type in a view tree, the root first. */
	public static <T> List<T> find(View view, Class<T> type) {
		// Depth-first, each view before its children. The result is empty, never null, when
		// nothing matches.
		List<T> found = new ArrayList<>();
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}

	/** The rows of the first list under root, as its adapter holds them (empty before it has any). */
	@SuppressWarnings("unchecked")
	public static List<Object> items(View root) {
		try {
			// Reads the adapter's private items field. No list, adapter or field gives an empty
			// list, so a caller waiting for rows keeps waiting instead of failing.
			RecyclerView.Adapter<?> adapter = find(root, RecyclerView.class).get(0).getAdapter();
			Field field = adapter.getClass().getDeclaredField("items");
			field.setAccessible(true);
			return (List<Object>) field.get(adapter);
		} catch (Exception e) {
			return new ArrayList<>();
		}
	}

	/** A short name of each row: an audio's item id, "c", "p", "page", "o" or "a" and an id, or the marker. */
	public static List<String> tokens(List<?> rows) {
		List<String> tokens = new ArrayList<>();
		for (Object row : rows) {
			// Any other row, such as a marker row, shows as its String.valueOf, for example
			// "shuffle" or "space".
			tokens.add(row instanceof VKAudio ? ((VKAudio) row).getItemId()
					: row instanceof VKComment ? "c" + ((VKComment) row).id
					: row instanceof VKPost ? "p" + ((VKPost) row).ownerId + "_" + ((VKPost) row).id
					: row instanceof VKOwnerPage ? "page" + ((VKOwnerPage) row).owner.id
					: row instanceof VKOwner ? "o" + ((VKOwner) row).id
					: row instanceof VKAlbum ? "a" + ((VKAlbum) row).id : String.valueOf(row));
		}
		return tokens;
	}

	/** The shown view under root whose text (TextView or SimpleTextView) is text, or null. */
	public static View viewWithText(View root, String text) {
		for (View v : find(root, View.class)) {
			CharSequence t = v instanceof TextView ? ((TextView) v).getText()
					: v instanceof SimpleTextView ? ((SimpleTextView) v).getText() : null;
			// Hidden views are skipped, so text on a screen below the top one does not match.
			if (t != null && text.equals(t.toString()) && v.isShown()) return v;
		}
		return null;
	}

	/** The action bar's right icon under root. */
	public static ImageView rightIcon(View root) {
		ActionBar bar = find(root, ActionBar.class).get(0);
		for (ImageView icon : find(bar, ImageView.class)) {
			// Compared by identity with the bar's right drawable. Icons with no drawable never
			// match.
			if (icon.getDrawable() != null && icon.getDrawable() == bar.getRightDrawable()) return icon;
		}
		throw new AssertionError("no right icon");
	}

	/** A finger's tap in the middle of a list row (a disabled row takes none). */
	public static void tap(View row) {
		View list = (View) row.getParent();
		// getLeft and getTop are in the parent's coordinates, so the events go to the parent list.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 50 ms after the down at the same point, so it is a tap and not a long
		// press. idle() runs the click it posts.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}
}
