/*
 * Lays out the top of a post card inside a FrameLayout by placing children at fixed offsets
 * instead of stacking them. It holds a 12dp divider, a 68dp owner row with a 50dp avatar, name and
 * date, then a body container pushed down by an 80dp top margin. Callers fill the public fields
 * and add post content to body.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import misadex.ira.music.AppTheme;
import misadex.ira.music.UI;

public class PostHeaderView extends FrameLayout {
	public LinearLayout body;
	public SimpleTextView ownerName;
	public SimpleTextView dateText;
	public AvatarView avatarView;
	public LinearLayout ownerBlock;
	public View divider = new DividerView(getContext());
	
	public PostHeaderView(Context context){
		super(context);
		
		// The divider and ownerBlock both start at the top of the frame. The owner row's 14dp top
		// padding keeps its avatar and text clear of the 12dp divider.
		addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(12)));
		
		//создание блока владельца
		ownerBlock = new LinearLayout(getContext());
		ownerBlock.setOrientation(LinearLayout.HORIZONTAL);
		ownerBlock.setPadding(UI.dp(10), UI.dp(14), 0, 0);
		addView(ownerBlock, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(68)));
		
		//создание аватарва
		avatarView = new AvatarView(getContext());
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(UI.dp(50), UI.dp(50));
		// The 4dp top margin lowers the avatar slightly relative to the name and date column.
		p.setMargins(0, UI.dp(4), 0, 0);
		ownerBlock.addView(avatarView, p);
		
		//создаем блок информации ползователя
		LinearLayout info = new LinearLayout(getContext());
		info.setOrientation(LinearLayout.VERTICAL);
		info.setPadding(UI.dp(10), UI.dp(10), 0, 0);
		
		//создани имени
		ownerName = new SimpleTextView(getContext());
		ownerName.setTextSize(16);
		ownerName.setTextColor(AppTheme.getTextColor());
		info.addView(ownerName);
		
		dateText = new SimpleTextView(getContext());
		dateText.setTextColor(AppTheme.getGrayColor());
		dateText.setTextSize(14);
		p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.setMargins(0, UI.dp(2), 0, 0);
		info.addView(dateText, p);
		
		ownerBlock.addView(info, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(50)));
		body = new LinearLayout(getContext());
		body.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// 80dp equals the divider (12dp) plus the owner row (68dp), so body begins just below the
		// header. Changing either height means this margin must change too, or body will overlap
		// or leave a gap.
		layoutParams.setMargins(0, UI.dp(80), 0, 0);
		addView(body, layoutParams);
	}
	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}
}
