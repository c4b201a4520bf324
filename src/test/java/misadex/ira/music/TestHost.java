package misadex.ira.music;

import android.Manifest;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;

import misadex.ira.music.api.VKApi;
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

	/** Starts a fresh stand-in, forgets the app's singletons of an earlier test, writes the settings. */
	public static VKStandIn start() {
		if (server != null) {
			server.stop();
		}
		server = VKStandIn.start(0);
		for (Class<?> type : new Class<?>[]{AppCenter.class, AppSettings.class, LocaleController.class,
				SQLiteDatabaseFixed.class, DownloadTask.class, VKApi.class,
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
		AppTheme.clear();
		AppSettings.getInstance().setSetting("api_url", server.base());
		AppSettings.getInstance().setSetting("oauth_url", server.base());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200000, 0));
		return server;
	}

	/** Stores the stand-in user's login, as the app does after a sign-in, and waits for the user. */
	public static void login() {
		start();
		VKApi.getInstance().setLogin(server.token(), server.userId(), false);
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
}
