package misadex.ira.music;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

/**
 * App colours and drawables. The primary colour is chosen by the user and stored in the "color"
 * setting.
 */
public class AppTheme {
    private static final int DEFAULT_PRIMARY = 0xff5181b8;
    /**
     * Null means the setting has not been read yet.
     */
    private static Integer colorPrimary = null;

    public static int colorPrimary() {
        if (colorPrimary == null) {
            try {
                // Stored as the decimal of the signed int, so the default 0xff5181b8 is stored as
                // "-11435592", which parseInt reads back.
                colorPrimary = Integer.parseInt(AppSettings.getInstance().getStringValue("color", String.valueOf(DEFAULT_PRIMARY)));
            } catch (Throwable e) {
                // An unreadable value falls back to the default for this run; the setting is left
                // as it is.
                colorPrimary = DEFAULT_PRIMARY;
            }
        }
        return colorPrimary;
    }

    public static void setColorPrimary(int color) {
        // The cache is set before the write, so colorPrimary() returns the new colour at once.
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
     * The screen background: the image chosen in the settings ("bg_image"), or white when there is
     * none or it can't be read.
     */
    public static Drawable getBg() {
        String path = AppSettings.getInstance().getStringValue("bg_image", "");
        // The file is decoded again on each call. A missing or undecodable file gives null, and
        // white is shown.
        Bitmap bitmap = TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
        if (bitmap != null) return new BitmapDrawable(Application.context.getResources(), bitmap);
        return new ColorDrawable(Color.WHITE);
    }

    /**
     * Drops the cached colour so it is read again after a change.
     */
    public static void clear() {
        colorPrimary = null;
    }
}
