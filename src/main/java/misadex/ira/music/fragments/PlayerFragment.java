/*
 * Builds the full-screen player screen and keeps it in step with the shared VKPlayer singleton: a
 * swipeable cover pager, a seek bar with elapsed and remaining labels, title and artist lines, a
 * row of five control buttons and a row of four option buttons. onViewPage creates every view and
 * ends with updatePlayer, which copies the player's state (play state, texts, duration, active
 * index, option flags) onto them. User actions call VKPlayer or AppCenter directly, while
 * AppCenter events registered in onConnectApp come back through onEvent to refresh the views. The
 * flag isUserSeekBar is shared between the seek listener and onEvent so a drag is not overwritten
 * by playback ticks. The views must exist before events arrive, since the handlers use the fields
 * without null checks.
 */
package misadex.ira.music.fragments;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;

import misadex.ira.music.AppCenter;
import misadex.ira.music.AppTheme;
import misadex.ira.music.Application;
import misadex.ira.music.Helper;
import misadex.ira.music.R;
import misadex.ira.music.UI;
import misadex.ira.music.api.VKApi;
import misadex.ira.music.api.VKPlayer;
import misadex.ira.music.api.models.VKAudio;
import misadex.ira.music.audioinfo.AudioInfo;

public class PlayerFragment extends FragmentBase implements AppCenter.AppListener {

    private TextView title;
    private TextView artist;
    private SeekBar seekBar;
    private ImageView[] controlButtons;
    private ViewPager viewPager;

    private ImageView[] optionButtons;
    /**
     * Static, so each fragment instance shares these three drawables; updatePlayer sets the colour
     * filter on the drawable object itself, so the tint stays between instances until it is set
     * again.
     */
    private static final Drawable iconReplay = ContextCompat.getDrawable(Application.context, R.drawable.player_replay);
    private static final Drawable iconShuffle = ContextCompat.getDrawable(Application.context, R.drawable.player_shuffle);
    private static final Drawable iconBroadcast = ContextCompat.getDrawable(Application.context, R.drawable.player_broadcast);

    /**
     * True while the user drags the seek bar; onEvent skips progress updates from playback while
     * it is set.
     */
    private boolean isUserSeekBar;

    /**
     * Copies the player's current state onto the views; it is called at the end of onViewPage,
     * after each option toggle and on UPDATE_AUDIO.
     */
    private void updatePlayer() {
        // The adapter refresh is guarded on its own so a failure here does not stop the rest of
        // the update.
        try {
            viewPager.getAdapter().notifyDataSetChanged();
        } catch (Throwable e) {}
        try {
            VKAudio audio = VKPlayer.getInstance().activeAudio;

            // Status 3 shows the play icon, every other status the pause icon; the click handler
            // of the same button uses the same test to choose play() or pause().
            if (VKPlayer.getInstance().status == 3)
                controlButtons[2].setImageDrawable(AppTheme.getDrawable(R.drawable.player_play));
            else
                controlButtons[2].setImageDrawable(AppTheme.getDrawable(R.drawable.player_pause));

            title.setText(audio.title);
            artist.setText(audio.artist);
            seekBar.setMax(VKPlayer.getInstance().getDuration());
            // Moving the pager to activeIndex makes onPageSelected fire with a position equal to
            // activeIndex, so it calls neither next() nor prev() and no loop starts.
            if(VKPlayer.getInstance().activeIndex != -1 && viewPager.getCurrentItem() != VKPlayer.getInstance().activeIndex)
                viewPager.setCurrentItem(VKPlayer.getInstance().activeIndex, true);

            // Each flag that is on tints its icon with the primary colour, and a flag that is off
            // tints it with the text colour; MULTIPLY keeps the icon's shape and alpha.
            if(VKPlayer.getInstance().isReplay)
                optionButtons[0].getDrawable().setColorFilter(AppTheme.colorPrimary(), PorterDuff.Mode.MULTIPLY);
            else
                optionButtons[0].getDrawable().setColorFilter(AppTheme.getTextColor(), PorterDuff.Mode.MULTIPLY);

            if(VKPlayer.getInstance().isShuffle)
                optionButtons[1].getDrawable().setColorFilter(AppTheme.colorPrimary(), PorterDuff.Mode.MULTIPLY);
            else
                optionButtons[1].getDrawable().setColorFilter(AppTheme.getTextColor(), PorterDuff.Mode.MULTIPLY);

            if(VKPlayer.getInstance().isBroadcast)
                optionButtons[2].getDrawable().setColorFilter(AppTheme.colorPrimary(), PorterDuff.Mode.MULTIPLY);
            else
                optionButtons[2].getDrawable().setColorFilter(AppTheme.getTextColor(), PorterDuff.Mode.MULTIPLY);

        } catch (Throwable e) {
            // Any failure in the update, for example when there is no active audio, closes the
            // fragment instead of showing a half-filled player.
            finish();
        }
    }

