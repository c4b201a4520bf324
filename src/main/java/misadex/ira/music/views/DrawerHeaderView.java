/*
 * Draws the navigation drawer header: avatar, name and downloads subtitle stacked up from the
 * bottom, a search button at the top right, and the cached profile drawable as background. It
 * listens for UPDATE_OWNER only while attached, registering in onAttachedToWindow and removing
 * itself in onDetachedFromWindow, and each such event only reloads the background. setProfile
 * fills the avatar and texts from an owner object, and onMeasure fixes the height whatever the
 * parent asks.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import misadex.ira.music.AppCenter;
import misadex.ira.music.AppTheme;
import misadex.ira.music.Application;
import misadex.ira.music.Helper;
import misadex.ira.music.LocaleController;
import misadex.ira.music.R;
import misadex.ira.music.UI;
import misadex.ira.music.api.models.VKOwner;
import misadex.ira.music.fragments.FragmentBase;
import misadex.ira.music.fragments.SearchFragment;

import static misadex.ira.music.UI.dp;

public class DrawerHeaderView extends FrameLayout implements AppCenter.AppListener {

    private TextView name, subtitle;
    private AvatarView avatarView;

    public DrawerHeaderView(Context context) {
        super(context);
        setPadding(dp(16), 0, 0, 0);
        init();
        setBackgroundDrawable(Application.getCachedProfile());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_OWNER);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_OWNER);
    }

    private void init() {
        avatarView = new AvatarView(getContext());
        LayoutParams layoutParams = new LayoutParams(dp(70), dp(70));
        // Bottom margins stack the parts: the subtitle sits 14dp above the bottom, the name 34dp,
        // and the 70dp avatar spans from 70dp to 140dp, inside a header 168dp tall.
        layoutParams.setMargins(0, 0, 0, dp(70));
        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        addView(avatarView, layoutParams);
        name = new TextView(getContext());
        name.setTextColor(Color.WHITE);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        name.setTypeface(Helper.getTypeface("fonts/rmedium.ttf"));
        name.setLines(1);
        name.setMaxLines(1);
        name.setSingleLine(true);
        name.setGravity(Gravity.LEFT);
        name.setEllipsize(TextUtils.TruncateAt.END);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, dp(34));
        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        addView(name, layoutParams);
        subtitle = new TextView(getContext());
        subtitle.setTextColor(Color.parseColor("#D9ffffff"));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        subtitle.setLines(1);
        subtitle.setMaxLines(1);
        subtitle.setSingleLine(true);
        subtitle.setGravity(Gravity.LEFT);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, dp(14));
        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        addView(subtitle, layoutParams);

        ImageView searchIcon = new ImageView(getContext());
        searchIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        searchIcon.setImageDrawable(AppTheme.getDrawable(R.drawable.search));
        layoutParams = new LayoutParams(dp(56), dp(56));
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        // A top margin of statusBarHeight keeps the button below the status bar area.
        layoutParams.setMargins(0, UI.statusBarHeight, dp(6), 0);
        searchIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens search with an empty query.
                FragmentBase.openFragment(SearchFragment.newInstance(""));
            }
        });
        addView(searchIcon, layoutParams);
    }

    public void setProfile(VKOwner owner) {
        // The "VK" fallback is written into the owner object itself, so the caller sees the
        // changed name, and the avatar placeholder is built from it too.
        if (TextUtils.isEmpty(owner.name)) owner.name = "VK";
        // The photo URI is used only when isPhoto is set; otherwise the avatar gets a null URI and
        // only the name.
        if (owner.isPhoto) avatarView.set(Uri.parse(owner.photoBig), owner.name);
        else avatarView.set(null, owner.name);
        name.setText(owner.name);
        // The subtitle is the localized downloads label, a space, then Application.allSize
        // formatted by Helper.size. It is read at call time, so it changes only when setProfile
        // runs again.
        subtitle.setText(LocaleController.getInstance().getString("downloads", R.string.downloads) + " " + Helper.size(Application.allSize));
        setBackgroundDrawable(Application.getCachedProfile());
    }

    @Override
    public void onEvent(int id, Object... args) {
        switch (id) {
            // Only UPDATE_OWNER is handled, and it is the only id this view registers for.
            case AppCenter.UPDATE_OWNER:
                setBackgroundDrawable(Application.getCachedProfile());
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the height grows by statusBarHeight, matching the search button's
            // top offset, for 168dp plus the bar in all.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dp(168) + UI.statusBarHeight, MeasureSpec.EXACTLY));
        } else {
            try {
                // Before Lollipop the height is 168dp. If measuring throws, the view still takes
                // the spec's width and 168dp so layout can go on.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dp(168), MeasureSpec.EXACTLY));
            } catch (Throwable e) {
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), dp(168));
            }
        }
    }
}
