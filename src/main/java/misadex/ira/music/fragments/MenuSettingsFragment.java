/*
 * Lets the user pick which entries appear in the app's navigation drawer, and in what order, using
 * a list of check boxes. The shared list Application.menu holds the ids that are shown, in order.
 * checkMenu splits ids 1 to 10 into shown (in that order) and hidden, and allMenu lays them out
 * shown first, so each shown row's adapter position equals its index in Application.menu. Ticking
 * a box or dropping a dragged row edits Application.menu, then sends UPDATE_DRAWER and calls
 * updateMenu. This fragment observes UPDATE_DRAWER between onConnectApp and onDisconnectApp, so
 * each edit also rebuilds its own lists and redraws the rows.
 */
package misadex.ira.music.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import java.util.ArrayList;

import misadex.ira.music.AppCenter;
import misadex.ira.music.AppSettings;
import misadex.ira.music.Application;
import misadex.ira.music.LocaleController;
import misadex.ira.music.R;
import misadex.ira.music.UI;
import misadex.ira.music.api.VKApi;
import misadex.ira.music.views.ActionBar;

/**
 * Acts as the check-change listener for every menu row and as an AppCenter observer for drawer
 * updates.
 */
public class MenuSettingsFragment extends FragmentBase implements CompoundButton.OnCheckedChangeListener, AppCenter.AppListener {
    public MenuSettingsFragment() {
        // The lists are filled here so getItemCount and binding work before any update event
        // arrives.
        checkMenu();
    }

    /**
     * Row order used by the adapter: the index in allMenu is the adapter position.
     */
    private ArrayList<Integer> allMenu;
    private ArrayList<Integer> showing;
    /**
     * Ids from the full set that are not in Application.menu.
     */
    private ArrayList<Integer> hidden;

    private void checkMenu() {
        allMenu = new ArrayList<>();
        showing = new ArrayList<>();
        hidden  = new ArrayList<>();
        // The full set of menu ids; anything not found in Application.menu stays here.
        hidden.add(1);
        hidden.add(2);
        hidden.add(3);
        hidden.add(4);
        hidden.add(5);
        hidden.add(6);
        hidden.add(7);
        hidden.add(8);
        hidden.add(10);
        hidden.add(9);
        // shown entries keep the order of Application.menu, hidden ones follow
        for(Integer a : Application.menu) {
            showing.add(a);
            // Because a is an Integer, remove(Object) drops the matching value, not the element at
            // that index; an id outside the full set is still shown but removes nothing.
            hidden.remove(a);
        }
        // Example: menu [3,1] gives showing [3,1], hidden [2,4,5,6,7,8,10,9], allMenu
        // [3,1,2,4,5,6,7,8,10,9].
        for(Integer a : showing) {
            allMenu.add(a);
        }
        for (Integer a : hidden) {
            allMenu.add(a);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the menu id set in onBindViewHolder.
        int menuId = (int) buttonView.getTag();
        if (menuId == -1) {
            return;
        }
        // A newly ticked id is appended, so it becomes the last shown entry.
        if (isChecked) {
            Application.menu.add(menuId);
        } else {

            // Removal is by the position of the first match; if the id is absent, nothing changes
            // and no event is sent.
            int pos = Application.menu.indexOf(menuId);
            if (pos == -1) {
                return;
            }
            Application.menu.remove(pos);

        }
        // This fragment receives its own event, so onEvent rebuilds the lists and the unticked or
        // ticked row moves between the shown and hidden blocks.
        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_DRAWER);
        AppSettings.getInstance().updateMenu();
    }

