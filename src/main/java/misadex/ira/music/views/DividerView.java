package misadex.ira.music.views;

import android.content.Context;
import android.view.View;

/**
 * A light gray strip separating blocks of a list.
 */
public class DividerView extends View {
    public DividerView(Context context) {
        super(context);
        // Fixed colour, not taken from the theme.
        setBackgroundColor(0xffedeef0);
    }
}
