/*
 * Lays out a fixed-height owner header inside one FrameLayout. Title and info lines sit at the top
 * left and the avatar at the top right. Stacked up from the bottom are a divider strip, a counters
 * row and a full-width button. Every position comes from gravity plus margins rather than nested
 * layouts, so the bottom margins of the button, counters and divider must be changed together with
 * the header height. Text, button styling, counter children and listeners are all supplied by
 * callers through the public fields.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import misadex.ira.music.AppTheme;
import misadex.ira.music.Helper;
import misadex.ira.music.UI;

public class OwnerHeader extends FrameLayout {

    public TextView title;
    public TextView info;
    public TextView button;
    public AvatarView avatarView;
    public LinearLayout counters;

    public OwnerHeader(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(210)));

        title = new TextView(context);
        title.setTextColor(AppTheme.getTextColor());
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        title.setTypeface(Helper.getTypeface("fonts/rmedium.ttf"));
        // A MARQUEE ellipsize only scrolls while the TextView is selected; otherwise the fading
        // edge softens the cut-off end of a long title.
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.setHorizontalFadingEdgeEnabled(true);
        title.setFadingEdgeLength(UI.dp(10));
        title.setSingleLine();
        title.setLines(1);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setMargins(UI.dp(12), UI.dp(12), UI.dp(62), 0);
        addView(title, params);

        info = new TextView(context);
        info.setTextColor(AppTheme.getGrayColor());
        info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        info.setSingleLine();
        info.setLines(1);
        LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.TOP | Gravity.LEFT;
        // The UI.dp(40) top margin places info as a second line below the title, which starts at
        // UI.dp(12).
        params1.setMargins(UI.dp(12), UI.dp(40), UI.dp(62), 0);
        addView(info, params1);

        avatarView = new AvatarView(context);
        LayoutParams params2 = new LayoutParams(UI.dp(68), UI.dp(68));
        params2.gravity = Gravity.TOP | Gravity.RIGHT;
        params2.setMargins(0, UI.dp(12), UI.dp(12), 0);
        addView(avatarView, params2);

        DividerView dividerView = new DividerView(context);
        // The divider fills the bottom UI.dp(12) strip of the header.
        addView(dividerView, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(12), Gravity.BOTTOM));

        button = new TextView(context);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Helper.getTypeface("fonts/rmedium.ttf"));
        LayoutParams params3 = new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(36));
        params3.gravity = Gravity.BOTTOM;
        // The bottom margin of 84 equals the counters' bottom margin of 28, plus their height of
        // 40, plus a gap of 16, so the button sits just above the counters row.
        params3.setMargins(UI.dp(12), 0, UI.dp(12), UI.dp(84));
        addView(button, params3);

        counters = new LinearLayout(context);
        // Starts empty; callers add counter views side by side. Its bottom margin of 28 leaves a
        // 16 gap above the 12-high divider.
        counters.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams params4 = new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(40));
        params4.gravity = Gravity.BOTTOM;
        params4.setMargins(UI.dp(12), 0, UI.dp(12), UI.dp(28));
        addView(counters, params4);
    }
}
