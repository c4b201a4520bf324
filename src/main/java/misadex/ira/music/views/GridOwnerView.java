/*
 * Builds a fixed-size grid cell for one owner: an avatar centred at the top, a single-line gray
 * name under it, and a small square checkBox view at the top right. The cell sets no text, image
 * or listeners itself, so callers fill the public fields after construction.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import misadex.ira.music.AppTheme;
import misadex.ira.music.UI;

public class GridOwnerView extends FrameLayout {

    public TextView name;
    public AvatarView avatarView;
    public View checkBox;

    public GridOwnerView(Context context) {
        super(context);
        // AbsListView.LayoutParams let the cell be returned directly as an item view of a list or
        // grid adapter.
        setLayoutParams(new AbsListView.LayoutParams(UI.dp(80), UI.dp(94)));
        setPadding(UI.dp(10), UI.dp(10), UI.dp(10), 0);

        avatarView = new AvatarView(context);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(avatarView, new LayoutParams(UI.dp(58), UI.dp(58), Gravity.CENTER_HORIZONTAL | Gravity.TOP));

        name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        name.setGravity(Gravity.CENTER);
        name.setTextColor(AppTheme.getGrayColor());
        name.setSingleLine(true);
        name.setLines(1);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        // The UI.dp(62) top margin is larger than the UI.dp(58) avatar height, so the name starts
        // below the avatar instead of over it.
        params.setMargins(0, UI.dp(62), 0, 0);
        addView(name, params);

        checkBox = new View(context);
        LayoutParams params1 = new LayoutParams(UI.dp(20), UI.dp(20));
        params1.gravity = Gravity.TOP | Gravity.RIGHT;
        // With a UI.dp(44) top margin and UI.dp(20) height, the checkBox spans 44 to 64 and
        // overlaps the avatar's lower band, which ends at 58.
        params1.setMargins(0, UI.dp(44), 0, 0);
        addView(checkBox, params1);
    }
}
