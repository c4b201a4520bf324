/*
 * Builds a 50dp horizontal strip of three equal-width tappable cells for a post's like, comment
 * and repost counters, left to right in that order. The constructor creates each cell as a
 * FrameLayout with a centered gray TextView. The setters then fill in numbers and, for likes and
 * reposts, switch icon and color to show whether the current user has acted. A count of zero shows
 * blank text, so that cell displays only its icon once the icon is set.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import misadex.ira.music.AppTheme;
import misadex.ira.music.R;
import misadex.ira.music.UI;

public class PostCounterView extends LinearLayout {
	/**
	 * Public so callers can reach the three counters directly; each TextView is also tagged with
	 * its name, so one shared click listener can tell them apart by getTag().
	 */
	public TextView repost;
	public TextView comment;
	public TextView like;
	public PostCounterView(Context context){
		super(context);
		
		setBackgroundResource(R.drawable.top_line);//фон
		setOrientation(HORIZONTAL);//расптолржение
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(50)));//парамаетры
		
		FrameLayout container = new FrameLayout(context){
			@Override
			public boolean hasOverlappingRendering() {
				return false;
			}
		};
		container.setBackgroundResource(R.drawable.list_selector);
		// MATCH_PARENT with weight 1 on all three cells splits the row into equal thirds.
		addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(50), 1));
		
		// The like cell starts with no icon; setLike installs one. The comment cell gets its icon
		// in the constructor because its look never changes.
		like = new TextView(context);
		like.setTag("like");
		like.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		like.setTextColor(AppTheme.getGrayColor());
		like.setText("");
		like.setGravity(Gravity.CENTER);
		container.addView(like, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		
		container = new FrameLayout(context);
		container.setBackgroundResource(R.drawable.list_selector);
		addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(50), 1));
		comment = new TextView(context);
		comment.setTag("comment");
		comment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		comment.setTextColor(AppTheme.getGrayColor());
		comment.setText("");
		comment.setGravity(Gravity.CENTER);
		comment.setCompoundDrawablesWithIntrinsicBounds(AppTheme.getDrawable(R.drawable.ic_post_comment), null, null, null);
		container.addView(comment, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		
		container = new FrameLayout(context);
		container.setBackgroundResource(R.drawable.list_selector);
		addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(50), 1));
		repost = new TextView(context);
		repost.setTag("repost");
		repost.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		repost.setTextColor(AppTheme.getGrayColor());
		repost.setText("");
		repost.setGravity(Gravity.CENTER);
		container.addView(repost, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
	/**
	 * Zero hides the number rather than printing "0". user_like picks both the blue text color and
	 * the active icon, so text and icon change together. Example: setLike(12, true) shows "12" in
	 * blue beside the active like icon, and setLike(0, false) leaves only the gray plain icon.
	 */
	public void setLike(int count, boolean user_like) {
		if(count == 0){
			like.setText("");
		} else {
			like.setText(String.valueOf(count));
		}
		if(user_like){
			like.setTextColor(Color.parseColor("#6994BE"));
		} else {
			like.setTextColor(AppTheme.getGrayColor());
		}
		like.setCompoundDrawablesWithIntrinsicBounds(AppTheme.getDrawable(user_like ? R.drawable.ic_post_like_active : R.drawable.ic_post_like), null, null, null);
	}
	/**
	 * Only the text changes here; color and icon stay as set in the constructor.
	 */
	public void setComment(int count) {
		if(count == 0){
			comment.setText("");
		} else {
			comment.setText(String.valueOf(count));
		}
	}
	/**
	 * Same pattern as setLike: zero gives blank text, and user_repost selects both the blue color
	 * and the active repost icon.
	 */
	public void setRepost(int count, boolean user_repost) {
		if(count == 0){
			repost.setText("");
		} else {
			repost.setText(String.valueOf(count));
		}
		if(user_repost){
			repost.setTextColor(Color.parseColor("#6994BE"));
		} else {
			repost.setTextColor(AppTheme.getGrayColor());
		}
		repost.setCompoundDrawablesWithIntrinsicBounds(AppTheme.getDrawable(user_repost ? R.drawable.ic_post_repost_active : R.drawable.ic_post_repost), null, null, null);
	}
	
	/**
	 * Returning false tells the framework the children don't overlap, so it can skip an offscreen
	 * buffer when alpha is applied.
	 */
	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}
}
