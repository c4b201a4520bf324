/*
 * Builds a 50dp list row that shows an album name on the left and a fixed album icon on the right,
 * over the list selector background.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import misadex.ira.music.AppTheme;
import misadex.ira.music.R;
import misadex.ira.music.UI;

public class AlbumItemView extends FrameLayout {
    /**
     * Public so that callers set the album name directly, since this class has no setter.
     */
    public TextView title;

    public AlbumItemView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.list_selector);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50)));
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        title.setTextColor(AppTheme.getTextColor());
        // The 14dp top padding places the 15sp text vertically within the 50dp row.
        title.setPadding(UI.dp(12), UI.dp(14), 0, 0);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(50), Gravity.LEFT));
        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_album));
        // The icon is a 50dp square pinned to the right edge.
        addView(icon, new LayoutParams(UI.dp(50), UI.dp(50), Gravity.RIGHT));
    }
}
