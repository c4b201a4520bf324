package misadex.ira.music.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import org.json.JSONArray;

import misadex.ira.music.SQLiteDatabaseFixed;

/**
 * Cache of API lists, kept as JSON in the app database (table "lists"), so a list shows at once
 * and without a connection.
 */
public class VKStorage {
	private static VKStorage instance;

	/**
	 * Created lazily under the class lock.
	 */
	public static synchronized VKStorage getInstance() {
		if (instance == null) instance = new VKStorage();
		return instance;
	}

	/**
	 * The cached list, or an empty one when nothing is stored under the key.
	 */
	public JSONArray getList(String key) {
		SQLiteDatabaseFixed db = null;
		Cursor cursor = null;
		try {
			// The database handle is closed again at the end of every call.
			db = SQLiteDatabaseFixed.instance();
			cursor = db.query("SELECT json FROM lists WHERE key = ?", key);
			// Only the first row is read. Stored text that is not a JSON array, like any other
			// failure, is logged and gives an empty list.
			if (cursor.moveToFirst()) return new JSONArray(cursor.getString(0));
		} catch (Throwable e) {
			Log.e("VKStorage", String.valueOf(e));
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return new JSONArray();
	}

	public void setList(String key, JSONArray list) {
		SQLiteDatabaseFixed db = null;
		try {
			db = SQLiteDatabaseFixed.instance();
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("json", list.toString());
			// Errors are logged and dropped, and the caller is not told.
			db.replace("lists", values);
		} catch (Throwable e) {
			Log.e("VKStorage", String.valueOf(e));
		} finally {
			if (db != null) db.close();
		}
	}
}
