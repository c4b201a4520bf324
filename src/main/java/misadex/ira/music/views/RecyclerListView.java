/*
 * A GestureDetector watches the touches passing through an item touch listener; on a single tap it
 * finds the row under the finger, plays the click sound and hands the row and its adapter position
 * to the listener.
 */
package misadex.ira.music.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * RecyclerView that reports taps on its rows with the row view and its adapter position.
 */
public class RecyclerListView extends RecyclerView {
    private OnItemClickListener listener;

    public RecyclerListView(Context context) {
        super(context);
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = findChildViewUnder(e.getX(), e.getY());
                // Taps on empty space, or with no listener set, are not consumed.
                if (child == null || listener == null) return false;
                int position = getChildAdapterPosition(child);
                // A row with no adapter position, such as one being removed, gets no click.
                if (position == NO_POSITION) return false;
                child.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                listener.onItemClick(child, position);
                return true;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
                detector.onTouchEvent(event);
                // Always false, so the list never intercepts: rows and scrolling still get every
                // touch while the detector only watches.
                return false;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
