/*
 * Builds a two-row top bar above a 3dp shadow: a title toolbar and a search row that replace each
 * other. Clicks and typing are reported through OnToolBarListener, which should be set before
 * setIcon because that method wires the icon click only when a listener is present. toggleSearch
 * swaps the rows unless onlySearch has pinned the search row; in that case the back action goes to
 * the listener instead. Both rows pad their tops by the status bar height, and barSize grows by
 * that amount during construction.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import misadex.ira.music.AppTheme;
import misadex.ira.music.Application;
import misadex.ira.music.Helper;
import misadex.ira.music.LocaleController;
import misadex.ira.music.R;
import misadex.ira.music.UI;
import misadex.ira.music.fragments.FragmentBase;
import misadex.ira.music.fragments.SearchFragment;

public class ActionBar extends LinearLayout {
    private ImageView icon;
    private SimpleTextView title;
    private LinearLayout toolbar;
    private LinearLayout searchBar;
    private OnToolBarListener listener = null;
    private SearchView searchView;
    public ImageView searchSettings;
    private ImageView searchIcon;
    private ImageView rightIcon;
    /**
     * Set once by onlySearch and never cleared here. While it is true, toggleSearch swaps nothing
     * and only reports onClickIcon(false).
     */
    private boolean onlySearch = false; //using only search layout
    /**
     * Starts as the bare bar height, and the constructor adds the status bar height only after
     * every icon has been sized with the bare value. The final value is the full row height that
     * callers use as a top offset.
     */
    public int barSize = getCurrentBarHeight();

    /**
     * Picks 64dp on tablets, 48dp in landscape and 56dp otherwise, reading the orientation from
     * the application context rather than from this view's context.
     */
    public static int getCurrentBarHeight(){
        if (UI.isTablet()) return UI.dp(64);

        int orientation = Application.context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? UI.dp(48) : UI.dp(56);
    }

    public ActionBar(Context context) {
        super(context);

        removeAllViews();
        setOrientation(VERTICAL);

        // - - - - - - - - - - - - - - - - - - - - - - - SEARCH BAR
        searchBar = new LinearLayout(context);
        searchBar.setOrientation(HORIZONTAL);
        searchBar.setBackgroundColor(AppTheme.colorPrimary());
        // The status bar padding sits inside the row, which is why the row height below is barSize
        // plus the status bar height.
        searchBar.setPadding(0, UI.statusBarHeight, 0, 0);
        // The search row stays hidden until a search is opened, so the toolbar shows first.
        searchBar.setVisibility(View.GONE);
        ImageView backIcon = new ImageView(context);
        backIcon.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_back));
        backIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        toolbar = new LinearLayout(getContext());

        backIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSearch();
            }
        });

        searchBar.addView(backIcon, new LayoutParams(barSize, barSize));

        searchView = new SearchView(context);
        LayoutParams searchParams = new LayoutParams(LayoutParams.MATCH_PARENT, UI.dp(36), 1f);
        searchParams.setMargins(UI.dp(12), UI.dp(10), 0, 0);
        searchBar.addView(searchView, searchParams);
        final ImageView clearIcon = new ImageView(context);
        clearIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        clearIcon.setImageDrawable(AppTheme.getDrawable(R.drawable.close));
        clearIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // With an empty field this button closes the search; otherwise it only clears
                    // the text, so a second tap is needed to close.
                    if (TextUtils.isEmpty(searchView.getText())) {
                        toggleSearch();
                    }
                    else{
                        searchView.setText("");
                    }
                }
                catch (Throwable ignored){
                }
            }
        });
        searchBar.addView(clearIcon, new LayoutParams(barSize, barSize));

        searchSettings = new ImageView(getContext());
        searchSettings.setVisibility(View.GONE);
        searchSettings.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_tune));
        searchSettings.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        searchBar.addView(searchSettings, new LayoutParams(barSize, barSize));

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only a Search key release or an Enter key press counts. A null event, as sent
                // for an IME action button without a key event, is ignored.
                boolean fromEnterClick = event != null && ((event.getAction() == KeyEvent.ACTION_UP &&
                        event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) ||
                        (event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER));

                if(fromEnterClick){
                    UI.hideKeyboard(searchView);
                    String query = String.valueOf(searchView.getText());
                    // An empty query is reported to the listener as a submit, while a non-empty
                    // one shows a toast and opens a search page with the query.
                    if (TextUtils.isEmpty(query)) {
                        if (listener != null)
                            listener.onSearch(String.valueOf(searchView.getText()), true);
                    }
                    else{
                        Toast.makeText(getContext(), LocaleController.getInstance().getString("open_global_search", R.string.open_global_search), Toast.LENGTH_SHORT).show();
                        FragmentBase.openFragment(SearchFragment.newInstance(query));
                    }
                }
                // Returning false leaves the event unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Fires on every change, including the setText calls in toggleSearch and
                // onlySearch, and each change is reported with submit false.
                if (listener != null)
                    listener.onSearch(String.valueOf(s), false);

                // Dims the clear button to 60% while the field is empty; before the first change
                // it keeps full opacity.
                clearIcon.setAlpha(s != null && s.length() != 0 ? 1f : 0.6f);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // - - - - - - - - - - - - - - - - - - - - - - - - TOOLBAR
        toolbar.setOrientation(HORIZONTAL);
        toolbar.setBackgroundColor(AppTheme.colorPrimary());
        toolbar.setPadding(0, UI.statusBarHeight, 0, 0);
        icon = new ImageView(getContext());
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Hidden until setIcon gives it an image.
        icon.setVisibility(View.GONE);
        toolbar.addView(icon, new LayoutParams(barSize, barSize));

        title = new SimpleTextView(getContext());
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setTypeface(Helper.getTypeface("fonts/rmedium.ttf"));

        // A weight of 1 lets the title take the width the icons leave over, and the 16dp top
        // margin places the text vertically within the row.
        final LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);
        titleParams.setMargins(UI.dp(16), UI.dp(16), 0, 0);
        toolbar.addView(title, titleParams);

        searchIcon = new ImageView(context);
        searchIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        searchIcon.setImageDrawable(AppTheme.getDrawable(R.drawable.search));
        searchIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSearch();
            }
        });

        toolbar.addView(searchIcon, new LayoutParams(barSize, barSize));

        rightIcon = new ImageView(getContext());
        // Shown only after setRightIcon receives a non-null drawable, and its clicks report
        // onClickIcon(true).
        rightIcon.setVisibility(View.GONE);
        rightIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        rightIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onClickIcon(true);
            }
        });
        toolbar.addView(rightIcon, new LayoutParams(barSize, barSize));

        // Example: a phone in portrait with a status bar of S pixels gets rows of UI.dp(56) + S,
        // while the icons stay UI.dp(56) squares.
        barSize += UI.statusBarHeight;

        // Both rows get the same height, so switching between them does not change the bar's total
        // height.
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, barSize));
        addView(searchBar, new LayoutParams(LayoutParams.MATCH_PARENT, barSize));
        View shadowView = new View(getContext());
        shadowView.setBackgroundResource(R.drawable.header_shadow);
        addView(shadowView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(3)));
    }

    public void setRightIcon(Drawable drawable){
        // A null drawable hides the button rather than showing an empty square.
        if (drawable == null){
            rightIcon.setVisibility(GONE);
        }
        else{
            rightIcon.setVisibility(VISIBLE);
            rightIcon.setImageDrawable(drawable);
        }
    }

    public Drawable getRightDrawable() {
        return rightIcon.getDrawable();
    }

    /**
     * Pins the bar in search mode: the toolbar is hidden for good and the query is prefilled. The
     * keyboard opens only when focus is true.
     */
    public void onlySearch(String query, boolean focus){
        onlySearch = true;
        toolbar.setVisibility(GONE);
        searchBar.setVisibility(VISIBLE);
        searchView.setText(query);
        searchView.requestFocus();
        if (focus)
            UI.showKeyboard(searchView);
    }

    public void setVisibleSearch(boolean visible){
        searchIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Decides by the toolbar's visibility. Closing the search clears focus, hides the keyboard and
     * reports an empty submitted query. Opening it clears the text, focuses the field and shows
     * the keyboard.
     */
    public void toggleSearch(){
        if (onlySearch){
            if (listener != null)
                listener.onClickIcon(false);
        }
        else {
            if (toolbar.getVisibility() == GONE) {
                toolbar.setVisibility(VISIBLE);
                searchBar.setVisibility(GONE);
                searchView.clearFocus();
                UI.hideKeyboard(searchView);
                if (listener != null)
                    listener.onSearch("", true);
            } else {
                toolbar.setVisibility(GONE);
                searchBar.setVisibility(VISIBLE);
                searchView.setText("");
                searchView.requestFocus();
                UI.showKeyboard(searchView);
            }
        }
    }

    /**
     * True while the search row is showing, including the pinned mode set by onlySearch.
     */
    public boolean isActiveSearch(){
        return searchBar.getVisibility() == VISIBLE;
    }

    public void setOnToolBarListener(OnToolBarListener listener){
        this.listener = listener;
    }

    public void setIcon(int resId){
        icon.setImageDrawable(AppTheme.getDrawable(resId));
        icon.setVisibility(View.VISIBLE);
        // The click handler is attached only if a listener is already set. If this is called
        // first, the icon gets no handler, and a later setOnToolBarListener does not add one.
        if (listener != null)
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the listener field at click time, so a listener replaced later still
                    // receives the click.
                    listener.onClickIcon(false);
                }
            });
    }

    public void setTitle(String titleText){
        title.setText(titleText);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false tells the framework the children do not overlap, so it can skip an
        // offscreen buffer when the bar is drawn with partial alpha.
        return false;
    }

    /**
     * onClickIcon gets true for the right icon, and false for the left icon or the back action of
     * pinned search. onSearch gets submit true for an Enter or Search key on an empty field and
     * when search closes, and false for each text change.
     */
    public interface OnToolBarListener{
        void onClickIcon(boolean right);
        void onSearch(String query, boolean submit);
    }
}
