/*
 * Builds the login screen entirely in code: a white scrolling frame holding a centred icon, a
 * one-page intro pager with a heading and message, a login button, a hidden web-login button and a
 * hidden progress bar. A button press launches a login activity for result, trying the VKApi
 * intent first and falling back to VKLoginActivity. onActivityResult, the Helper.OnResultActivity
 * callback, swaps the buttons for the spinner once an access token arrives, stores the token and
 * user id in VKApi and calls init(). The titles, message and icons arrays are read in parallel by
 * page index. The icon cross-fade and the page dots only run when icons has more than one entry.
 */
package misadex.ira.music.fragments;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import misadex.ira.music.AppTheme;
import misadex.ira.music.Helper;
import misadex.ira.music.LaunchActivity;
import misadex.ira.music.LocaleController;
import misadex.ira.music.R;
import misadex.ira.music.UI;
import misadex.ira.music.VKLoginActivity;
import misadex.ira.music.api.VKApi;

public class LoginFragment extends FragmentBase implements Helper.OnResultActivity{
    /**
     * Body text per page, read by pager position alongside titles and icons and rendered through
     * Html.fromHtml, so it may carry markup.
     */
    private String[] message;
    /**
     * Headings per page; its length is the pager's page count, so message must have at least as
     * many entries.
     */
    private String[] titles;
    /**
     * Row of page-indicator dots; it is created only when icons has more than one entry and stays
     * null otherwise, which is why every use repeats that length check.
     */
    private LinearLayout bottomPages;
    private ViewPager pager;
    /**
     * The two icon views swap roles on each page change: whichever is visible fades out while the
     * other takes the new page's icon and fades in.
     */
    private ImageView introIcon1;
    private ImageView introIcon2;
    /**
     * Icon per page; with more than one entry it must cover every pager index, because the swap
     * reads icons[lastPage] using the pager's current item.
     */
    private int[] icons;
    /**
     * Page whose icon is currently shown; it starts at 0 to match introIcon1, which is loaded with
     * icons[0].
     */
    private int lastPage = 0;
    /**
     * Takes the login button's place once a token is received.
     */
    private ProgressBar progressBar;
    private TextView loginButton;
    private TextView webLoginButton;
    @Override
    public View onViewPage() {
        titles = new String[]{
                "Музыка ВКонтакте"
        };
        message = new String[]{
                "Вся коллекция музыки в одном удобном приложении"
        };
        icons = new int[]{
                R.drawable.intro_misadex
        };
        // Top padding equal to the status bar height keeps the content below the bar; it is
        // skipped when the height is not positive.
        ScrollView scrollView = new ScrollView(getContext());
        if (UI.statusBarHeight > 0) {
            scrollView.setPadding(0, UI.statusBarHeight, 0, 0);
        }
        // Stretches the frame to the full viewport height so the bottom-gravity dots sit at the
        // bottom of the screen even when content is short.
        scrollView.setFillViewport(true);
        FrameLayout frameLayout = new FrameLayout(getContext());
        scrollView.addView(frameLayout, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frameLayout.setBackgroundColor(Color.WHITE);

        FrameLayout topLayout = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        // The views below are placed by fixed top margins from this frame (icon 88dp, heading
        // 224dp, message 266dp, button and spinner 336dp, web button 406dp), so moving one means
        // checking that it does not overlap the others.
        params.setMargins(0, UI.dp(88), 0, 0);
        frameLayout.addView(topLayout, params);

        // Backdrop drawn behind both icon views at the same 120dp size; bringToFront on an icon
        // never lifts it above the icons.
        View iconBackground = new View(getContext());
        iconBackground.setBackgroundResource(R.drawable.loading_bg);
        params = new FrameLayout.LayoutParams(UI.dp(120), UI.dp(120));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        topLayout.addView(iconBackground, params);

        introIcon1 = new ImageView(getContext());
        introIcon1.setImageResource(icons[0]);
        params = new FrameLayout.LayoutParams(UI.dp(120), UI.dp(120));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        topLayout.addView(introIcon1, params);

        // The second icon view starts hidden and empty and gets its image on the first page
        // change.
        introIcon2 = new ImageView(getContext());
        introIcon2.setVisibility(View.GONE);
        params = new FrameLayout.LayoutParams(UI.dp(120), UI.dp(120));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        topLayout.addView(introIcon2, params);

        // The pager is added after topLayout, so it draws over the icon area and takes swipes
        // across the whole frame.
        pager = new ViewPager(getContext());

        pager.setAdapter(new IntroAdapter());

        pager.setPageMargin(0);
        pager.setOffscreenPageLimit(1);
        frameLayout.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (icons.length > 1) {
                    // Runs only once scrolling has stopped or is settling,
                    // not during a drag, so the swap happens once per page change.
                    if (state == ViewPager.SCROLL_STATE_IDLE || state == ViewPager.SCROLL_STATE_SETTLING) {
                        // A swipe that snaps back to the same page ends here, so the fade does not
                        // replay for an unchanged page.
                        if (lastPage == pager.getCurrentItem()) {
                            return;
                        }
                        lastPage = pager.getCurrentItem();
                        ImageView fadeoutImage;
                        ImageView fadeinImage;
                        // The visible view is the outgoing one; this depends on onAnimationEnd
                        // hiding the old view after each swap.
                        if (introIcon1.getVisibility() == View.VISIBLE) {
                            fadeoutImage = introIcon1;
                            fadeinImage = introIcon2;
                        } else {
                            fadeoutImage = introIcon2;
                            fadeinImage = introIcon1;
                        }
                        // Raises the incoming icon above the outgoing one in topLayout so it fades
                        // in on top during the cross-fade.
                        fadeinImage.bringToFront();
                        fadeinImage.setImageResource(icons[lastPage]);
                        // Cancels any fade still running from a quick earlier swipe before the new
                        // pair starts.
                        fadeinImage.clearAnimation();
                        fadeoutImage.clearAnimation();

                        Animation outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.icon_anim_fade_out);
                        outAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Hiding the faded view is what makes the visibility check pick
                                // the right roles on the next page change.
                                fadeoutImage.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        Animation inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.icon_anim_fade_in);
                        inAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Made visible as the fade starts, so both icons show while they
                                // cross-fade.
                                fadeinImage.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        fadeoutImage.startAnimation(outAnimation);
                        fadeinImage.startAnimation(inAnimation);
                    }
                }
            }
        });

        // The spinner shares the login button's 336dp offset and so appears in the same spot when
        // the button is hidden.
        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(View.GONE);
        params = new FrameLayout.LayoutParams(UI.dp(34), UI.dp(34));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(UI.dp(10), UI.dp(336), UI.dp(10), 0);
        frameLayout.addView(progressBar, params);

        loginButton = new TextView(getContext());
        loginButton.setText(LocaleController.getInstance().getString("login_in_vk", R.string.login_in_vk));
        loginButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // The casts require R.drawable.login_button to be a LayerDrawable whose R.id.button_bg
        // layer is a GradientDrawable; otherwise a ClassCastException or NullPointerException
        // occurs here. MULTIPLY tints that layer with the theme's primary colour.
        LayerDrawable layerDrawable = (LayerDrawable) AppTheme.getDrawable(R.drawable.login_button);
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.button_bg);
        gradientDrawable.setColorFilter(AppTheme.colorPrimary(), PorterDuff.Mode.MULTIPLY);
        loginButton.setBackgroundDrawable(layerDrawable);
        loginButton.setTextColor(Color.WHITE);
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First choice is the intent from VKApi.createVKIntent, started through
                // LaunchActivity with request code 10. Any Throwable, such as a ClassCastException
                // when the host is not a LaunchActivity, moves on to VKLoginActivity with the same
                // request code.
                try {
                    ((LaunchActivity)getActivity()).startActivityForResult(VKApi.getInstance().createVKIntent(false), 10);
                }
                catch(Throwable th) {
                    try {
                        ((LaunchActivity) getActivity()).startActivityForResult(new Intent(getContext(), VKLoginActivity.class), 10);
                    } catch (Throwable e) {
                        // Last resort: Helper.startActivityForResult with this fragment as the
                        // receiver, so the result comes back through onActivityResult.
                        Helper.startActivityForResult(new Intent(getContext(), VKLoginActivity.class), LoginFragment.this);
                    }
                }
            }
        });
        loginButton.setPadding(UI.dp(20), UI.dp(12), UI.dp(20), UI.dp(13));
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(UI.dp(10), UI.dp(336), UI.dp(10), 0);
        frameLayout.addView(loginButton, params);

        webLoginButton = new TextView(getContext());
        // Starts hidden; its 406dp margin places it 70dp below the login button.
        webLoginButton.setVisibility(View.GONE);
        webLoginButton.setText(LocaleController.getInstance().getString("login_web", R.string.login_web));
        webLoginButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        webLoginButton.setTextColor(AppTheme.getTextColor());
        webLoginButton.setGravity(Gravity.CENTER);
        webLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same fallback order as the login button, minus the VKApi intent.
                try {
                    ((LaunchActivity)getActivity()).startActivityForResult(new Intent(getContext(), VKLoginActivity.class), 10);
                } catch (Throwable e) {
                    Helper.startActivityForResult(new Intent(getContext(), VKLoginActivity.class), LoginFragment.this);
                }
            }
        });
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(UI.dp(10), UI.dp(406), UI.dp(10), 0);
        frameLayout.addView(webLoginButton, params);

        // Dots are built only for several pages: one 6dp grey oval per icon, each after the first
        // offset by an 8dp left margin.
        if (icons.length > 1) {
            bottomPages = new LinearLayout(getContext());
            bottomPages.setOrientation(LinearLayout.HORIZONTAL);
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            params.setMargins(0, 0, 0, UI.dp(26));
            frameLayout.addView(bottomPages, params);
            for (int a = 0; a < icons.length; a++) {
                FrameLayout view = new FrameLayout(getContext());
                view.setBackgroundResource(R.drawable.oval_gray);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(UI.dp(6), UI.dp(6));
                if (a != 0) {
                    layoutParams.setMargins(UI.dp(8), 0, 0, 0);
                }
                bottomPages.addView(view, layoutParams);
            }
        }

        return scrollView;
    }

    @Override
    public void onConnectApp() {

    }

    @Override
    public void onDisconnectApp() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * Builds each intro page on demand from titles and message; pages keep no state of their own.
     */
    private class IntroAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout frameLayout = new FrameLayout(container.getContext());

            TextView headerTextView = new TextView(container.getContext());
            headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
            headerTextView.setGravity(Gravity.CENTER);
            headerTextView.setTextColor(AppTheme.getTextColor());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(UI.dp(18), UI.dp(224), UI.dp(16), 0);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            frameLayout.addView(headerTextView, layoutParams);

            TextView messageTextView = new TextView(container.getContext());
            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            messageTextView.setGravity(Gravity.CENTER);
            messageTextView.setTextColor(AppTheme.getGrayColor());
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(UI.dp(16), UI.dp(266), UI.dp(16), 0);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            frameLayout.addView(messageTextView, layoutParams);

            // The page frame is added to the container before its texts are set; destroyItem
            // removes the same view.
            container.addView(frameLayout, 0);
            headerTextView.setText(titles[position]);
            messageTextView.setText(Html.fromHtml(message[position]));
            return frameLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * ViewPager calls this as the primary page settles, and it may call it more than once;
         * each call repaints every dot, giving the one at position the loading_bg background and
         * the rest oval_gray.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // This guard must stay in line with the one that creates bottomPages, because
            // bottomPages is null when there is only one icon.
            if (icons.length > 1) {
                int count = bottomPages.getChildCount();
                for (int a = 0; a < count; a++) {
                    View child = bottomPages.getChildAt(a);
                    if (a == position) {
                        child.setBackgroundResource(R.drawable.loading_bg);
                    } else {
                        child.setBackgroundResource(R.drawable.oval_gray);
                    }
                }
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // A null observer is ignored rather than passed on to PagerAdapter.
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity with the
            // view is the match.
            return view.equals(object);
        }

        /**
         * Nothing is saved or restored; pages are rebuilt from the arrays.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
    /**
     * A failed result reopens VKLoginActivity through Helper, so each failure relaunches the login
     * screen. A successful result without an "access_token" extra changes nothing and leaves the
     * buttons in place.
     */
    @Override
    public void onActivityResult(Intent data, boolean failed) {
        if(failed) {
            Helper.startActivityForResult(new Intent(getContext(), VKLoginActivity.class), this);
        }
        else {
            if(data!=null && data.hasExtra("access_token")){
                // The spinner is shown and both buttons are hidden before the token is stored, so
                // no second login can be started while init() runs.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminateDrawable(AppTheme.getDrawable(R.drawable.notification_progress));
                progressBar.setFocusable(false);
                progressBar.setFocusableInTouchMode(false);
                loginButton.setVisibility(View.GONE);
                webLoginButton.setVisibility(View.GONE);
                String token = data.getStringExtra("access_token");
                // user_id falls back to 0 when the extra is missing.
                int user_id = data.getIntExtra("user_id", 0);
                VKApi.getInstance().setLogin(token, user_id, false);
                init();
            }
        }
    }
}
