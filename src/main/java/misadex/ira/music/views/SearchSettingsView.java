/*
 * Builds a white panel of search options: a title, three single-line checkboxes, and a sort label
 * above a spinner with three choices. It keeps no state of its own; callers read checkBoxes and
 * spinner directly. The checkbox order follows the string keys search_only_text,
 * search_only_artist and search_q_error. The spinner positions follow date, duration and
 * popularity.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.graphics.Color;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import misadex.ira.music.AppTheme;
import misadex.ira.music.Helper;
import misadex.ira.music.LocaleController;
import misadex.ira.music.R;
import misadex.ira.music.UI;

public class SearchSettingsView extends LinearLayout {
	public Spinner spinner;//спинер
	public CheckBoxFixed[] checkBoxes;
	
	public SearchSettingsView(Context context){
		super(context);
		
		setBackgroundColor(Color.WHITE);
		setOrientation(VERTICAL);
		
		// Fixed size of three. Index positions are the contract with code that reads the boxes, so
		// inserting an option shifts every later index.
		checkBoxes = new CheckBoxFixed[3];//чекбоксы
		
		TitleView titleView = new TitleView(context);
		titleView.text.setText(LocaleController.getInstance().getString("search_params", R.string.search_params));
		addView(titleView);
		
		checkBoxes[0] = new CheckBoxFixed(context);
		checkBoxes[0].setBackgroundResource(R.drawable.list_selector);
		// The two leading spaces put a gap between the box and its label.
		checkBoxes[0].setText("  "+LocaleController.getInstance().getString("search_only_text", R.string.search_only_text));
		checkBoxes[0].setLines(1);
		// The first box has 6dp top padding against 12dp for the other two, which tightens the gap
		// under the title.
		checkBoxes[0].setPadding(0, UI.dp(6), 0, UI.dp(12));
		checkBoxes[0].setSingleLine(true);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(UI.dp(6), 0, 0, 0);
		addView(checkBoxes[0], layoutParams);
		
		checkBoxes[1] = new CheckBoxFixed(context);
		checkBoxes[1].setBackgroundResource(R.drawable.list_selector);
		checkBoxes[1].setText("  "+LocaleController.getInstance().getString("search_only_artist", R.string.search_only_artist));
		checkBoxes[1].setLines(1);
		checkBoxes[1].setPadding(0, UI.dp(12), 0, UI.dp(12));
		checkBoxes[1].setSingleLine(true);
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(UI.dp(6), 0, 0, 0);
		addView(checkBoxes[1], layoutParams);
		
		checkBoxes[2] = new CheckBoxFixed(context);
		checkBoxes[2].setBackgroundResource(R.drawable.list_selector);
		checkBoxes[2].setText("  "+LocaleController.getInstance().getString("search_q_error", R.string.search_q_error));
		checkBoxes[2].setLines(1);
		checkBoxes[2].setPadding(0, UI.dp(12), 0, UI.dp(12));
		checkBoxes[2].setSingleLine(true);
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(UI.dp(6), 0, 0, 0);
		addView(checkBoxes[2], layoutParams);
		
		SimpleTextView sortTitle = new SimpleTextView(context);
		sortTitle.setTextSize(16);
		sortTitle.setText(LocaleController.getInstance().getString("search_sort", R.string.search_sort));
		sortTitle.setTypeface(Helper.getTypeface("fonts/rmedium.ttf"));
		sortTitle.setTextColor(AppTheme.colorPrimary());
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(UI.dp(12), UI.dp(8), 0, UI.dp(6));
		addView(sortTitle, layoutParams);
		
		spinner = new Spinner(context);
		spinner.setBackgroundResource(R.drawable.list_selector);
		// A spinner position is an index into this array: 0 is date, 1 duration, 2 popularity.
		// Reordering it changes what a given getSelectedItemPosition() value means.
		String[] sortOptions = {
				LocaleController.getInstance().getString("search_sort_date", R.string.search_sort_date),
				LocaleController.getInstance().getString("search_sort_duration", R.string.search_sort_duration),
				LocaleController.getInstance().getString("search_sort_popular", R.string.search_sort_popular)};
		// A raw ArrayAdapter given only the platform dropdown item layout uses it both for the
		// closed spinner and for its open list.
		ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, sortOptions);
		spinner.setAdapter(adapter);
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(UI.dp(6), 0, 0, UI.dp(18));
		addView(spinner, layoutParams);
	}
}
