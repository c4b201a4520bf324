/*
 * Opens SettingsFragment after a login and taps its rows with real touch events through
 * TestHost.tap, by adapter position. It then checks what changed: the AppSettings fields and
 * stored values, the theme colour after AppTheme forgets its cache, and a picked image written to
 * a file and drawn behind a newly opened screen. The ROW_ constants must follow the adapter's
 * order, or the taps land on other rows.
 */
package misadex.ira.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import misadex.ira.music.fragments.FragmentBase;
import misadex.ira.music.fragments.SettingsFragment;
import misadex.ira.music.views.RecyclerListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen's rows, tapped as a user does: switches, colour and background image. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	// rows of SettingsFragment's adapter, in its order
	private static final int ROW_COLOR = 1, ROW_BG = 2, ROW_SWIPE = 4;

	/**
	 * Set by openSettings and read by later waits and the activity-result calls.
	 */
	private LaunchActivity activity;

	/**
	 * Waits until the list has more than ROW_SWIPE children, so every row the tests tap is bound.
	 * It returns the last list in the tree, which belongs to the screen on top.
	 */
	private RecyclerListView openSettings() {
		TestHost.login();
		activity = TestHost.activity();
		FragmentBase.openFragment(SettingsFragment.newInstance());
		TestHost.waitFor(() -> {
			RecyclerListView list = find(activity.getWindow().getDecorView(), RecyclerListView.class);
			return list != null && list.getChildCount() > ROW_SWIPE;
		}, 5000);
		return find(activity.getWindow().getDecorView(), RecyclerListView.class);
	}

	/**
	 * The holder at the position must already be laid out; otherwise the call fails with a
	 * NullPointerException.
	 */
	private static void tap(RecyclerView list, int position) {
		TestHost.tap(list.findViewHolderForAdapterPosition(position).itemView);
	}

	@Test
	public void swipeRowTurnsSwipeBackOffAndStoresIt() {
		RecyclerListView list = openSettings();
		// Swiping back is on before the tap.
		assertTrue(AppSettings.getInstance().swipeBack);
		tap(list, ROW_SWIPE);
		// SwipeBackView reads the field on every drag; the stored value survives a restart
		assertFalse(AppSettings.getInstance().swipeBack);
		assertFalse(AppSettings.getInstance().getBooleanValue("swipe_back", true));
	}

	@Test
	public void colourSwatchRecoloursRebuiltScreens() {
		RecyclerListView list = openSettings();
		// The swatch is found by its ColorDrawable background of exactly 0xff009688. The wait ends
		// once some ViewGroup of the rebuilt screens has that background, and AppTheme.clear makes
		// colorPrimary read the stored value again.
		tap(list, ROW_COLOR);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View swatch = withColour(dialog.getWindow().getDecorView(), 0xff009688, View.class);
		assertNotNull(swatch);
		swatch.performClick();
		TestHost.waitFor(() -> withColour(activity.getWindow().getDecorView(), 0xff009688, ViewGroup.class) != null, 5000);
		assertFalse(dialog.isShowing());
		AppTheme.clear();
		assertEquals(0xff009688, AppTheme.colorPrimary());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the graphics that draw the app's screens (README's start)
	public void pickedImageBecomesScreenBackground() throws Exception {
		RecyclerListView list = openSettings();
		// The content resolver gives this uri the bytes of a 40 by 20 PNG, so the picker's result
		// can be read like a real image.
		Uri uri = Uri.parse("content://picker.test/image/1");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

		tap(list, ROW_BG);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(1); // "Картинка"
		TestHost.idle();
		// The app asks for the image through a chooser, and the result hands back the registered
		// uri as data.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
		TestHost.idle();

		// The stored path must point to a file exactly as long as the PNG.
		String path = AppSettings.getInstance().getStringValue("bg_image", "");
		assertTrue(path, new java.io.File(path).length() == png.size());
		// a screen opened now draws the picture behind its content
		FragmentBase.openFragment(SettingsFragment.newInstance());
		// Only width and height identify the picture, here 40 and 20.
		TestHost.waitFor(() -> withImage(activity.getWindow().getDecorView(), 40, 20) != null, 5000);
	}

	/** The last view of a type in the tree: the list of the screen on top. */
	private static <T extends View> T find(View view, Class<T> type) {
		// Returns null on an empty tree match.
		List<T> all = TestHost.find(view, type);
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	/**
	 * Returns the first view of the type in tree order whose background colour is exactly the
	 * given ARGB value.
	 */
	private static <T extends View> T withColour(View root, int colour, Class<T> type) {
		for (T v : TestHost.find(root, type)) {
			if (v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == colour) return v;
		}
		return null;
	}

	/**
	 * Matches the bitmap background by its size only, not by its pixels.
	 */
	private static View withImage(View root, int width, int height) {
		for (View v : TestHost.find(root, View.class)) {
			if (v.getBackground() instanceof BitmapDrawable && ((BitmapDrawable) v.getBackground()).getBitmap().getWidth() == width
					&& ((BitmapDrawable) v.getBackground()).getBitmap().getHeight() == height) return v;
		}
		return null;
	}
}
