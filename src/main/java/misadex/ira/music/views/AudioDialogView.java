/*
 * Builds a white menu for one track: a 60dp header with title, artist and an option button,
 * followed by four tappable items. Each item carries its index as a tag, and one shared click
 * handler forwards that index to OnMenuClickListener. The second item starts without text and gets
 * its label only when setArtist is called.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import misadex.ira.music.AppTheme;
import misadex.ira.music.LocaleController;
import misadex.ira.music.R;
import misadex.ira.music.UI;

public class AudioDialogView extends LinearLayout implements View.OnClickListener {

    public SimpleTextView title;
    public SimpleTextView artist;
    public ImageView optionButton;

    private OnMenuClickListener onMenuClickListener = null;
    /**
     * Index 0 is share, 1 is search by artist, 2 is similar search and 3 is the track text. Each
     * index doubles as the id passed to the menu listener.
     */
    private DrawerItemView[] items = new DrawerItemView[4];

    public void setOnMenuClickListener(OnMenuClickListener onMenuClickListener) {
        this.onMenuClickListener = onMenuClickListener;
    }

    public AudioDialogView(Context context) {
        super(context);

        setBackgroundColor(Color.WHITE);
        setOrientation(VERTICAL);

        FrameLayout topBlock = new FrameLayout(context);
        addView(topBlock, new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(60)));
        topBlock.setBackgroundResource(R.drawable.item_line);

        title = new SimpleTextView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The 60dp right margin keeps the text clear of the 60dp option button anchored at the
        // right of the header.
        params.setMargins(UI.dp(12), UI.dp(10), UI.dp(60), 0);
        params.gravity = Gravity.TOP;

        title.setTextColor(AppTheme.getTextColor());
        title.setTextSize(16);
        topBlock.addView(title, params);

        artist = new SimpleTextView(context);
        artist.setTextColor(AppTheme.getTextColor());
        artist.setTextSize(14);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(UI.dp(12), 0, UI.dp(60), UI.dp(10));
        // The title sits at the top and the artist at the bottom of the same 60dp block, each
        // inset 10dp.
        params.gravity = Gravity.BOTTOM;
        topBlock.addView(artist, params);

        optionButton = new ImageView(context);
        optionButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        topBlock.addView(optionButton, new FrameLayout.LayoutParams(UI.dp(60), UI.dp(60), Gravity.RIGHT));

        items[0] = new DrawerItemView(context);
        items[0].setTextAndIcon(LocaleController.getInstance().getString("share", R.string.share), AppTheme.getDrawable(R.drawable.ic_dialog_share));
        items[0].setItemStatus(false);
        items[0].setTag(0); items[0].setOnClickListener(this); addView(items[0]);

        items[1] = new DrawerItemView(context);
        // The label is left empty here; setArtist fills it in.
        items[1].setTextAndIcon("", AppTheme.getDrawable(R.drawable.ic_dialog_search));
        items[1].setItemStatus(false);
        items[1].setTag(1); items[1].setOnClickListener(this); addView(items[1]);

        items[2] = new DrawerItemView(context);
        items[2].setTextAndIcon(LocaleController.getInstance().getString("search_similar", R.string.search_similar), R.drawable.ic_dialog_similar);
        items[2].setItemStatus(false);
        items[2].setTag(2); items[2].setOnClickListener(this); addView(items[2]);

        items[3] = new DrawerItemView(context);
        items[3].setTextAndIcon(LocaleController.getInstance().getString("audio_text", R.string.audio_text), R.drawable.ic_dialog_text);
        items[3].setItemStatus(false);
        items[3].setTag(3); items[3].setOnClickListener(this); addView(items[3]);
    }

    public void setArtist(String artistText){
        // Builds HTML so that the artist name appears in bold after the localized search prefix.
        items[1].setHtml(LocaleController.getInstance().getString("audio_search", R.string.audio_search) + " <b>" + artistText + "</b>");
    }

    @Override
    public void onClick(View view) {
        if (onMenuClickListener != null){
            // The constructor gives the four items Integer tags 0 to 3 along with this listener.
            // With no menu listener set, clicks do nothing.
            onMenuClickListener.onMenuClick((Integer) view.getTag());
        }
    }

    public interface OnMenuClickListener{
        void onMenuClick(int id);
    }
}
