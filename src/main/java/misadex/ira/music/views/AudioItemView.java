/*
 * Builds one audio list row in code: a 64dp-high frame with a play-state icon on the left, either
 * separate title and artist lines or one scrolling combined line with a thin seek bar, a small
 * size/duration/bitrate column, and overlapping more, download and download-progress slots on the
 * right. Callers fill the public views, then call buildAudioTitle once artist and title text are
 * set. setAudioStatus switches the row between idle and active and returns the seek bar only when
 * active. setDownloadStatus toggles the right-hand slot the same way and returns the progress ring
 * only while a download runs.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;

import misadex.ira.music.AppTheme;
import misadex.ira.music.DownloadTask;
import misadex.ira.music.R;

import static misadex.ira.music.UI.dp;

public class AudioItemView extends FrameLayout {

    /**
     * Row height, and also the side of every square slot (status icon, more icon, download icon),
     * so the margins below are written in multiples of it.
     */
    private static final int size = dp(64);
    private SeekBar seekBar;
    public ImageView statusIcon;
    public SimpleTextView title;
    public TextView audioTitle;
    public SimpleTextView artist;
    public TextView audioSize;
    public TextView audioDuration;
    public TextView audioBitrate;
    public ImageView moreIcon;
    public ImageView downloadIcon;
    public CircularProgressBar downloadProgress;

    public AudioItemView(Context context) {
        super(context);

        setClipChildren(false);
        setBackgroundResource(R.drawable.list_selector);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, size));

        statusIcon = new ImageView(context);
        statusIcon.setVisibility(View.GONE);
        statusIcon.setFocusable(false);
        statusIcon.setFocusableInTouchMode(false);
        addView(statusIcon, new FrameLayout.LayoutParams(size, size, Gravity.LEFT));
        statusIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Combined "artist — title" line shown while the track is active
        audioTitle = new TextView(context);
        audioTitle.setTextColor(AppTheme.getTextColor());
        audioTitle.setSelected(false);
        audioTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        audioTitle.setHorizontalFadingEdgeEnabled(true);
        audioTitle.setFadingEdgeLength(dp(10));
        audioTitle.setSingleLine();
        audioTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        audioTitle.setLines(1);
        LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP;
        // The left margin of one slot clears the status icon. The right margin of size plus 56dp,
        // 120dp in all, ends 6dp before the 50dp info column, which sits 64dp from the right edge.
        layoutParams.setMargins(size, dp(12), size + dp(56), 0);
        addView(audioTitle, layoutParams);

        title = new SimpleTextView(context);
        title.setTextColor(AppTheme.getTextColor());
        title.setTextSize(16);
        title.setSelected(false);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP;
        // The idle layout starts at 16dp because the status icon is hidden. setAudioStatus moves
        // this margin to size when the icon is shown for the feed.
        layoutParams.setMargins(dp(16), dp(12), size + dp(56), 0);
        addView(title, layoutParams);

        artist = new SimpleTextView(context);
        artist.setTextSize(14);
        artist.setSelected(false);
        artist.setTextColor(AppTheme.getGrayColor());
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity =  Gravity.BOTTOM;
        layoutParams.setMargins(dp(16), 0, size + dp(56), dp(10));
        addView(artist, layoutParams);

        // Returning false from hasOverlappingRendering lets the framework apply alpha to the view
        // directly, without an offscreen buffer. The info column and the row itself use the same
        // override.
        seekBar = new SeekBar(context) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };

        seekBar.setMinimumHeight(dp(3));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekBar.setClipToOutline(false);
        }
        // Force a thin progress track through ProgressBar's private height fields
        try {
            Field field = ProgressBar.class.getDeclaredField("mMaxHeight");
            field.setAccessible(true);
            field.set(seekBar, dp(3));
            field = ProgressBar.class.getDeclaredField("mMinHeight");
            field.setAccessible(true);
            field.set(seekBar, dp(3));
        } catch (Throwable ignore) {}

        // If the reflective lookup above failed, the bar keeps its platform height and setup
        // simply continues here. Progress starts at 6 out of a range of 100.
        seekBar.setProgress(6);
        seekBar.setMax(100);
        seekBar.setFocusable(false);
        seekBar.setFocusableInTouchMode(false);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        // The bar runs from 48dp in from the left, under the right part of the status icon, to
        // 96dp from the right, and sits 14dp above the bottom edge.
        layoutParams.setMargins(size - dp(16), 0, size + dp(32), dp(14));
        addView(seekBar, layoutParams);

        moreIcon = new ImageView(context);
        moreIcon.setImageDrawable(AppTheme.getDrawable(R.drawable.audio_more));
        moreIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        moreIcon.setBackgroundResource(R.drawable.list_selector);
        // moreIcon, downloadIcon and the progress ring all anchor to the same 64dp right-hand slot
        // and overlap, so visibility decides which one shows.
        addView(moreIcon, new FrameLayout.LayoutParams(size, size, Gravity.RIGHT));

        downloadIcon = new ImageView(context);
        downloadIcon.setVisibility(View.GONE);
        downloadIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        downloadIcon.setBackgroundResource(R.drawable.list_selector);
        addView(downloadIcon, new FrameLayout.LayoutParams(size, size, Gravity.RIGHT));

        downloadProgress = new CircularProgressBar(context);
        // 64 minus 24 gives a 40dp ring, and the 12dp margins on each side center it in the 64dp
        // slot.
        layoutParams = new LayoutParams(size - dp(24), size - dp(24), Gravity.RIGHT);
        layoutParams.setMargins(dp(12), dp(12), dp(12), dp(12));
        addView(downloadProgress, layoutParams);

        LinearLayout layout = new LinearLayout(context) {
            @Override public boolean hasOverlappingRendering() {
                return false;
            }
        };
        layout.setOrientation(LinearLayout.VERTICAL);
        layoutParams = new FrameLayout.LayoutParams(dp(50), size, Gravity.RIGHT);
        // A right margin of size puts the 50dp column directly left of the more slot. The 10dp top
        // margin lowers its three 11dp lines toward the middle of the row.
        layoutParams.setMargins(0, dp(10), size, 0);
        addView(layout, layoutParams);

        audioSize = new TextView(context);
        audioSize.setText("");
        audioSize.setGravity(Gravity.CENTER);
        audioSize.setTextColor(AppTheme.getGrayColor());
        audioSize.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        layout.addView(audioSize);

        audioDuration = new TextView(context);
        audioDuration.setGravity(Gravity.CENTER);
        audioDuration.setTextColor(AppTheme.getGrayColor());
        audioDuration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        layout.addView(audioDuration);

        audioBitrate = new TextView(context);
        audioBitrate.setText("");
        audioBitrate.setGravity(Gravity.CENTER);
        audioBitrate.setTextColor(AppTheme.getGrayColor());
        audioBitrate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        layout.addView(audioBitrate);
    }

    /**
     * Joins the current artist and title text into one line for audioTitle, so it must run after
     * both are set; for example, artist "A" and title "B" give "A — B". Only the separator and
     * title part gets the gray color, 14dp size and sans-serif face, while the artist part keeps
     * audioTitle's 16dp text and color.
     */
    public void buildAudioTitle() {
        SpannableStringBuilder ssb = new SpannableStringBuilder(artist.getText());
        Spannable ss = Spannable.Factory.getInstance()
                .newSpannable(" \u2014 " + title.getText());
        ss.setSpan(new ForegroundColorSpan(AppTheme.getGrayColor()),
                0, ss.length(), 0);
        ss.setSpan(new AbsoluteSizeSpan(14, true),
                0, ss.length(), 0);
        ss.setSpan(new TypefaceSpan("sans-serif"),
                0, ss.length(), 0);
        ssb.append(ss);
        audioTitle.setText(ssb);
    }

    /**
     * STATUS_DEFAULT shows the download icon, hides the ring and returns null. Any other status
     * shows the ring. STATUS_DOWNLOAD seeds the ring from the shared DownloadTask.PROGRESS value
     * and returns it so the caller can keep updating it; every other status resets it to 0 and
     * returns null.
     */
    public CircularProgressBar setDownloadStatus(int status) {
        if (status == DownloadTask.STATUS_DEFAULT) {
            downloadIcon.setVisibility(View.VISIBLE);
            downloadProgress.setVisibility(View.GONE);
        } else {
            downloadProgress.setVisibility(View.VISIBLE);
            downloadIcon.setVisibility(View.GONE);
            if (status == DownloadTask.STATUS_DOWNLOAD) {
                downloadProgress.setProgress(DownloadTask.PROGRESS, false);
                return downloadProgress;
            } else {
                downloadProgress.setProgress(0, false);
            }
        }
        return null;
    }

    /**
     * Any nonzero status switches the row to the active layout and returns the seek bar for the
     * caller to drive. Zero restores the idle layout and returns null, with fromFeed deciding
     * whether the play icon stays visible.
     */
    public SeekBar setAudioStatus(int status, boolean fromFeed) {
        if (status != 0) {
            seekBar.setLayerType(LAYER_TYPE_SOFTWARE, null);
            // The progress drawable is fetched fresh from AppTheme and tinted on every active call
            // before it is set on the bar.
            LayerDrawable layerDrawable = (LayerDrawable) AppTheme.getDrawable(R.drawable.progress_audio_attach);
            ClipDrawable progressLayer = (ClipDrawable) layerDrawable.findDrawableByLayerId(android.R.id.progress);
            progressLayer.setColorFilter(AppTheme.colorPrimary(), PorterDuff.Mode.MULTIPLY);
            ClipDrawable secondaryProgressLayer = (ClipDrawable) layerDrawable.findDrawableByLayerId(android.R.id.secondaryProgress);
            // Masks off the alpha of the primary color, formats its six remaining hex digits and
            // prefixes 80 as the new alpha; a primary of 0xFF2196F3 yields "#802196F3". The
            // background layer below gets the same tint.
            secondaryProgressLayer.setColorFilter(Color.parseColor("#80" + String.format("%06X", 0xFFFFFF & AppTheme.colorPrimary())),
                    PorterDuff.Mode.MULTIPLY);
            GradientDrawable backgroundLayer = (GradientDrawable) layerDrawable.findDrawableByLayerId(android.R.id.background);
            backgroundLayer.setColorFilter(Color.parseColor("#80" + String.format("%06X", 0xFFFFFF & AppTheme.colorPrimary())),
                    PorterDuff.Mode.MULTIPLY);
            seekBar.setProgressDrawable(layerDrawable);
            seekBar.setThumb(AppTheme.getDrawable(R.drawable.audio_slider));
            seekBar.setThumbOffset(dp(11));
            statusIcon.setVisibility(View.VISIBLE);
            title.setVisibility(View.GONE);
            artist.setVisibility(GONE);
            seekBar.setVisibility(View.VISIBLE);
            audioTitle.setVisibility(View.VISIBLE);
            audioTitle.setSelected(true);
            // Statuses 1 and 2 both show the pause icon and 3 shows play; any other nonzero value
            // keeps whatever icon was already set.
            switch (status) {
                case 1:
                    statusIcon.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_attach_audio_pause));
                    break;
                case 2:
                    statusIcon.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_attach_audio_pause));
                    break;
                case 3:
                    statusIcon.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_attach_audio_play));
                    break;
            }
            return seekBar;
        }
        if (fromFeed) {
            audioTitle.setSelected(false);
            title.setVisibility(View.VISIBLE);
            audioTitle.setVisibility(View.GONE);
            artist.setVisibility(View.VISIBLE);
            statusIcon.setImageDrawable(AppTheme.getDrawable(R.drawable.ic_attach_audio_play));
            seekBar.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
            // Title and artist shift right by size so they clear the visible play icon. Their
            // layout params are changed in place and set back so the new margins take effect.
            LayoutParams layoutParams = (LayoutParams) title.getLayoutParams();
            layoutParams.setMargins(size, dp(12), size + dp(56), 0);
            title.setLayoutParams(layoutParams);
            layoutParams = (LayoutParams) artist.getLayoutParams();
            layoutParams.setMargins(size, 0, size + dp(56), dp(10));
            artist.setLayoutParams(layoutParams);
        } else {
            audioTitle.setSelected(false);
            title.setVisibility(View.VISIBLE);
            audioTitle.setVisibility(View.GONE);
            artist.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.GONE);
            statusIcon.setVisibility(GONE);
            LayoutParams layoutParams = (LayoutParams) title.getLayoutParams();
            // With the icon gone, the text returns to the same 16dp left margin it had after the
            // constructor.
            layoutParams.setMargins(dp(16), dp(12), size + dp(56), 0);
            title.setLayoutParams(layoutParams);
            layoutParams = (LayoutParams) artist.getLayoutParams();
            layoutParams.setMargins(dp(16), 0, size + dp(56), dp(10));
            artist.setLayoutParams(layoutParams);
        }
        return null;
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