    @Override
    public View onViewPage() {
        // Called once per page build: it reports the screen, resets the drag flag and returns the
        // root view, whose children are stacked vertically.
        Application.sendAnalytics("PlayerFragment", "app://player");
        isUserSeekBar = false;
        // Returning false from hasOverlappingRendering lets the framework apply alpha to this
        // layout without drawing it to an offscreen buffer first.
        LinearLayout layout = new LinearLayout(getContext()) {

            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }

        };
        layout.setOrientation(LinearLayout.VERTICAL);

        viewPager = new ViewPager(getContext()) {

            // Mirrors the last value a child passed to requestDisallowInterceptTouchEvent, which
            // dispatchTouchEvent reads.
            private boolean mIsDisallowIntercept = false;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // Any throwable from the default interception is treated as "do not intercept", so
                // the event goes on to the child instead of crashing.
                boolean intercept = false;
                try {
                    intercept = super.onInterceptTouchEvent(event);
                } catch (Throwable e) {}
                return intercept;
            }

            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                mIsDisallowIntercept = disallowIntercept;
                super.requestDisallowInterceptTouchEvent(disallowIntercept);
            }

            @Override
            public boolean dispatchTouchEvent(@NonNull MotionEvent event){
                boolean dispatchTouchEvent;
                // With more than one pointer down while a child has blocked interception,
                // interception is re-allowed just for this event and blocked again afterwards, so
                // the pager can still act on multi-touch input.
                if(event.getPointerCount() > 1 && mIsDisallowIntercept) {
                    requestDisallowInterceptTouchEvent(false);
                    dispatchTouchEvent = super.dispatchTouchEvent(event);
                    requestDisallowInterceptTouchEvent(true);
                } else {
                    dispatchTouchEvent = super.dispatchTouchEvent(event);
                }
                return dispatchTouchEvent;
            }

        };
        // The adapter reads its page count and contents from VKPlayer each time it is asked, so
        // the pages follow the player's audio list.
        viewPager.setAdapter(new PlayerPagerAdapter());
        viewPager.setBackgroundColor(Color.parseColor("#BDBDBD"));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if(positionOffset >= VKPlayer.getInstance().getAudios().size() ) {
                    viewPager.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping moves the player one step: with activeIndex 2, selecting page 3 calls
                // next() and page 1 calls prev(); a jump of several pages still moves only one
                // step, and updatePlayer later moves the pager to the new activeIndex.
                if(VKPlayer.getInstance().activeIndex != position) {
                    if(VKPlayer.getInstance().activeIndex < position)
                        VKPlayer.getInstance().next();
                    else
                        VKPlayer.getInstance().prev();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Weight 1 makes the cover area take all height left over by the fixed-height rows below
        // it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f);
        params.setMargins(0, 0, 0, UI.dp(6));


        FrameLayout coverLayout = new FrameLayout(getContext());
        coverLayout.addView(viewPager);

        // A 30dp button in the top-left corner over the cover; the top margin adds the status bar
        // height so it sits below the status bar.
        View hide = new View(getContext());
        hide.setBackgroundResource(R.drawable.ic_music_minimize_32dp);
        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish();}
        });

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(UI.dp(30), UI.dp(30), Gravity.LEFT | Gravity.TOP);
        frameParams.setMargins(UI.dp(12), UI.dp(12) + UI.statusBarHeight, 0, 0);
        coverLayout.addView(hide, frameParams);

        layout.addView(coverLayout, params);

        FrameLayout durations = new FrameLayout(getContext());
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(40));
        // The negative top margin pulls the seek bar row 17dp up so it overlaps the bottom edge of
        // the cover.
        params.setMargins(0, -UI.dp(17), 0, 0);
        layout.addView(durations, params);

        RelativeLayout progressMusic = new RelativeLayout(getContext());
        durations.addView(progressMusic, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // With 20dp padding and -10dp margins, the seek bar track starts about 10dp inside each
        // edge; these 14dp strips, 10.45dp below the bar's top, sit at each edge of the row next
        // to the track, one at the left and one at the right.
        View leftSpace = new View(getContext());
        leftSpace.setBackgroundColor(Color.parseColor("#528bcc"));
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(UI.dp(14), UI.dp(2.9f));
        relativeParams.setMargins(0, UI.dp(10.45f), 0, 0);
        relativeParams.addRule(RelativeLayout.ALIGN_TOP, R.id.seekBar);
        progressMusic.addView(leftSpace, relativeParams);

        View rightSpace = new View(getContext());
        rightSpace.setBackgroundColor(Color.parseColor("#e6e6e6"));
        relativeParams = new RelativeLayout.LayoutParams(UI.dp(14), UI.dp(2.9f));
        relativeParams.setMargins(0, UI.dp(10.45f), 0, 0);
        relativeParams.addRule(RelativeLayout.ALIGN_TOP, R.id.seekBar);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        progressMusic.addView(rightSpace, relativeParams);

        seekBar = new SeekBar(getContext());
        seekBar.setMinimumHeight(UI.dp(2.9f));
        // Writes the platform ProgressBar's private height fields so the track is 2.9dp high; if
        // the fields cannot be found or set, the bar keeps its default height.
        try {
            Field fld = ProgressBar.class.getDeclaredField("mMaxHeight");
            fld.setAccessible(true);
            fld.set(seekBar, UI.dp(2.9f));
            fld = ProgressBar.class.getDeclaredField("mMinHeight");
            fld.setAccessible(true);
            fld.set(seekBar, UI.dp(2.9f));

        } catch (Throwable e) {}
        seekBar.setProgressDrawable(AppTheme.getDrawable(R.drawable.progress_player));
        // Not focusable, so the seek bar never takes focus.
        seekBar.setFocusable(false);
        seekBar.setFocusableInTouchMode(false);
        seekBar.setThumb(AppTheme.getDrawable(R.drawable.ic_music_progress_thumb_24dp));
        seekBar.setPadding(UI.dp(20), 0, UI.dp(20), 0);
        // setSplitTrack exists only from Lollipop; turning it off draws the track under the thumb
        // without a gap.
        if(android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.LOLLIPOP)
            seekBar.setSplitTrack(false);
        // The fixed id lets the two edge strips align to the bar with ALIGN_TOP.
        seekBar.setId(R.id.seekBar);
        // The max is set before the position, so a position past the default max of 100 is kept.
        seekBar.setMax(VKPlayer.getInstance().getDuration());
        seekBar.setProgress(VKPlayer.getInstance().currentDuration);
        relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeParams.setMargins(-UI.dp(10), 0, -UI.dp(10), 0);
        progressMusic.addView(seekBar, relativeParams);

        final TextView duration = new TextView(getContext());
        duration.setPadding(UI.dp(12), 0, 0, 0);
        duration.setTextColor(AppTheme.getGrayColor());
        duration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        duration.setText("00:00");
        durations.addView(duration, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));

        final TextView durationEnd = new TextView(getContext());
        durationEnd.setPadding(0, 0, UI.dp(12), 0);
        durationEnd.setTextColor(AppTheme.getGrayColor());
        durationEnd.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        durationEnd.setText("00:00");
        durations.addView(durationEnd, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While status is 1 the bar is pinned at 0 and the time labels are not updated;
                // the nested call to setProgress(0) arrives with the same value, so it does not
                // repeat.
                if (VKPlayer.getInstance().status == 1) {
                    seekBar.setProgress(0);
                }
                else {
                    try {
                        duration.setText(Helper.duration(progress));
                        // The right label shows time left as the absolute gap to the duration:
                        // progress 30 with duration 180 passes 150, and progress 200 with duration
                        // 180 passes 20.
                        durationEnd.setText("-" + Helper.duration(Math.abs(progress - VKPlayer.getInstance().getDuration())));
                    } catch (Throwable e) {}
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Set at the start of a drag so playback ticks in onEvent do not move the thumb
                // under the user's finger.
                isUserSeekBar = true;
            }

           @Override
           public void onStopTrackingTouch(SeekBar seekBar) {
               // The seek is sent to the player only when the finger is lifted, not on each
               // progress change during the drag.
               VKPlayer.getInstance().setCurrentDuration(seekBar.getProgress());
               isUserSeekBar = false;
           }
        });


        title = new TextView(getContext());
        title.setGravity(Gravity.LEFT);
        title.setTextColor(AppTheme.getTextColor());
        title.setSingleLine(true);
        title.setPadding(UI.dp(12), UI.dp(8), 0, 0);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        layout.addView(title);

        artist = new TextView(getContext());
        artist.setGravity(Gravity.LEFT);
        artist.setTextColor(AppTheme.getGrayColor());
        artist.setSingleLine(true);
        artist.setPadding(UI.dp(12), UI.dp(6), 0, 0);
        artist.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        layout.addView(artist);

        LinearLayout buttonsView = new LinearLayout(getContext());
        int heightButtons = UI.dp(76);
        layout.addView(buttonsView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightButtons));
        buttonsView.setOrientation(LinearLayout.HORIZONTAL);

        // Index 2 gets no image here; updatePlayer sets the play or pause icon at the end of
        // onViewPage.
        controlButtons = new ImageView[5];
        controlButtons[0] = new ImageView(getContext());
        controlButtons[0].setBackgroundResource(R.drawable.list_selector);
        controlButtons[0].setImageDrawable(AppTheme.getDrawable(R.drawable.player_share));
        controlButtons[0].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        controlButtons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no active audio the access fails and the share event is not sent.
                try {
                    AppCenter.getInstance().sendEvent(AppCenter.SHARE_ITEM,
                            VKPlayer.getInstance().activeAudio.getItemId(),
                            VKPlayer.getInstance().activeAudio, null);
                } catch (Throwable e) {}
            }
        });
        buttonsView.addView(controlButtons[0], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                heightButtons, 1.0f));

        controlButtons[1] = new ImageView(getContext());
        controlButtons[1].setBackgroundResource(R.drawable.list_selector);
        controlButtons[1].setImageDrawable(AppTheme.getDrawable(R.drawable.player_prev));
        controlButtons[1].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        controlButtons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VKPlayer.getInstance().prev();
            }
        });
        buttonsView.addView(controlButtons[1], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                heightButtons, 1.0f));

        controlButtons[2] = new ImageView(getContext());
        controlButtons[2].setBackgroundResource(R.drawable.list_selector);
        controlButtons[2].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        controlButtons[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same status 3 test as in updatePlayer, so the action matches the icon shown.
                if (VKPlayer.getInstance().status == 3) {
                    VKPlayer.getInstance().play();
                } else {
                    VKPlayer.getInstance().pause();
                }
            }
        });
        buttonsView.addView(controlButtons[2], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                heightButtons, 1.0f));


        controlButtons[3] = new ImageView(getContext());
        controlButtons[3].setBackgroundResource(R.drawable.list_selector);
        controlButtons[3].setImageDrawable(AppTheme.getDrawable(R.drawable.player_next));
        controlButtons[3].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        controlButtons[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VKPlayer.getInstance().next();
            }
        });
        buttonsView.addView(controlButtons[3], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                heightButtons, 1.0f));

        controlButtons[4] = new ImageView(getContext());
        controlButtons[4].setBackgroundResource(R.drawable.list_selector);
        controlButtons[4].setImageDrawable(AppTheme.getDrawable(R.drawable.player_playlist));
        controlButtons[4].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        controlButtons[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(PlaylistFragment.newInstance());
            }
        });
        buttonsView.addView(controlButtons[4], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                heightButtons, 1.0f));

        LinearLayout optionButtonsView = new LinearLayout(getContext());
        layout.addView(optionButtonsView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightButtons));

        // Indices 0 to 2 are the toggles that updatePlayer tints; index 3 keeps its untinted theme
        // drawable.
        optionButtons = new ImageView[4];
        optionButtons[0] = new ImageView(getContext());
        optionButtons[0].setBackgroundResource(R.drawable.list_selector);
        optionButtons[0].setImageDrawable(iconReplay);
        optionButtons[0].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        optionButtons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the shared player flag, then redraws so the tint shows the new value.
                VKPlayer.getInstance().isReplay = !VKPlayer.getInstance().isReplay;
                updatePlayer();
            }
        });
        optionButtonsView.addView(optionButtons[0], new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, heightButtons, 1.0f));

        optionButtons[1] = new ImageView(getContext());
        optionButtons[1].setBackgroundResource(R.drawable.list_selector);
        optionButtons[1].setImageDrawable(iconShuffle);
        optionButtons[1].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        optionButtons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VKPlayer.getInstance().isShuffle = !VKPlayer.getInstance().isShuffle;
                updatePlayer();
            }
        });
        optionButtonsView.addView(optionButtons[1], new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, heightButtons, 1.0f));

        optionButtons[2] = new ImageView(getContext());
        optionButtons[2].setBackgroundResource(R.drawable.list_selector);
        optionButtons[2].setImageDrawable(iconBroadcast);
        optionButtons[2].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        optionButtons[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The flag is flipped first; when it is on, the active audio's owner_id and id
                    // are passed to setBroadcast, and when it is off, 0 and 0 are passed.
                    VKPlayer.getInstance().isBroadcast = !VKPlayer.getInstance().isBroadcast;
                    if (VKPlayer.getInstance().isBroadcast)
                        VKApi.getInstance().setBroadcast(VKPlayer.getInstance().activeAudio.owner_id, VKPlayer.getInstance().activeAudio.id);
                    else
                        VKApi.getInstance().setBroadcast(0, 0);
                    updatePlayer();
                } catch (Throwable e) {}
            }
        });
        optionButtonsView.addView(optionButtons[2], new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, heightButtons, 1.0f));

        optionButtons[3] = new ImageView(getContext());
        optionButtons[3].setBackgroundResource(R.drawable.list_selector);
        optionButtons[3].setImageDrawable(AppTheme.getDrawable(R.drawable.player_menu));
        optionButtons[3].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        optionButtons[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    boolean isFile = VKPlayer.getInstance().activeAudio.isFile;
                    // Sends the active audio to the AUDIO_DIALOG event; if there is no active
                    // audio the event is not sent.
                    AppCenter.getInstance().sendEvent(AppCenter.AUDIO_DIALOG, VKPlayer.getInstance().activeAudio);
                } catch (Throwable e) {}
            }
        });
        optionButtonsView.addView(optionButtons[3], new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, heightButtons, 1.0f));

        // Fills the views with the current state once, before the first event arrives.
        updatePlayer();

        return layout;
    }

    /**
     * Passes false to playerVisible while this screen is connected and subscribes to three
     * AppCenter ids; onDisconnectApp undoes both, so the two lists must stay the same.
     */
    @Override
    public void onConnectApp() {
        playerVisible(false);
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_AUDIO);
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_PLAYER_DURATION);
        AppCenter.getInstance().addObserver(this, AppCenter.DOWNLOAD_PROGRESS);
    }

    @Override
    public void onDisconnectApp() {
        // Refreshes the pager before leaving so its pages are rebuilt from the player's current
        // list.
        try {viewPager.getAdapter().notifyDataSetChanged();
        }catch (Throwable e){}
        playerVisible(true);
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_AUDIO);
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_PLAYER_DURATION);
        AppCenter.getInstance().removeObserver(this, AppCenter.DOWNLOAD_PROGRESS);
    }

    @Override
    public void onPause() {
        // The same pager refresh as on disconnect, done before the fragment pauses.
        try {viewPager.getAdapter().notifyDataSetChanged();
        }catch (Throwable e){}
        super.onPause();
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    public static PlayerFragment newInstance() {
        return new PlayerFragment();
    }

    @Override
    public void onEvent(final int id, final Object... args) {
        // The handling is deferred through UI.post, so view changes happen inside the posted
        // runnable instead of inside the caller.
        UI.post(new Runnable() {
            @Override
            public void run() {
                // Only UPDATE_AUDIO and UPDATE_PLAYER_DURATION are acted on; any other id,
                // including DOWNLOAD_PROGRESS, does nothing.
                if(id == AppCenter.UPDATE_AUDIO) {
                    updatePlayer();
                    try {
                        viewPager.getAdapter().notifyDataSetChanged();
                    } catch (Throwable e) {
                    }
                } else if(id == AppCenter.UPDATE_PLAYER_DURATION) {
                    // Progress from playback is skipped while the user is dragging, so the thumb
                    // stays where the finger holds it.
                    if(!isUserSeekBar)
                        seekBar.setProgress(VKPlayer.getInstance().getCurrentDuration());
                }
            }
        });
    }

    /**
     * Makes one page per entry in the player's audio list; each page shows the cover when one is
     * known for that audio, or else its artist and title on a dark background.
     */
    class PlayerPagerAdapter extends android.support.v4.view.PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            // If the list shrank after the pager asked for this position, a refresh is requested
            // and a bare view is returned without adding it to the container.
            if (position >= getCount()) {
                notifyDataSetChanged();
                view = new View(container.getContext());
            } else {
                FrameLayout layout = new FrameLayout(container.getContext());
                view = layout;
                layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                layout.setBackgroundColor(Color.parseColor("#374552"));
                layout.removeAllViews();
                try {
                    VKAudio audio = VKPlayer.getInstance().getAudios().get(position);
                    Bitmap bigCover = null;
                    AudioInfo audioInfo = VKPlayer.getInstance().audioInfo;
                    // The cached audioInfo is used only when its item id matches this page's
                    // audio, so only the page of the loaded track can show a cover and the other
                    // pages fall back to text.
                    if(audioInfo != null) {
                        if(!audioInfo.getItemId().equals(audio.getItemId()))
                            audioInfo = null;
                    }
                    if(audioInfo != null)
                        bigCover = audioInfo.getCover();

                    if (bigCover == null) {
                        // With no cover, the centred 18dp line shows audio.artist and the lower
                        // 17dp line shows audio.title.
                        TextView artistView = new TextView(container.getContext());
                        artistView.setText(audio.artist);
                        artistView.setTextColor(Color.WHITE);
                        artistView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        artistView.setGravity(Gravity.CENTER);
                        layout.addView(artistView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                        TextView titleView = new TextView(container.getContext());
                        titleView.setText(audio.title);
                        titleView.setTextColor(Color.WHITE);
                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                        titleView.setGravity(Gravity.CENTER);
                        titleView.setSingleLine(true);
                        titleView.setPadding(UI.dp(16), UI.dp(48), UI.dp(16), 0);
                        layout.addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
                        ImageView cover = new ImageView(container.getContext());
                        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        cover.setImageBitmap(bigCover);
                        layout.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }

                } catch (Throwable e) {}
                // Adds the page at index 0 of the container, and the same view object is returned
                // as the page key.
                container.addView(view, 0);
            }
            return view;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Read from the player on each call, so adding or removing audios changes the page
            // count at the next refresh.
            return VKPlayer.getInstance().getAudios().size();
        }

        @Override
        public int getItemPosition(Object object) {
            // rebuilds the pages on notifyDataSetChanged, so a cover read later shows
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // Each page view is its own key, so it can be removed directly.
            container.removeView((View) view);
        }

        /**
         * Together with saveState returning null, the pager keeps no saved state; pages are always
         * rebuilt from the player.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        @Override
        public Parcelable saveState() {return null;}

        @Override
        public boolean isViewFromObject(View view, Object key) {
            // Matches the view-as-key rule used by instantiateItem and destroyItem.
            return view.equals(key);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Null observers are ignored here rather than passed on to the base class.
            if (observer != null) super.unregisterDataSetObserver(observer);

        }
    }

}
