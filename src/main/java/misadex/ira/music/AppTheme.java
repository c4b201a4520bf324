package misadex.ira.music;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * App colours and drawables. The primary colour is chosen by the user and stored in the "color"
 * setting.
 */
public class AppTheme {
    private static final int DEFAULT_PRIMARY = 0xff5181b8;
    private static Integer colorPrimary = null;
    private static String bgKey = null;
    private static Bitmap bgBitmap = null;

    public static int colorPrimary() {
        if (colorPrimary == null) {
            try {
                colorPrimary = Integer.parseInt(AppSettings.getInstance().getStringValue("color", String.valueOf(DEFAULT_PRIMARY)));
            } catch (Throwable e) {
                colorPrimary = DEFAULT_PRIMARY;
            }
        }
        return colorPrimary;
    }

    public static void setColorPrimary(int color) {
        colorPrimary = color;
        AppSettings.getInstance().setSetting("color", String.valueOf(color));
    }

    public static int getTextColor() {
        return 0xff222222;
    }

    public static int getGrayColor() {
        return 0xff828282;
    }

    public static int getLineColor() {
        return 0xffe7e8ec;
    }

    /**
     * A mutable instance of the drawable itself (not a wrapper), so callers may tint it or cast it
     * to its inflated type without changing other users of the resource.
     */
    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(Application.context, resId).mutate();
    }

    /**
     * The screen background: white, or the image chosen in the settings ("bg_image").
     */
    public static Drawable getBg() {
        String path = AppSettings.getInstance().getStringValue("bg_image", "");
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            String key = path + ":" + file.lastModified() + ":" + file.length();
            if (!key.equals(bgKey)) {
                bgBitmap = decode(path);
                bgKey = key;
            }
            if (bgBitmap != null) return new BitmapDrawable(Application.context.getResources(), bgBitmap);
        }
        return new ColorDrawable(Color.WHITE);
    }

    private static Bitmap decode(String path) {
        try {
            // Decoded at about screen size: the image only ever covers one screen.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            DisplayMetrics metrics = Application.context.getResources().getDisplayMetrics();
            int max = Math.max(metrics.widthPixels, metrics.heightPixels);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= max || options.outHeight / (sample * 2) >= max) sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Drops the cached colour and background so they are read again after a change.
     */
    public static void clear() {
        colorPrimary = null;
        bgKey = null;
        bgBitmap = null;
    }
}
