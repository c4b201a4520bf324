/*
 * Shows the player's current audio queue in a vertical list under an action bar and lets the user
 * reorder it by dragging. onViewPage builds the views and fills the adapter from VKPlayer. The
 * right bar icon toggles adapter.isSwap, and TouchHelperCallback allows long-press drags only
 * while that flag is on. Each drag step moves the row in the adapter only; when the drag ends, the
 * whole move is committed once to the adapter and to VKPlayer. AppCenter events received between
 * onConnectApp and onDisconnectApp refresh single rows by audio id.
 */
package misadex.ira.music.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import misadex.ira.music.AppCenter;
import misadex.ira.music.AppTheme;
import misadex.ira.music.Application;
import misadex.ira.music.R;
import misadex.ira.music.adapters.MainAdapter;
import misadex.ira.music.api.VKPlayer;
import misadex.ira.music.views.ActionBar;

public class PlaylistFragment extends FragmentBase implements AppCenter.AppListener {

    private RecyclerView list;
    private ActionBar bar;
    private MainAdapter adapter;

    @Override
    public View onViewPage() {
        Application.sendAnalytics("PlaylistFragment", "app://playlist");

        FrameLayout layout = new FrameLayout(getContext());

        list = new RecyclerView(getContext());
        // Item and layout animations are off, and predictive animations are off below, so rows
        // moved by drag or updated by progress events redraw in place.
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);

        // The adapter is created here, so every other member that touches adapter assumes
        // onViewPage has already run.
        list.setAdapter(adapter = new MainAdapter());

        ItemTouchHelper touchHelper = new ItemTouchHelper(new TouchHelperCallback());
        touchHelper.attachToRecyclerView(list);

        bar = new ActionBar(getContext());
        bar.setOnToolBarListener(new ActionBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean isRight) {
                if (isRight) {
                    // Flipping isSwap takes effect on the next long press, because
                    // isLongPressDragEnabled reads it each time. The icon is drawn fully opaque
                    // (255) when dragging is on and dimmed (120) when off, and a toast reports the
                    // new state.
                    adapter.isSwap = !adapter.isSwap;
                    Toast.makeText(getContext(), adapter.isSwap == true ? "Перемещение включено" : "Перемещение отключено", Toast.LENGTH_SHORT).show();
                    bar.getRightDrawable().setAlpha(adapter.isSwap ? 255 : 120);
                } else finish();
            }

            @Override
            public void onSearch(String q, boolean isSearch) {
                adapter.search(q);
            }
        });
        bar.setIcon(R.drawable.ic_back);
        bar.setTitle("Плейлист");
        bar.setVisibleSearch(false);
        bar.setRightIcon(AppTheme.getDrawable(R.drawable.ic_bar_move));
        // Starts dimmed, matching the off look used by the toggle above.
        bar.getRightDrawable().setAlpha(120);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The list is pushed down by the bar height so the bar, added last and so drawn on top,
        // does not cover the first row.
        params.setMargins(0, bar.barSize, 0, 0);
        layout.addView(list, params);

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        layout.addView(bar, params);

        // Loads the queue once; later changes reach the list only through onEvent or drag moves.
        adapter.addItems(VKPlayer.getInstance().getAudios());
        return layout;
    }

    @Override
    public void onConnectApp() {
        // Each addObserver here has a matching removeObserver in onDisconnectApp; keep the two
        // lists in step or the fragment keeps getting events after disconnecting.
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_AUDIO);
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_DURATION);
        AppCenter.getInstance().addObserver(this, AppCenter.DOWNLOAD_PROGRESS);
    }

    @Override
    public void onDisconnectApp() {
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_AUDIO);
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_DURATION);
        AppCenter.getInstance().removeObserver(this, AppCenter.DOWNLOAD_PROGRESS);
    }

    @Override
    public boolean onBackPressed() {
        // While search is open, back only closes it.
        if (bar.isActiveSearch()) {
            bar.toggleSearch();
            return false;
        }
        return true;
    }

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    @Override
    public void onEvent(int event, Object... data) {
        if (event == AppCenter.UPDATE_AUDIO) {
            // data[0] is the audio id, turned into a String because the adapter looks rows up by
            // string id.
            adapter.notifyItemChanged(String.valueOf(data[0]));
        } else if (event == AppCenter.UPDATE_DURATION || event == AppCenter.DOWNLOAD_PROGRESS) {
            String audio_id = String.valueOf(data[0]);
            // data[1] must be an Integer or this unboxing cast throws ClassCastException; the same
            // slot carries download progress or duration depending on the event.
            int duration = (int) data[1];
            if (event == AppCenter.DOWNLOAD_PROGRESS)
                adapter.downloadProgress(audio_id, duration);
            else
                adapter.updateDuration(audio_id, duration);
        }
    }

    /**
     * Drag handling for reordering; dragFrom and dragTo span the whole gesture, and -1 means no
     * drag is in progress.
     */
    private class TouchHelperCallback extends ItemTouchHelper.Callback {

        int dragFrom = -1;
        int dragTo = -1;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // only items of view type 1 can be dragged
            if (viewHolder.getItemViewType() == 1)
                return makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0);
            // Other view types get no drag or swipe directions, so they stay fixed.
            return makeMovementFlags(0, 0);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Refusing moves across view types keeps draggable rows from being dropped among rows
            // of another type.
            if (viewHolder.getItemViewType() != target.getItemViewType())
                return false;
            int dragFrom = viewHolder.getAdapterPosition();
            int dragTo = target.getAdapterPosition();
            // Only the first step of a gesture records the start; later steps just advance dragTo.
            // Example: dragging row 2 to row 5 calls onMove for 2→3, 3→4 and 4→5, leaving dragFrom
            // 2 and dragTo 5.
            if (this.dragFrom == -1)
                this.dragFrom = dragFrom;
            this.dragTo = dragTo;
            // The false flag marks an intermediate step; only clearView passes true.
            adapter.onItemMove(dragFrom, dragTo, false);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return adapter.isSwap;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Runs when the gesture ends and commits the overall move (2→5 in the example above)
            // to the adapter and to the player queue once, not once per step.
            adapter.onItemMove(this.dragFrom, this.dragTo, true);
            VKPlayer.getInstance().onMoveAudio(this.dragFrom, this.dragTo);
            // Resetting to -1 lets the next gesture record its own start in onMove.
            dragTo = dragFrom = -1;
        }
    }
}
