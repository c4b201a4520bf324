package misadex.ira.music;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import misadex.ira.music.api.models.VKAudio;
import misadex.ira.music.api.models.VKComment;
import misadex.ira.music.api.models.VKPost;

public class Helper {
    /**
     * The activity now shown; the host sets it and forwards its permission answers and activity
     * results to onRequestPermissionsResult / onActivityResult below.
     */
    private static Activity activity;

    /**
     * Results are cached per asset path, fallbacks included, so a font that failed to load is not
     * tried again.
     */
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();
    private static final SparseArray<PermissionListener> permissionListeners = new SparseArray<>();
    private static final SparseArray<OnResultActivity> resultListeners = new SparseArray<>();
    private static int requestCode = 100;
    private static final Random random = new Random();

    public interface PermissionListener {
        void onPermissionResult(boolean granted);
    }

    public interface OnResultActivity {
        /**
         * @param failed true when the activity ended without RESULT_OK and without an answer Intent
         */
        void onActivityResult(Intent data, boolean failed);
    }

    public static void setActivity(Activity current) {
        activity = current;
    }

    public static Typeface getTypeface(String assetPath) {
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(Application.context.getAssets(), assetPath);
                } catch (Throwable e) {
                    Log.e("Typeface", assetPath + ": " + e);
                    typeface = Typeface.DEFAULT_BOLD;
                }
                typefaces.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    /**
     * Index of the Russian plural form for n: 0 for 1, 21, 31…; 1 for 2-4, 22-24…; 2 for the rest
     * (0, 5-20, 25-30…).
     */
    private static int pluralForm(int n) {
        n = Math.abs(n);
        // This check must precede the last-digit tests: 11 ends in 1 but takes the form of 5. E.g.
        // 21 gives 0, 111 gives 2, 22 gives 1, 112 gives 2.
        if (n % 100 >= 11 && n % 100 <= 14) return 2;
        if (n % 10 == 1) return 0;
        if (n % 10 >= 2 && n % 10 <= 4) return 1;
        return 2;
    }

    /**
     * E.g. 5 and {"аудиозапись","аудиозаписи","аудиозаписей"} give "5 аудиозаписей".
     */
    public static String declOfNum(int n, String[] forms) {
        // forms must hold exactly the three forms, in the order of pluralForm.
        return n + " " + forms[pluralForm(n)];
    }

    /**
     * The prefix agrees with the form too: "Осталась 1 минута", "Осталось 5 минут".
     */
    public static String declOfNum(int n, String[] prefixes, String[] forms) {
        int form = pluralForm(n);
        // prefixes must hold three entries in the same order as forms.
        return prefixes[form] + " " + n + " " + forms[form];
    }

    /**
     * Height of a width x height image scaled to newWidth.
     */
    public static int resize(int width, int height, int newWidth) {
        // A width of 0 or less would divide by zero, so the height is returned unscaled.
        if (width <= 0) return height;
        // Computed in float, so large sizes do not overflow an int. E.g. 1280 x 720 scaled to 640
        // gives 360.
        return Math.round((float) height * newWidth / width);
    }

