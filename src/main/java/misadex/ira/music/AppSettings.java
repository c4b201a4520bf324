/*
 * Wraps the private "settings" SharedPreferences as a lazily built singleton on the application
 * context. Five boolean switches are read once at construction into public fields. The boolean
 * setSetting writes through to the preferences and then updates the matching field, so readers can
 * use the fields instead of the store. String values are read on demand. getFolder works out the
 * download target from the stored "folder" value, the storage permission and the public Music
 * directory.
 */
package misadex.ira.music;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;

/**
 * User settings, kept in the "settings" preferences. The boolean switches are mirrored in fields
 * that setSetting keeps current.
 */
public class AppSettings {
    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences preferences;
    public boolean swipeBack;
    public boolean notificationProgress;
    public boolean loadSize;
    public boolean autoDownload;
    public boolean shuffleButton;

    public static synchronized AppSettings getInstance() {
        // Application.context must already be set, so the first call has to come after
        // Application.onCreate assigns it.
        if (instance == null) instance = new AppSettings(Application.context);
        return instance;
    }

    private AppSettings(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        swipeBack = preferences.getBoolean("swipe_back", true);
        notificationProgress = preferences.getBoolean("notification_progress", true);
        loadSize = preferences.getBoolean("music_size", false);
        autoDownload = preferences.getBoolean("auto_download", false);
        shuffleButton = preferences.getBoolean("shuffle_button", true);
    }

    public String getStringValue(String key, String def) {
        return preferences.getString(key, def);
    }

    public boolean getBooleanValue(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public void setSetting(String key, String value) {
        // apply saves in the background, while reads through the same preferences see the new
        // value at once.
        preferences.edit().putString(key, value).apply();
    }

    public void setSetting(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
        // Other keys are only stored. Only these five keys update a field, so a new mirrored
        // switch needs both a field and a case here.
        switch (key) {
            case "music_size":
                loadSize = value;
                break;
            case "swipe_back":
                swipeBack = value;
                break;
            case "auto_download":
                autoDownload = value;
                break;
            case "shuffle_button":
                shuffleButton = value;
                break;
            case "notification_progress":
                notificationProgress = value;
                break;
        }
    }

    public void setAppBg(String path) {
        setSetting("bg_image", path);
    }

    /**
     * Saves the drawer order of Application.menu.
     */
    public void updateMenu() {
        setSetting("menu", TextUtils.join(",", Application.menu));
    }

    /**
     * The download folder: the chosen one (a document tree Uri or a path), by default the public
     * Music folder. Null when a folder path cannot be written for lack of the storage permission.
     */
    public String getFolder() {
        String folder = getStringValue("folder", "");
        // A content Uri is returned as it is, before and without the storage permission check
        // below.
        if (folder.startsWith("content://")) return folder;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return null;
        // An empty setting means the default folder. The path is returned whether or not mkdirs
        // succeeds.
        if (TextUtils.isEmpty(folder)) {
            File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            music.mkdirs();
            folder = music.getAbsolutePath();
        }
        return folder;
    }
}
