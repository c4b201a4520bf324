package misadex.ira.music;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Screen metrics, main-thread posting and keyboard helpers shared by the views.
 */
public class UI {
    /**
     * Height of the status bar the content is laid out under; 0 below API 21, where the window
     * does not draw behind it.
     */
    public static int statusBarHeight = getStatusBarHeight();

    private static Handler handler;

    private static Resources resources() {
        // Works in static initializers too: before the application context is set the system
        // metrics are used.
        return Application.context != null ? Application.context.getResources() : Resources.getSystem();
    }

    public static int dp(float value) {
        // Zero stays zero, and any other value is rounded up. For example, 0.5 dp at density 1.5
        // gives ceil(0.75) = 1 pixel.
        if (value == 0) return 0;
        return (int) Math.ceil(resources().getDisplayMetrics().density * value);
    }

    private static int getStatusBarHeight() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return 0;
        try {
            // System resources are used because this runs in a static initializer, possibly before
            // any context exists. A missing dimen gives 0.
            int id = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
            return id > 0 ? Resources.getSystem().getDimensionPixelSize(id) : 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    public static boolean isTablet() {
        // A smallest width of 600 dp or more counts as a tablet, and this does not change with
        // rotation.
        return resources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Synchronized so two threads posting for the first time cannot create two handlers.
     */
    private static synchronized Handler getHandler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    public static void post(Runnable runnable) {
        // Lets any thread run work on the main thread.
        getHandler().post(runnable);
    }

    public static void post(Runnable runnable, long delay) {
        getHandler().postDelayed(runnable, delay);
    }

    public static void hideKeyboard(View view) {
        if (view == null) return;
        try {
            InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Best effort only: any failure leaves the keyboard as it is.
            if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Throwable ignored) {
        }
    }

    public static void showKeyboard(View view) {
        if (view == null) return;
        try {
            InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Colours the text cursor. API 29+ takes a drawable directly; older versions only allow it
     * through the editor's private fields, so any failure there keeps the default cursor.
     */
    public static void setCursorDrawableColor(EditText editText, int color) {
        try {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(color);
            // The cursor is 2 dp wide and as tall as the text size in pixels.
            drawable.setSize(dp(2), (int) editText.getTextSize());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                editText.setTextCursorDrawable(drawable);
                // Returning here keeps the reflection below from ever running on API 29 and up.
                return;
            }
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(editText);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Field cursorField = editor.getClass().getDeclaredField("mDrawableForCursor");
                cursorField.setAccessible(true);
                cursorField.set(editor, drawable);
            } else {
                Field cursorField = editor.getClass().getDeclaredField("mCursorDrawable");
                cursorField.setAccessible(true);
                cursorField.set(editor, new android.graphics.drawable.Drawable[]{drawable, drawable});
            }
        } catch (Throwable e) {
            Log.w("UI", "cursor colour: " + e);
        }
    }

    /**
     * Ad service stand-in: the ad network is an outside service, so this only logs where an ad
     * would be shown.
     */
    public static void showAds() {
        Log.i("Ads", "showAds");
    }
}
