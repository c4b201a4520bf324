/*
 * Builds a white vertical settings panel with a title and one CheckBox per entry of
 * Application.menu, in list order, so checkBoxes[i] belongs to Application.menu.get(i). The panel
 * only creates and labels the boxes, and callers read or set their checked state through the
 * public array.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import misadex.ira.music.Application;
import misadex.ira.music.R;
import misadex.ira.music.UI;
import misadex.ira.music.api.VKApi;
import misadex.ira.music.fragments.MainFragment;

public class MenuSettingsView extends LinearLayout {

    public CheckBox[] checkBoxes;

    public MenuSettingsView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setOrientation(LinearLayout.VERTICAL);

        // Sized from the menu list at construction, so later changes to Application.menu are not
        // reflected here.
        checkBoxes = new CheckBox[Application.menu.size()];

        TitleView titleView = new TitleView(context);
        titleView.text.setText("Боковое меню");
        addView(titleView);

        for (int i = 0; i < Application.menu.size(); i++) {
            int menuId = Application.menu.get(i);
            checkBoxes[i] = new CheckBox(context);
            checkBoxes[i].setBackgroundResource(R.drawable.list_selector);
            // Positive ids are labelled from MainFragment.titles. Zero or negative ids are
            // labelled with the current VKApi user's name, so that user must already be set.
            if (menuId > 0) {
                // The two leading spaces separate the label text from the box drawable.
                checkBoxes[i].setText("  " + MainFragment.titles.get(menuId));
            } else {
                checkBoxes[i].setText("  " + VKApi.getInstance().user.name);
            }

            checkBoxes[i].setLines(1);
            checkBoxes[i].setPadding(0, UI.dp(6), 0, UI.dp(12));
            checkBoxes[i].setSingleLine(true);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(UI.dp(6), 0, 0, 0);
            addView(checkBoxes[i], params);
        }
    }
}
