/*
 * Builds a white vertical settings panel with a title, a checkbox for English-only results and a
 * genre spinner. Genre titles are fetched from VKApi once and cached in a static array that every
 * later instance reuses. Spinner position i therefore maps to entry i of the genre list as it was
 * on the first construction. Callers read the onlyEng state and the spinner's selection through
 * the public fields.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.graphics.Color;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.List;

import misadex.ira.music.AppTheme;
import misadex.ira.music.Helper;
import misadex.ira.music.LocaleController;
import misadex.ira.music.R;
import misadex.ira.music.UI;
import misadex.ira.music.api.VKApi;
import misadex.ira.music.api.models.VKGenre;

public class PopularSettingsView extends LinearLayout {

    public CheckBoxFixed onlyEng;
    public Spinner spinner;

    /**
     * Static and never reset once filled, so a changed genre list is only picked up after the
     * process restarts.
     */
    private static String genres[] = null;

    public PopularSettingsView(Context context) {
        super(context);

        // Only the first construction calls getVkGenres. An empty result yields a zero-length
        // array, which is cached as well because the field is then non-null.
        if (genres == null) {
            List<VKGenre> genreList = VKApi.getInstance().getVkGenres(false);
            genres = new String[genreList.size()];
            for (int i = 0; i < genreList.size(); i++) {
                VKGenre genre = genreList.get(i);
                genres[i] = genre.title;
            }
        }

        setBackgroundColor(Color.WHITE);
        setOrientation(LinearLayout.VERTICAL);

        TitleView titleView = new TitleView(context);
        titleView.text.setText(LocaleController.getInstance().getString("params", R.string.params));
        addView(titleView);

        onlyEng = new CheckBoxFixed(context);
        onlyEng.setBackgroundResource(R.drawable.list_selector);
        // The leading spaces separate the label from the box drawable, matching the menu settings
        // checkboxes.
        onlyEng.setText("  " + LocaleController.getInstance().getString("only_eng", R.string.only_eng));
        onlyEng.setLines(1);
        onlyEng.setPadding(0, UI.dp(6), 0, UI.dp(12));
        onlyEng.setSingleLine(true);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(UI.dp(6), 0, 0, 0);
        addView(onlyEng, params);

        SimpleTextView genreTitle = new SimpleTextView(context);
        genreTitle.setTextSize(16);
        genreTitle.setText(LocaleController.getInstance().getString("genre", R.string.genre));
        genreTitle.setTypeface(Helper.getTypeface("fonts/rmedium.ttf"));
        genreTitle.setTextColor(AppTheme.colorPrimary());
        LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params1.setMargins(UI.dp(12), UI.dp(8), 0, UI.dp(6));
        addView(genreTitle, params1);

        spinner = new Spinner(context);
        spinner.setBackgroundResource(R.drawable.list_selector);
        // Only one layout is given to the adapter, so simple_spinner_dropdown_item is used both
        // for the closed spinner and for its dropdown rows.
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, genres));
        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params2.setMargins(UI.dp(6), 0, 0, UI.dp(18));
        addView(spinner, params2);
    }
}
