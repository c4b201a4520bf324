/*
 * A 54dp settings row with a title pinned to the top and a gray description pinned to the bottom
 * of the same frame, both kept to one line. Callers set the title and info text directly.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import misadex.ira.music.AppTheme;
import misadex.ira.music.R;
import misadex.ira.music.UI;

public class SettingsItemView extends FrameLayout {
	public TextView title;
	public TextView info;
	
	public SettingsItemView(Context context){
		super(context);
		
		setBackgroundResource(R.drawable.list_selector);//фон
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(54)));//размеры
		// With 54dp height and 6dp padding on top and bottom, the two lines share 42dp.
		// FrameLayout does not stack children, so larger text would make them overlap.
		setPadding(UI.dp(12), UI.dp(6), UI.dp(12), UI.dp(6));//паддинг
		
		title = new TextView(context);//название
		title.setTextColor(AppTheme.getTextColor());
		title.setSingleLine();
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		title.setLines(1);
		addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		info = new TextView(context);//описание
		info.setTextColor(AppTheme.getGrayColor());
		info.setSingleLine();
		info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		info.setLines(1);
		addView(info, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}
}
