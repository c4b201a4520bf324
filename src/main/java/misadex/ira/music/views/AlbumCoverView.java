/*
 * Builds a fixed 112 by 156dp tile: a 100dp square cover with a title and a track count beneath
 * it. setAlbum fills all three parts in one call.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import misadex.ira.music.AppTheme;
import misadex.ira.music.Helper;
import misadex.ira.music.UI;

public class AlbumCoverView extends LinearLayout {
    private SimpleDraweeView cover;
    private TextView title;
    private TextView total;

    public AlbumCoverView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setPadding(UI.dp(12), 0, 0, 0);
        // The 112dp width is the 100dp cover plus the 12dp left padding, which spaces neighbouring
        // tiles apart.
        setLayoutParams(new LayoutParams(UI.dp(112), UI.dp(156)));

        cover = new SimpleDraweeView(context);
        // The gray background shows until the image loader draws the cover.
        cover.setBackgroundColor(AppTheme.getGrayColor());

        addView(cover, new LayoutParams(UI.dp(100), UI.dp(100)));

        title = new TextView(context);
        title.setTextColor(AppTheme.getTextColor());
        title.setSingleLine();
        title.setLines(1);
        title.setPadding(0, UI.dp(4), 0, 0);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        total = new TextView(context);
        total.setTextColor(AppTheme.getGrayColor());
        total.setSingleLine();
        total.setLines(1);
        total.setPadding(0, UI.dp(2), 0, 0);
        total.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

        addView(total, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAlbum(String url, String titleText, int audios){
        cover.setImageURI(url);
        title.setText(titleText);
        // Passes the count to Helper.declOfNum together with three forms of the same noun, and the
        // result is shown as one gray line.
        total.setText(Helper.declOfNum(audios, new String[]{"аудиозапись", "аудиозаписи", "аудиозаписей"}));
    }
}
