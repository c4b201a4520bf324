/*
 * Draws a download ring: a faint full circle as the track and an arc in the theme colour for the
 * percent. setProgress clamps the value, then either animates progress upward over 300 ms or sets
 * it at once; onDraw reads progress on every frame.
 */
package misadex.ira.music.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import misadex.ira.music.AppTheme;
import misadex.ira.music.UI;

/**
 * Download progress: a faint ring with an arc for the percent done, from the top clockwise.
 */
public class CircularProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float progress = 0;
    private ValueAnimator animator;

    public CircularProgressBar(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(UI.dp(2.5f));
    }

    public void setProgress(int percent, boolean animate) {
        // Clamped to 0..100; 150 becomes 100 and -5 becomes 0.
        float target = Math.max(0, Math.min(100, percent));
        // A running animation is cancelled first, so two animators never write progress together.
        if (animator != null) animator.cancel();
        // Only rises animate; a drop, such as a reset to 0, is applied at once.
        if (animate && target > progress) {
            animator = ValueAnimator.ofFloat(progress, target);
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            progress = target;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the stroke plus 1dp so the stroke is not cut at the view edges.
        float inset = paint.getStrokeWidth() / 2 + UI.dp(1);
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        int color = AppTheme.colorPrimary();
        // Same colour with alpha 0x33 for the track.
        paint.setColor(color & 0x00ffffff | 0x33000000);
        canvas.drawOval(rect, paint);
        paint.setColor(color);
        // -90 degrees starts at the top; the sweep is 360 * progress / 100, so 25 gives 90
        // degrees.
        canvas.drawArc(rect, -90, 360 * progress / 100, false, paint);
    }
}