    @Override
    public void onEvent(int id, Object... arg) {
        if (id == AppCenter.UPDATE_DRAWER) {
            checkMenu();
            // adapter stays null until onViewPage runs, so an event that arrives before the view
            // exists throws here and is swallowed; the redraw runs 150 ms after the event.
            UI.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        adapter.notifyDataSetChanged();
                    }catch (Throwable ignore){}
                }
            }, 150);

        }
    }

    private RecyclerView list;
    private MenuAdapter adapter;
    private ActionBar bar;
    @Override
    public View onViewPage() {
        FrameLayout layout = new FrameLayout(getContext());

        list = new RecyclerView(getContext());
        // With animations off, the full redraws after each edit replace rows without animating.
        list.setItemAnimator(null);
        list.setLayoutAnimation(null);
        LinearLayoutManager lm = new LinearLayoutManager(getContext()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(lm);
        list.setAdapter(adapter = new MenuAdapter());
        // Dragging is handled by TouchHelperCallback, which reports moves to adapter.onItemMove.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new TouchHelperCallback());
        itemTouchHelper.attachToRecyclerView(list);

        bar = new ActionBar(getContext());
        bar.setOnToolBarListener(new ActionBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean iconRight) {
                // The icon closes the fragment; search is hidden, so onSearch does nothing.
                finish();
            }

            @Override
            public void onSearch(String text, boolean pressEnter) {

            }
        });
        bar.setIcon(R.drawable.ic_back);
        bar.setTitle("Настройки меню");
        bar.setVisibleSearch(false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The list starts below the bar's height, and the bar is added afterwards so it draws on
        // top.
        params.setMargins(0, bar.barSize, 0, 0);
        layout.addView(list, params);
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        layout.addView(bar, params);
        return layout;
    }

    @Override
    public void onConnectApp() {
        // Paired with the removal in onDisconnectApp; only while registered does onEvent run for
        // drawer updates.
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_DRAWER);
    }

    @Override
    public void onDisconnectApp() {
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_DRAWER);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    public static MenuSettingsFragment newInstance() {
        return new MenuSettingsFragment();
    }
    private class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.Holder> {


        /**
         * Positions are adapter positions, which match Application.menu indices for shown rows.
         * While dragging (complete false), rows only move on screen; on drop (complete true), the
         * model changes once and everyone is notified.
         */
        boolean onItemMove(int srcPosition, int dstPosition, boolean complete) {
            try {
                if (complete) {
                    // If src is a hidden row, or -1 because the gesture never moved, remove throws
                    // and the catch redraws from the unchanged data, undoing the on-screen move.
                    Integer move = Application.menu.remove(srcPosition);
                    // a row dropped among the hidden ones goes last of the shown
                    Application.menu.add(Math.min(dstPosition, Application.menu.size()), move);
                    // Example: menu [1,3,4], drag row 1 to row 6: remove gives [1,4], add at
                    // min(6,2)=2 gives [1,4,3].
                    notifyDataSetChanged();
                    AppCenter.getInstance().sendEvent(AppCenter.UPDATE_DRAWER);
                    AppSettings.getInstance().updateMenu();
                } else {
                    notifyItemMoved(srcPosition, dstPosition);
                }
            } catch (Throwable ignore) {
                notifyDataSetChanged();
            }
            // Returns true in every case, including after a failed move.
            return true;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            CheckBox checkBox = new CheckBox(parent.getContext());
            checkBox.setBackgroundResource(R.drawable.list_selector);
            checkBox.setLines(1);
            checkBox.setSingleLine(true);
            checkBox.setPadding(0,UI.dp(12),0,UI.dp(12));
            checkBox.setChecked(true);

            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(50));
            params.setMargins(UI.dp(12), 0, UI.dp(12), 0);
            checkBox.setLayoutParams(params);

            return new Holder(checkBox);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Row 0 shows the user's name, disabled, with no tag or listener set here;
            // TouchHelperCallback also keeps it fixed in place.
            final CheckBox item = (CheckBox) holder.itemView;
            if (position==0){
                item.setText("  " + VKApi.getInstance().user.name);
                item.setEnabled(false);
            } else {
                int menuId = allMenu.get(position);
                item.setTag(menuId);
                // The listener is cleared before setChecked so that setting the state on a new or
                // recycled view does not fire onCheckedChanged and edit Application.menu.
                item.setOnCheckedChangeListener(null);
                // A box is checked exactly when its id is not in hidden.
                item.setChecked(!(hidden.indexOf(menuId) != -1));
                switch (menuId) {
                    case 1:
                        item.setEnabled(true);
                        item.setText("  " + LocaleController.getInstance().getString("my_music", R.string.my_music));
                        break;
                    case 2:
                        // Ids 2 and 9 are disabled so their box can't be toggled, though the row
                        // can still be dragged.
                        item.setEnabled(false);
                        item.setText("  " + LocaleController.getInstance().getString("files", R.string.files));
                        break;
                    case 3:
                        item.setEnabled(true);
                        item.setText("  " + LocaleController.getInstance().getString("news", R.string.news));
                        break;
                    case 4:
                        item.setEnabled(true);
                        item.setText("  " + LocaleController.getInstance().getString("friends", R.string.friends));
                        break;
                    case 5:
                        item.setEnabled(true);
                        item.setText("  " + LocaleController.getInstance().getString("groups", R.string.groups));
                        break;
                    case 6:
                        item.setEnabled(true);
                        item.setText("  " + LocaleController.getInstance().getString("new_music", R.string.new_music));
                        break;
                    case 7:
                        item.setEnabled(true);
                        item.setText("  " + LocaleController.getInstance().getString("recommendations", R.string.recommendations));
                        break;
                    case 8:
                        item.setEnabled(true);
                        item.setText("  " + LocaleController.getInstance().getString("popular", R.string.popular));
                        break;
                    case 9:
                        item.setEnabled(false);
                        item.setText("  " + LocaleController.getInstance().getString("settings", R.string.settings));
                        break;
                    case 10:
                        item.setEnabled(true);
                        item.setText("  " + LocaleController.getInstance().getString("broadcast", R.string.broadcast));
                        break;
                }
                // Reattached only after the state is set, so from here on only user taps reach
                // onCheckedChanged.
                item.setOnCheckedChangeListener(MenuSettingsFragment.this);
            }
        }

        @Override
        public int getItemCount() {
            // The count includes row 0, which displays the user name in place of allMenu's first
            // entry.
            return allMenu.size();
        }

        class Holder extends RecyclerView.ViewHolder {

            public Holder(View itemView) {
                super(itemView);
            }
        }
    }
    private class TouchHelperCallback extends ItemTouchHelper.Callback {
        /**
         * First source and latest target of the current drag gesture; -1 means no gesture is in
         * progress.
         */
        int dragFrom = -1;
        int dragTo = -1;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (viewHolder.getAdapterPosition() == 0){
                // Row 0 gets no drag or swipe directions.
                return makeMovementFlags(0, 0);
            }
            return makeMovementFlags(ItemTouchHelper.UP|ItemTouchHelper.DOWN, 0);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // Refusing position 0 as either end stops other rows from passing row 0.
            if (fromPosition==0 || toPosition==0){
                return false;
            }
            // Only the first onMove of a gesture sets dragFrom; later calls pass intermediate
            // positions. Example: dragging through 2→3→4 leaves dragFrom 2 and dragTo 4, so the
            // drop moves the element once from 2 to 4.
            if (dragFrom == -1) {
                dragFrom = fromPosition;
            }
            dragTo = toPosition;
            adapter.onItemMove(fromPosition, toPosition, false);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public boolean isLongPressDragEnabled() {
            // A long press starts a drag, since no other drag trigger is set up.
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // clearView marks the end of the gesture, so the whole move is committed once here;
            // the reset lets the next gesture record a fresh start.
            adapter.onItemMove(dragFrom, dragTo, true);
            dragTo = -1;
            dragFrom = -1;

        }
    }

}
