/*
 * Builds a 46 dp settings row with a label on the left and a switch on the right whose checked
 * state changes only through code. The switch ignores touches and is neither clickable nor
 * focusable. A caller handles taps on the row and calls setChecked, which respects the block flag
 * and reports user changes to the OnCheckedListener, or setCheckedIgnoreAll, which sets the state
 * regardless. setBlock greys the row and freezes setChecked; setColor retints the switch's checked
 * colors.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import misadex.ira.music.AppTheme;
import misadex.ira.music.R;
import misadex.ira.music.UI;

public class SwitchTextView extends FrameLayout
{
    public SwitchTextView(Context context) {
        super(context);
        final int px12 = UI.dp(12);
        final int px6 = UI.dp(6);
        // 12 dp on the left, 6 dp on the other sides.
        setPadding(px12, px6, px6, px6);

        title = new TextView(getContext());
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setTextColor(Color.BLACK);
        addView(title);

        // Consuming every touch without acting on it keeps the thumb from being dragged or toggled
        // by the finger.
        switchCompat = new SwitchCompat(new ContextThemeWrapper(getContext(), R.style.Base_Widget_AppCompat_CompoundButton_Switch)) {
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                return true;
            }
        };


        // Entries match in order: the first applies when unchecked, and the empty set matches
        // everything else, i.e. checked.
        final int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked },
                new int[] {  }
        };
        // Alpha 90 of 255 makes the track a faint version of the thumb color.
        final int[] trackColors = new int[] {
                ColorUtils.setAlphaComponent(Color.GRAY, 90),
                ColorUtils.setAlphaComponent(AppTheme.colorPrimary(), 90)
        };
        switchCompat.setTrackTintList(new ColorStateList(states, trackColors));

        final int[] thumbColors = new int[] {
                Color.GRAY,
                AppTheme.colorPrimary()
        };
        switchCompat.setThumbTintList(new ColorStateList(states, thumbColors));
        // Fixed 100 dp slot pinned to the right edge, beside the label.
        addView(switchCompat, new FrameLayout.LayoutParams(UI.dp(100), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(46)));

        setBackgroundResource(R.drawable.list_selector);
        switchCompat.setClickable(false);
        switchCompat.setFocusable(false);

    }

    /**
     * When true, setChecked does nothing, but setCheckedIgnoreAll still works.
     */
    private boolean isBlock = false;

    public void setBlock(boolean isBlock) {
        this.isBlock = isBlock;
        if(isBlock) {
            title.setTextColor(Color.GRAY);
            switchCompat.setAlpha(0.5f);
        }else {
            title.setTextColor(Color.BLACK);
            switchCompat.setAlpha(1.0f);
        }
    }

    private int currentId =-1;

    private OnCheckedListener listener;

    public void setOnCheckedListener(OnCheckedListener listener) {
        this.listener = listener;
    }

    public void setSwitchId(int id) {
        currentId = id;
    }

    private TextView title;

    private SwitchCompat switchCompat;


    public void setText(CharSequence text) {
        title.setText(text);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        switchCompat.setOnCheckedChangeListener(listener);
    }

    /**
     * Changes state even while blocked and never calls the OnCheckedListener; a listener added
     * through setOnCheckedChangeListener still fires if the state changes.
     */
    public void setCheckedIgnoreAll(boolean checked) {
        switchCompat.setChecked(checked);
    }

    /**
     * Does nothing while blocked. (true, true, 3) checks the switch and reports (true, 3), while
     * (true, false, 3) or an id of -1 only checks it; a reporting call needs a listener to be set.
     */
    public void setChecked(boolean checked, boolean isUser, int id) {
        if(!isBlock) {
            switchCompat.setChecked(checked);

            if(isUser && id >= 0)
                listener.onChecked(checked, id);
        }
    }

    public boolean isChecked() {
        return switchCompat.isChecked();
    }

    /**
     * Same two-state tint as the constructor, with the given color replacing the theme primary for
     * the checked state.
     */
    public void setColor(int color) {
        final int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked },
                new int[] {  }
        };
        final int[] trackColors = new int[] {
                ColorUtils.setAlphaComponent(Color.GRAY, 90),
                ColorUtils.setAlphaComponent(color, 90)
        };
        switchCompat.setTrackTintList(new ColorStateList(states, trackColors));

        final int[] thumbColors = new int[] {
                Color.GRAY,
                color
        };
        switchCompat.setThumbTintList(new ColorStateList(states, thumbColors));
    }

    public interface OnCheckedListener {
        void onChecked(boolean isChecked, int id);
    }
}
