/*
 * Selectable block showing a centered number above a centered gray label, each kept to one line.
 * It sets no height of its own, so the parent's layout params decide it.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import misadex.ira.music.AppTheme;
import misadex.ira.music.R;

public class CounterBlockView extends FrameLayout {

    public TextView count;
    public TextView title;

    public CounterBlockView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.list_selector);

        count = new TextView(context);
        count.setTextColor(AppTheme.getTextColor());
        count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        count.setGravity(Gravity.CENTER);
        count.setSingleLine(true);
        count.setLines(1);
        // The count is pinned to the top and the title to the bottom, so the gap between them
        // grows with whatever height the block is given.
        addView(count, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        title = new TextView(context);
        title.setTextColor(AppTheme.getGrayColor());
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setLines(1);
        addView(title, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
