/*
 * Check box whose button is a fixed drawable tinted with the theme's primary color through
 * SRC_ATOP, so the drawn pixels take that color and keep their alpha.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.CheckBox;

import misadex.ira.music.AppTheme;
import misadex.ira.music.R;

public class CheckBoxFixed extends CheckBox {

	public CheckBoxFixed(Context context) {
		super(context);
		Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.check_box_viewport);
		drawable.setColorFilter(AppTheme.colorPrimary(), PorterDuff.Mode.SRC_ATOP);
		setButtonDrawable(drawable);
	}
}
