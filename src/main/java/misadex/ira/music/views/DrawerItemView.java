/*
 * One drawer menu row: a single-line label in the medium font with an optional left icon, always
 * 48dp tall. setTextAndIcon fills it, and setItemStatus switches the text color, background and
 * icon tint between the selected and normal looks.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import misadex.ira.music.AppTheme;
import misadex.ira.music.Helper;
import misadex.ira.music.R;

import static misadex.ira.music.UI.dp;

public class DrawerItemView extends FrameLayout {

    private TextView textView;

    public DrawerItemView(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextColor(0xff444444);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTypeface(Helper.getTypeface("fonts/rmedium.ttf"));
        textView.setLines(1);
        textView.setMaxLines(1);
        textView.setSingleLine(true);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setCompoundDrawablePadding(dp(34));
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.setMargins(dp(14), 0, dp(16), 0);
        addView(textView, layoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is replaced by an exact 48dp, so the parent's sizing never changes the
        // row height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY));
    }

    public void setTextAndIcon(String text, int iconResId) {
        // The text is set before the icon lookup, so if fetching or attaching the drawable throws,
        // the new text stays and the error is dropped.
        try {
            textView.setText(text);
            textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), iconResId), null, null, null);
        } catch (Throwable ignored) {}
    }

    public void setTextAndIcon(String text, Drawable drawable) {
        try {
            textView.setText(text);
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } catch (Throwable ignored) {}
    }

    /**
     * Replaces only the text with the parsed HTML; any left icon stays as it was.
     */
    public void setHtml(String html) {
        textView.setText(Html.fromHtml(html));
    }

    public void setItemStatus(boolean selected) {
        if (selected) {
            textView.setTextColor(AppTheme.colorPrimary());
            setBackgroundColor(Color.parseColor("#EFF1F0"));
        } else {
            textView.setTextColor(0xff444444);
            setBackgroundResource(R.drawable.list_selector);
        }
        // Only the left compound drawable present now is tinted. A drawable set later by
        // setTextAndIcon stays untinted until this method runs again.
        Drawable leftDrawable = textView.getCompoundDrawables()[0];
        if (leftDrawable != null) {
            if (selected) {
                leftDrawable.setColorFilter(AppTheme.colorPrimary(), PorterDuff.Mode.MULTIPLY);
            } else {
                leftDrawable.setColorFilter(Color.parseColor("#A5ACB2"), PorterDuff.Mode.MULTIPLY);
            }
        }
    }
}
