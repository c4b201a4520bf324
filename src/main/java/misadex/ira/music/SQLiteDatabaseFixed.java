package misadex.ira.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app database ("music.db"): downloaded files and cached lists. Each instance() is a handle
 * on one shared connection, which is closed when the last open handle is closed, so a close on
 * one thread does not break another thread's work.
 */
public class SQLiteDatabaseFixed {
    private static OpenHelper helper;
    private static int openCount = 0;

    private boolean closed = false;

    public static SQLiteDatabaseFixed instance() {
        synchronized (SQLiteDatabaseFixed.class) {
            // The helper is created once and kept. Closing it only closes its connection.
            if (helper == null) helper = new OpenHelper(Application.context);
            openCount++;
        }
        return new SQLiteDatabaseFixed();
    }

    private static SQLiteDatabase db() {
        synchronized (SQLiteDatabaseFixed.class) {
            // After the last handle has closed the helper, this opens the connection again for the
            // next user.
            return helper.getWritableDatabase();
        }
    }

    public long insert(String table, ContentValues values) {
        return db().insert(table, null, values);
    }

    public long replace(String table, ContentValues values) {
        return db().replace(table, null, values);
    }

    public Cursor query(String sql, String... args) {
        return db().rawQuery(sql, args);
    }

    public void close() {
        synchronized (SQLiteDatabaseFixed.class) {
            // A second close of the same handle must not lower the count again, or another
            // thread's open handle would lose its connection.
            if (closed) return;
            closed = true;
            if (--openCount <= 0) {
                // Held at zero so the count never goes negative.
                openCount = 0;
                helper.close();
            }
        }
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, "music.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE files (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT, item_id TEXT, file TEXT)");
            db.execSQL("CREATE TABLE lists (key TEXT PRIMARY KEY, json TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