    public static String size(long bytes) {
        if (bytes < 1024) return bytes + " Б";
        // Locale.US keeps "." as the decimal mark on any device locale. E.g. 1536 bytes gives "1.5
        // КБ".
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f КБ", bytes / 1024f);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f МБ", bytes / (1024f * 1024));
        return String.format(Locale.US, "%.2f ГБ", bytes / (1024f * 1024 * 1024));
    }

    /**
     * "mm:ss", e.g. 125 gives "02:05".
     */
    public static String duration(int seconds) {
        // Minutes are not wrapped into hours: 3725 gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static File getFilesDirFixed() {
        File dir = null;
        try {
            dir = Application.context.getFilesDir();
        } catch (Throwable ignored) {
        }
        // Used when getFilesDir throws or returns null.
        if (dir == null) dir = new File("/data/data/" + Application.context.getPackageName() + "/files");
        dir.mkdirs();
        return dir;
    }

    /**
     * A readable file path for a picked image: the path of a file Uri, the media store's path of a
     * content Uri, or else a copy of the content in the app's files.
     */
    public static String getRealImage(Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = Application.context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                // A media store path that can't be read falls through to copying the content.
                if (!TextUtils.isEmpty(path) && new File(path).canRead()) return path;
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        // The copy always has the same name, so a new pick overwrites the last one. If the copy
        // fails, this path is still returned; AppTheme.getBg shows white when it can't decode the
        // file.
        File file = new File(getFilesDirFixed(), "bg_image");
        InputStream input = null;
        OutputStream output = null;
        try {
            input = Application.context.getContentResolver().openInputStream(uri);
            output = new FileOutputStream(file);
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
        } catch (Throwable e) {
            Log.e("RealImage", String.valueOf(e));
        } finally {
            try { if (input != null) input.close(); } catch (Throwable ignored) {}
            try { if (output != null) output.close(); } catch (Throwable ignored) {}
        }
        return file.getAbsolutePath();
    }

    /**
     * A random number from min to max, both included.
     */
    public static int rand(int min, int max) {
        // E.g. rand(1, 3) gives 1, 2 or 3. max below min throws, since nextInt needs a positive
        // bound.
        return min + random.nextInt(max - min + 1);
    }

    public static void requestPermission(String permission, PermissionListener listener) {
        // Already granted: the listener is called at once on the caller's thread, and no dialog is
        // shown.
        if (ContextCompat.checkSelfPermission(Application.context, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionResult(true);
            return;
        }
        if (activity == null) {
            // With no activity to ask from, the request counts as refused.
            listener.onPermissionResult(false);
            return;
        }
        int code;
        // The class lock guards requestCode and both listener maps.
        synchronized (Helper.class) {
            code = nextRequestCode();
            permissionListeners.put(code, listener);
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
    }

    /**
     * Entry point for the host's onRequestPermissionsResult; answers to other requests are ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionListener listener;
        synchronized (Helper.class) {
            listener = permissionListeners.get(requestCode);
            // Removed on the first answer, so a repeated answer reaches no listener.
            permissionListeners.remove(requestCode);
        }
        if (listener == null) return;
        // An empty result, as when the request is interrupted, counts as refused. Every permission
        // asked must be granted.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        listener.onPermissionResult(granted);
    }

    /**
     * Sleeps without throwing; an interrupt is kept on the thread for its next blocking call.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void startActivityForResult(Intent intent, OnResultActivity listener) {
        // The listener is never called in this case.
        if (activity == null) {
            Log.e("ActivityResult", "no activity for " + intent);
            return;
        }
        int code;
        synchronized (Helper.class) {
            code = nextRequestCode();
            resultListeners.put(code, listener);
        }
        try {
            activity.startActivityForResult(intent, code);
        } catch (Throwable e) {
            synchronized (Helper.class) {
                // A failed start would never get an answer, so its listener is dropped and not
                // called.
                resultListeners.remove(code);
            }
            Log.e("ActivityResult", String.valueOf(e));
        }
    }

    /**
     * Entry point for the host's onActivityResult; results of other requests are ignored.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        OnResultActivity listener;
        synchronized (Helper.class) {
            listener = resultListeners.get(requestCode);
            resultListeners.remove(requestCode);
        }
        if (listener != null) listener.onActivityResult(data, failed(resultCode, data));
    }

    /**
     * True for a start that came to nothing (no RESULT_OK, no answer Intent). An activity's own
     * refusal, RESULT_CANCELED with an Intent as the web login answers, is no failure, so
     * LoginFragment's fallback to the web login does not start it again.
     */
    public static boolean failed(int resultCode, Intent data) {
        // E.g. RESULT_CANCELED with no Intent gives true; RESULT_CANCELED with an Intent gives
        // false.
        return resultCode != Activity.RESULT_OK && data == null;
    }

    private static int nextRequestCode() {
        // Codes stay above the host's own request code (10) and within 16 bits.
        if (++requestCode > 0xffff) requestCode = 100;
        return requestCode;
    }

    /**
     * Cuts text longer than maxLen to maxLen characters followed by "...".
     */
    public static String truncate(String text, int maxLen) {
        if (text == null) return "";
        // The result can be up to maxLen + 3 characters long: truncate("abcdef", 3) gives
        // "abc...". Null gives "".
        return text.length() > maxLen ? text.substring(0, maxLen) + "..." : text;
    }

    /**
     * List rows for posts: each post, then its audio (all of it for a single post, else the first
     * 3), then the post's id when it has more audio than shown, for the "more" row.
     */
    public static Collection<?> audiosPosts(ArrayList<VKPost> posts) {
        ArrayList<Object> items = new ArrayList<>();
        for (VKPost post : posts) {
            if (post == null) continue;
            items.add(post);
            ArrayList<VKAudio> music = post.isMusic() ? new ArrayList<>(post.attachments.music) : new ArrayList<VKAudio>();
            // E.g. of two posts, one with 5 audio gives the rows post, 3 audio, id. audioSize can
            // exceed the attached count, so the "more" row can appear even when every attached
            // audio is shown.
            int shown = posts.size() == 1 ? music.size() : Math.min(3, music.size());
            items.addAll(music.subList(0, shown));
            if (Math.max(post.audioSize, music.size()) > shown) items.add(post.getId());
        }
        return items;
    }

    /**
     * List rows for comments: each comment, then all its audio.
     */
    public static Collection<?> audiosComments(ArrayList<VKComment> comments) {
        ArrayList<Object> items = new ArrayList<>();
        for (VKComment comment : comments) {
            if (comment == null) continue;
            items.add(comment);
            if (comment.isMusic()) items.addAll(comment.attachments.music);
        }
        return items;
    }
}
