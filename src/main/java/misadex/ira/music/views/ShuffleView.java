/*
 * A 60dp tappable row with a shuffle icon in a 60dp square on the left, a label that starts where
 * the icon ends, and a hairline divider along the bottom. The static size sets the row height, the
 * icon box and the text margin, so they stay aligned.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import misadex.ira.music.AppTheme;
import misadex.ira.music.Helper;
import misadex.ira.music.LocaleController;
import misadex.ira.music.R;
import misadex.ira.music.UI;

public class ShuffleView extends FrameLayout {
	/**
	 * Static, so every instance and any outside code reading ShuffleView.size get the same pixel
	 * value.
	 */
	public static final int size = UI.dp(60);
	
	public ShuffleView(Context context){
		super(context);
		
		setBackgroundResource(R.drawable.list_selector);//фон
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, size));//размеры
		
		ImageView imageView = new ImageView(context);//иконка
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_shuffle));
		addView(imageView, new FrameLayout.LayoutParams(size, size));
		
		SimpleTextView text = new SimpleTextView(context);//текст
		text.setText(LocaleController.getInstance().getString("shuffle", R.string.shuffle));
		text.setTextSize(16);
		text.setTypeface(Helper.getTypeface("fonts/rmedium.ttf"));
		text.setTextColor(AppTheme.colorPrimary());
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// A left margin equal to size places the text just after the icon box. The 20dp top margin
		// sets a 16sp line near the middle of the 60dp row.
		p.setMargins(size, UI.dp(20), 0, 0);
		addView(text, p);
		
		View v = new View(context);	
		v.setBackgroundColor(AppTheme.getLineColor());
		// A 0.5dp line along the bottom edge. FrameLayout overlays it on the other children rather
		// than adding height.
		addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(0.5f), Gravity.BOTTOM));
	}
	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}
}
