/*
 * Builds a 46 dp header row holding one medium-font SimpleTextView in the theme primary color,
 * inset 12 dp from the left and 14 dp from the top; any failure during setup is swallowed, so text
 * can be null afterwards.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.widget.FrameLayout;

import misadex.ira.music.AppTheme;
import misadex.ira.music.Helper;
import misadex.ira.music.UI;

public class TitleView extends FrameLayout {

    public TitleView(Context context) {
        super(context);

        try {
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(46)));

            text = new SimpleTextView(context);
            text.setTextSize(16);
            text.setTypeface(Helper.getTypeface("fonts/rmedium.ttf"));
            text.setTextColor(AppTheme.colorPrimary());
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(UI.dp(12), UI.dp(14), 0, 0);
            addView(text, layoutParams);
        }catch (Throwable e) {}
    }

    public SimpleTextView text;

    /**
     * Declares that this view's drawing doesn't overlap, so alpha changes can skip an offscreen
     * layer.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

}
