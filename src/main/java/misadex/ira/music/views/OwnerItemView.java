/*
 * Renders one tappable list row for an owner, with the avatar on the left, the name to its right
 * and a click listener that opens that owner's list. When binding a row, callers must set ownerId
 * along with the avatar and name. Otherwise the listener passes the default 0, or the id left by a
 * previous binding.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import misadex.ira.music.R;
import misadex.ira.music.UI;
import misadex.ira.music.fragments.FragmentBase;
import misadex.ira.music.fragments.ListFragment;

public class OwnerItemView extends FrameLayout {

    public AvatarView avatarView;
    public TextView ownerName;
    public int ownerId = 0;

    public OwnerItemView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.list_selector);
        // The row is UI.dp(68) high with UI.dp(6) padding on every side; the avatar's UI.dp(4) top
        // margin nudges it down within that space.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(68)));
        setPadding(UI.dp(6), UI.dp(6), UI.dp(6), UI.dp(6));

        avatarView = new AvatarView(getContext());
        LayoutParams params = new LayoutParams(UI.dp(50), UI.dp(50));
        params.setMargins(0, UI.dp(4), 0, 0);
        addView(avatarView, params);

        ownerName = new TextView(getContext());
        ownerName.setTextColor(Color.BLACK);
        ownerName.setGravity(Gravity.CENTER);
        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // The UI.dp(68) left margin clears the UI.dp(50) avatar. MATCH_PARENT height with centre
        // gravity keeps the name vertically centred in the row.
        params1.setMargins(UI.dp(68), 0, 0, 0);
        addView(ownerName, params1);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens ListFragment with LIST_OWNER for this owner; ownerId is read at click time, so
                // a recycled row uses its current value.
                FragmentBase.openFragment(ListFragment.newInstance(ListFragment.LIST_OWNER, ownerId, 0));
            }
        });
    }
}
