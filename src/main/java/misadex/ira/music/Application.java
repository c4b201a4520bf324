/*
 * Sets up the process-wide state when the process starts: the shared context, Fresco, the drawer
 * order and the list of downloaded audio from the database, plus a connectivity flag kept current
 * by broadcasts. The static files list and its allSize total are filled once by loadFiles. After
 * that, addFile changes them on the UI thread and sends UPDATE_OWNER through AppCenter so the
 * drawer header redraws. The cached profile bitmap backs the drawer header drawable, and
 * setCachedProfile triggers the same redraw event.
 */
package misadex.ira.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import misadex.ira.music.api.VKApi;
import misadex.ira.music.api.models.VKAudio;

public class Application extends android.app.Application {
    public static Context context;
    /** Drawer ids in display order (0 = the user's own page). */
    public static ArrayList<Integer> menu = new ArrayList<>();
    /** Total size of the downloaded files. */
    public static long allSize = 0;
    /** Downloaded audio, newest first. */
    public static ArrayList<VKAudio> files = new ArrayList<>();
    private static Bitmap cachedProfile;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set first, since AppSettings.getInstance, which loadMenu uses, builds itself
        // from this context.
        context = getApplicationContext();
        Fresco.initialize(this);
        cachedProfile = null;
        loadMenu();
        loadFiles();

        final ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the flag before the receiver is registered, so it is current from the start.
        updateInternet(manager);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateInternet(manager);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static void updateInternet(ConnectivityManager manager) {
        // A missing manager and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        VKApi.getInstance().isInternet = info != null && info.isConnected();
    }

    private static void loadMenu() {
        menu = new ArrayList<>();
        String saved = AppSettings.getInstance().getStringValue("menu", "");
        try {
            for (String id : saved.split(",")) {
                // Blank entries are skipped. A single entry that is not a number throws, and the
                // catch below drops the whole saved order.
                if (id.trim().length() != 0) menu.add(Integer.parseInt(id.trim()));
            }
        } catch (Throwable e) {
            menu.clear();
        }
        // An empty or unreadable saved order falls back to this default sequence.
        if (menu.isEmpty()) menu.addAll(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 9));
    }

    private static void loadFiles() {
        files = new ArrayList<>();
        allSize = 0;
        SQLiteDatabaseFixed db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabaseFixed.instance();
            // Newest rows come first, so files ends up newest first and the duplicate check below
            // keeps the first row seen for each item.
            cursor = db.query("SELECT json, file FROM files ORDER BY id DESC");
            while (cursor.moveToNext()) {
                try {
                    // A row that fails to parse is logged and skipped, and the remaining rows
                    // still load.
                    VKAudio audio = VKAudio.newInstance(new JSONObject(cursor.getString(0)));
                    audio.file = cursor.getString(1);
                    audio.isFile = true;
                    // the same audio downloaded again: only the newest copy counts
                    if (getFile(audio.getItemId()) == null) {
                        files.add(audio);
                        allSize += fileSize(audio);
                    }
                } catch (Throwable e) {
                    Log.e("Files", String.valueOf(e));
                }
            }
        } catch (Throwable e) {
            Log.e("Files", String.valueOf(e));
        }
        // Closed after the try, so they are closed after a failure too, as long as they were
        // opened.
        if (cursor != null) cursor.close();
        if (db != null) db.close();
    }

    /**
     * A stored size of zero or less is replaced by the file length for plain paths and cached in
     * audio.size. Content Uris keep their stored size. Example: size 0 and a 3 MB file give
     * 3145728.
     */
    private static long fileSize(VKAudio audio) {
        long size = audio.size;
        if (size <= 0 && audio.file != null && !audio.file.startsWith("content://")) {
            size = new File(audio.file).length();
            audio.size = size;
        }
        return size;
    }

    /**
     * The downloaded copy of an audio, or null.
     */
    public static VKAudio getFile(String itemId) {
        // Linear search by item id. After loadFiles and addFile there is at most one entry per id,
        // so the first match is the newest copy.
        for (VKAudio audio : files) {
            if (audio.getItemId().equals(itemId)) return audio;
        }
        return null;
    }

    /**
     * Registers a finished download; called from the download thread, the lists change on the UI
     * thread.
     */
    public static void addFile(final VKAudio audio) {
        Runnable add = new Runnable() {
            @Override
            public void run() {
                VKAudio old = getFile(audio.getItemId());
                if (old != null) {
                    files.remove(old);
                    // old.size equals what was added for it, because fileSize stored any length it
                    // read back into size.
                    allSize -= old.size;
                }
                // Inserted at the front to keep the newest-first order that loadFiles builds.
                files.add(0, audio);
                allSize += fileSize(audio);
                // the drawer header shows allSize
                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_OWNER);
            }
        };
        // On the main thread the change runs at once; otherwise it is posted, so addFile only
        // changes files and allSize on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) add.run();
        else UI.post(add);
    }

    /**
     * The drawer header background: the user's photo once loaded, else the primary colour.
     */
    public static Drawable getCachedProfile() {
        // Each call wraps the same bitmap in a new drawable, so every caller gets its own drawable
        // instance.
        if (cachedProfile != null) return new BitmapDrawable(context.getResources(), cachedProfile);
        return new ColorDrawable(AppTheme.colorPrimary());
    }

    /**
     * Called when the user's photo is loaded (from any thread); the drawer header redraws.
     */
    public static void setCachedProfile(Bitmap bitmap) {
        // The field is written on the calling thread and the event is posted, so UPDATE_OWNER
        // listeners run on the UI thread.
        cachedProfile = bitmap;
        UI.post(new Runnable() {
            @Override
            public void run() {
                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_OWNER);
            }
        });
    }

    /**
     * Analytics service stand-in: the screen views are only logged.
     */
    public static void sendAnalytics(String screen, String url) {
        Log.i("Analytics", screen + " " + url);
    }
}
