/*
 * Shows a full-width text row, UI.dp(50) high, with a fixed centred label in the theme's primary
 * color and the medium font.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import misadex.ira.music.AppTheme;
import misadex.ira.music.Helper;
import misadex.ira.music.UI;

public class MoreItemView extends TextView {

    public MoreItemView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTypeface(Helper.getTypeface("fonts/rmedium.ttf"));
        setTextColor(AppTheme.colorPrimary());
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        setText("ПОКАЗАТЬ БОЛЬШЕ");
    }

    /**
     * Returning false tells Android the view has no overlapping content, so it can skip an
     * offscreen layer when alpha is applied.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
