/*
 * Drives the app under Robolectric through TestHost: each test logs in, acts on screen or calls
 * DownloadTask directly, then waits with TestHost.waitFor on notification texts, Application file
 * records, database rows or row icon states. notified() turns all posted notifications into
 * "title: text" lines, which the tests match by substring.
 */
package misadex.ira.music;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import misadex.ira.music.api.VKApi;
import misadex.ira.music.api.VKApiParams;
import misadex.ira.music.api.VKPlayer;
import misadex.ira.music.api.models.VKAudio;
import misadex.ira.music.fragments.MainFragment;

import static misadex.ira.music.PlayerTest.miniPlayer;
import static misadex.ira.music.PlayerTest.rows;
import static misadex.ira.music.TestHost.find;
import static misadex.ira.music.TestHost.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** Downloads (folder picker, row icon, "files" table, files section, notifications, auto download). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Lists only the notifications posted at the moment of the call, so a later absence check
	 * passes once a notification is removed.
	 */
	static String notified() {
		StringBuilder texts = new StringBuilder();
		NotificationManager manager = (NotificationManager) Application.context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications())
			texts.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
					.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		return texts.toString();
	}

	@Test
	public void downloadsIntoPickedFolderAndPlaysFileWithCover() throws Exception {
		TestHost.login();
		// The folder sits beside the default folder, so the picker must go up one level to reach
		// it.
		File picked = new File(new File(AppSettings.getInstance().getFolder()).getParentFile(), "Песни");
		assertTrue(picked.mkdirs());
		Activity picker = Robolectric.buildActivity(SelectFolderActivity.class).setup().get();
		ListView folders = find(picker.getWindow().getDecorView(), ListView.class).get(0);
		assertEquals("..", folders.getItemAtPosition(0));
		folders.performItemClick(null, 0, 0); // from the default Music folder one level up
		int index = -1;
		// index stays -1 if the folder is not listed, and the last match wins.
		for (int i = 0; i < folders.getCount(); i++) if ("Песни".equals(folders.getItemAtPosition(i))) index = i;
		folders.performItemClick(null, index, index);
		// The first Button confirms the chosen folder.
		find(picker.getWindow().getDecorView(), Button.class).get(0).performClick();
		assertEquals(picked.getAbsolutePath(), AppSettings.getInstance().getFolder());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());

		final LaunchActivity activity = TestHost.activity();
		TestHost.waitFor(() -> rows(activity).size() >= 3, 10000);
		// Before downloading, the more icon is hidden.
		assertEquals(View.GONE, rows(activity).get(0).moreIcon.getVisibility()); // the download icon holds the slot
		File file = new File(picked, "Белые ночи-Город на Неве.mp3");
		try (java.io.RandomAccessFile older = new java.io.RandomAccessFile(file, "rw")) {
			// A file of 8 << 20 bytes (8 MiB) with the target name; the length checks below pass
			// only if the download replaces it.
			older.setLength(8 << 20); // an older, longer file of the same name
		}
		rows(activity).get(0).downloadIcon.performClick();
		// The status leaves the default as soon as the row icon is clicked.
		assertNotEquals(DownloadTask.STATUS_DEFAULT, DownloadTask.getInstance().getStatus("1000_1"));
		TestHost.waitFor(() -> notified().contains("Белые ночи - Город на Неве: Начинаю загрузку"), 5000);
		TestHost.waitFor(() -> Application.getFile("1000_1") != null, 20000);

		assertEquals(file.getAbsolutePath(), Application.getFile("1000_1").file);
		try (java.io.InputStream mp3 = new java.net.URL(Application.getFile("1000_1").url).openStream()) {
			// The file must be exactly as long as the bytes served at the audio URL.
			assertEquals(mp3.readAllBytes().length, file.length());
		}
		// allSize counts only this one file.
		assertEquals(file.length(), Application.allSize);
		// the drawer header tells the new total at once
		String total = LocaleController.getInstance().getString("downloads", R.string.downloads) + " " + Helper.size(file.length());
		TestHost.waitFor(() -> TestHost.find(activity.getWindow().getDecorView(), android.widget.TextView.class).stream()
				.anyMatch(t -> total.contentEquals(t.getText())), 3000);
		assertTrue(file.length() > 184 * 16000);
		SQLiteDatabaseFixed db = SQLiteDatabaseFixed.instance();
		// The files table keeps the audio JSON and the file path per item id.
		Cursor cursor = db.query("SELECT json, file FROM files WHERE item_id = ?", "1000_1");
		assertTrue(cursor.moveToFirst());
		assertEquals("Город на Неве", new JSONObject(cursor.getString(0)).getString("title"));
		assertEquals(file.getAbsolutePath(), cursor.getString(1));
		cursor.close();
		db.close();
		// Once downloaded, the row swaps the download icon for the more icon.
		TestHost.waitFor(() -> rows(activity).get(0).downloadIcon.getVisibility() == View.GONE
				&& rows(activity).get(0).moreIcon.getVisibility() == View.VISIBLE, 3000);
		TestHost.waitFor(() -> !notified().contains("Начинаю загрузку"), 3000);

		((MainFragment) top(activity)).openSection(2);
		TestHost.waitFor(() -> rows(activity).size() == 1, 5000);
		rows(activity).get(0).performClick();
		TestHost.idle();
		assertEquals(file.getAbsolutePath(), VKPlayer.getInstance().getAudios().get(0).file);
		TestHost.waitFor(() -> VKPlayer.getInstance().audioInfo != null, 5000);
		assertEquals(2, VKPlayer.getInstance().status);
		Bitmap cover = VKPlayer.getInstance().audioInfo.getCover();
		assertEquals(120, cover.getWidth());

		miniPlayer(activity).performClick();
		TestHost.idle();
		// Reads the private viewPager field by reflection, so renaming that field breaks this
		// test.
		ViewPager pager = getField(top(activity), "viewPager");
		ImageView page = find(pager, ImageView.class).get(0);
		// The player page shows the same Bitmap instance as the cover read from the file.
		assertEquals(cover, ((BitmapDrawable) page.getDrawable()).getBitmap());
	}

	@Test
	public void unreachableAudioEndsInErrorNotification() throws Exception {
		TestHost.login();
		VKAudio audio = VKAudio.newInstance(new JSONObject()
				.put("id", 999).put("owner_id", 1000).put("artist", "Нет").put("title", "Такой")
				.put("duration", 60).put("url", "http://127.0.0.1:1/audio/1000_999.mp3"));
		DownloadTask.getInstance().addAudio(audio, false);
		TestHost.waitFor(() -> notified().contains("Нет - Такой: Не удалось загрузить песню. Попробуйте позже."), 90000);
		assertNull(Application.getFile(audio.getItemId()));
		// A failed download leaves no file record at all.
		assertTrue(Application.files.isEmpty());
	}

	@Test
	public void fullDiskEndsInSpaceNoticeAndStoresNothing() throws Exception {
		TestHost.login();
		// the host's part: a picked document folder whose writes fail, the disk being full
		Uri document = Uri.parse("content://full.disk/document/1");
		// Registers the provider so the picked tree resolves, and every write to the document
		// throws an out-of-space IOException that must end in the space notice.
		Robolectric.setupContentProvider(FullDisk.class, "full.disk");
		shadowOf(Application.context.getContentResolver()).registerOutputStream(document, new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("write failed: ENOSPC (No space left on device)");
			}
		});
		AppSettings.getInstance().setSetting("folder", "content://full.disk/tree/music");
		// Takes the first item of audio.get for owner 1000 from the API.
		VKAudio audio = VKAudio.newInstance(VKApi.getInstance().list(new VKApiParams("audio.get").put("owner_id", 1000)).getJSONObject(0));
		DownloadTask.getInstance().addAudio(audio, false);
		TestHost.waitFor(() -> notified().contains("У вас недостаточно памяти: Почистите память на телефоне"), 20000);
		assertNull(Application.getFile(audio.getItemId()));
	}

	/** A documents provider that creates every file as content://full.disk/document/1. */
	public static class FullDisk extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(DocumentsContract.EXTRA_URI, Uri.parse("content://full.disk/document/1"));
			return out;
		}

		/**
		 * The other provider methods return true, null or 0 and do nothing else.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void autoDownloadQueuesPlayedTrack() {
		TestHost.login();
		// With auto download on, playing row 2 must queue item 1000_3.
		AppSettings.getInstance().setSetting("auto_download", true);
		final LaunchActivity activity = TestHost.activity();
		TestHost.waitFor(() -> rows(activity).size() >= 3, 10000);
		rows(activity).get(2).performClick();
		// Right after the click the status is still the default; the item is queued only after the
		// main looper runs.
		assertEquals(DownloadTask.STATUS_DEFAULT, DownloadTask.getInstance().getStatus("1000_3"));
		TestHost.idle();
		assertNotEquals(DownloadTask.STATUS_DEFAULT, DownloadTask.getInstance().getStatus("1000_3"));
		TestHost.waitFor(() -> Application.getFile("1000_3") != null, 20000);
		assertTrue(new File(Application.getFile("1000_3").file).length() > 0);
	}
}
