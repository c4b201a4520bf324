/*
 * A 56dp selectable row for picking a track, with the title at top left, the artist at bottom
 * left, and a bare 24dp check view centered at the right that has no content of its own here.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import misadex.ira.music.AppTheme;
import misadex.ira.music.R;

import static misadex.ira.music.UI.dp;

public class AudioSelectView extends FrameLayout {

    public View check;
    public TextView artist;
    public TextView title;

    public AudioSelectView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.list_selector);
        setPadding(dp(12), dp(6), dp(12), dp(6));
        // The 6dp vertical padding leaves 44dp inside, which the top-anchored title and the
        // bottom-anchored artist share.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));

        title = new TextView(context);
        title.setTextColor(AppTheme.getTextColor());
        title.setSingleLine();
        title.setLines(1);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // Title and artist end before the check view, so long text does not run under it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        params.rightMargin = dp(32);
        addView(title, params);

        artist = new TextView(context);
        artist.setTextColor(AppTheme.getGrayColor());
        artist.setSingleLine();
        artist.setLines(1);
        artist.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);
        params.rightMargin = dp(32);
        addView(artist, params);

        check = new View(context);
        // The 24dp check fits inside the 32dp that the text lines reserve, leaving an 8dp gap
        // before it.
        addView(check, new LayoutParams(dp(24), dp(24), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    }
}
