/*
 * Hosts one content view over a black scrim and a thin edge shadow, and lets the user drag the
 * content to the right to dismiss it. setContent builds the child stack and a ViewDragHelper, and
 * the touch overrides feed events to that helper. The helper's callback clamps the drag, moves the
 * shadow and fades the scrim as the content slides, and on release settles the content either back
 * at 0 or off screen at mScreenWidth. computeScroll advances that settle each frame, and when the
 * helper goes idle away from 0 the listener is told to close the screen.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewGroupCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import misadex.ira.music.AppSettings;
import misadex.ira.music.R;
import misadex.ira.music.UI;

public class SwipeBackView extends FrameLayout {

    public SwipeBackView(Context context) {
        super(context);
        init();
    }

    private View view;
    private View shadow;
    private OnSwipeListener mListener;
    private View bgView;

    /**
     * Full display width in pixels, read once in init; used both as the drag limit and as the
     * off-screen target, rather than this view's measured width.
     */
    private int mScreenWidth;

    private ViewDragHelper mDragHelper;
    private boolean mIsLocked = false;

    /**
     * Any exception from the helper is swallowed and leaves shouldIntercept false, so the gesture
     * then stays with the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean shouldIntercept = false;
        if (!mIsLocked) {
            try {
                shouldIntercept = mDragHelper.shouldInterceptTouchEvent(ev);
            } catch (Exception ignored) {}
            if (shouldIntercept && !mIsLocked) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Returning true claims the whole gesture once it reaches this view; an
     * IllegalArgumentException from the helper reports the event as unhandled instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mIsLocked) {
            try {
                mDragHelper.processTouchEvent(ev);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * Tells the framework the children's drawing doesn't overlap, so alpha changes can skip an
     * offscreen layer.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    /**
     * Runs on each drawing pass and needs mDragHelper, so setContent must run before this view is
     * drawn; while the settle is still moving, another frame is requested.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if(mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Drag rules for the content view inside the wrapper frame passed to ViewDragHelper.create.
     */
    private ViewDragHelper.Callback callback = new ViewDragHelper.Callback() {

        // Capture is allowed only while the swipeBack setting is on, read again at each capture
        // attempt.
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return AppSettings.getInstance().swipeBack;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return clamp(left, 0, mScreenWidth);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return mScreenWidth;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            int left = releasedChild.getLeft();

            int finalLeft = 0;
            // A vertical speed over 5 px/s means the release is not treated as a horizontal fling,
            // so only the position test can dismiss.
            boolean upDown = Math.abs(yvel) > 5;

            // A quarter of this view's width: at width 1080 the threshold is 270, so a slow
            // release at left 300 closes and one at left 200 snaps back.
            final int dismissDistance = (int) (0.25f * getWidth());

            // ViewDragHelper reports velocities below the minimum set in setContent as 0, so slow
            // releases fall through to the last branch.
            if(xvel > 0) {
                if(Math.abs(xvel) > 5 && !upDown) {
                    finalLeft = mScreenWidth;
                } else if(left > dismissDistance){
                    finalLeft = mScreenWidth;
                }
            } else if(xvel < 0) {
                if(Math.abs(xvel) > 5 && !upDown) {
                    finalLeft = -mScreenWidth;
                } else if(left < -dismissDistance) {
                    finalLeft = -mScreenWidth;
                }

            } else {
                if (left > dismissDistance) {
                    finalLeft = mScreenWidth;
                } else if (left < -dismissDistance) {
                    finalLeft = -mScreenWidth;
                }
            }


            // finalLeft stays 0 unless a fling or the threshold sends the view fully off screen to
            // the right, so every release ends either closed or snapped back; a leftward target is
            // clamped to 0 like the drag itself.
            mDragHelper.settleCapturedViewAt(clamp(finalLeft, 0, mScreenWidth), releasedChild.getTop());
            invalidate();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);

            // Falls linearly from 1 at left 0 to 0 at left mScreenWidth, e.g. 0.5 at half the
            // screen.
            float scrimOpacity = 1 - (float) left / mScreenWidth;
            applyScrim(scrimOpacity);

            // Keeps the shadow strip 4 px left of the content's leading edge as it moves.
            shadow.setX(left - 4);
        }


        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            switch (state) {
                case ViewDragHelper.STATE_IDLE:
                    // Reached when a settle or drag ends; a non-zero left means the content was
                    // sent off screen, so the listener, which must be set, is told to close.
                    if(view.getLeft() != 0) {
                        mListener.onCloseScreen();
                    }
                    break;
                case ViewDragHelper.STATE_DRAGGING:
                    break;
                case ViewDragHelper.STATE_SETTLING:
                    break;
            }
        }
    };

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Maps opacity 0..1 onto alpha 0..1/3: 1 gives 0.8/2.4 ≈ 0.333, 0.5 gives ≈ 0.167, and 0 gives
     * 0.
     */
    public void applyScrim(float scrimOpacity) {
        float desAlphaRatio = (0.8F * scrimOpacity + 0.0F) / 2.4F;

        bgView.setAlpha(desAlphaRatio);

    }

    private void init() {

        mScreenWidth = getResources().getDisplayMetrics().widthPixels;

    }

    public void setContent(View view, OnSwipeListener listener) {
        // Clears earlier children, so calling again replaces the whole stack and the drag helper.
        removeAllViews();

        this.view = view;
        mListener = listener;

        // Children stack in add order: scrim at the bottom, shadow above it, content frame on top;
        // the scrim starts at 0.8 alpha until the first drag calls applyScrim.
        bgView = new View(getContext());
        bgView.setBackgroundColor(Color.BLACK);
        bgView.setAlpha(0.8f);
        addView(bgView);

        shadow = new View(getContext());
        shadow.setBackgroundResource(R.drawable.layer_shadow);
        addView(shadow, new FrameLayout.LayoutParams(UI.dp(6), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));

        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        frameLayout.addView(view);
        addView(frameLayout);

        final float density = getResources().getDisplayMetrics().density;
        // Flings slower than 400 dp/s, e.g. 1200 px/s at density 3, count as zero velocity on
        // release.
        final float minVel = 400 * density;

        // The helper tracks children of the wrapper frame, so the captured child is the content
        // view itself.
        mDragHelper = ViewDragHelper.create(frameLayout, 1f, callback);
        mDragHelper.setMinVelocity(minVel);
        mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);

        // Keeps multi-touch events from being split between the wrapper's children.
        ViewGroupCompat.setMotionEventSplittingEnabled(frameLayout, false);

    }

    public interface OnSwipeListener {
        void onCloseScreen();
    }
}
