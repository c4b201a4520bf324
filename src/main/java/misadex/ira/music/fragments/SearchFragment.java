/*
 * Searches audio through the VK API and shows the results in a pull-to-refresh list with paging,
 * typed-query hints and a settings dialog. onViewPage reads the starting query and performer_only
 * flag from the arguments, builds the views and calls getList(0). getList runs an audio.search
 * AsyncTask for 100 items at a given offset and replaces any unfinished one. The scroll listener
 * asks for the next offset near the end of the list until an empty page sets isAllList. Typing
 * without submitting calls getHint, whose task fills the hint overlay; starting a search cancels
 * it and hides the hints. Settings changed in the dialog go into the fields each request reads and
 * trigger a fresh search.
 */
package misadex.ira.music.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;

import java.util.ArrayList;

import org.json.JSONArray;

import misadex.ira.music.AppCenter;
import misadex.ira.music.AppTheme;
import misadex.ira.music.Application;
import misadex.ira.music.R;
import misadex.ira.music.UI;
import misadex.ira.music.adapters.MainAdapter;
import misadex.ira.music.api.VKApi;
import misadex.ira.music.api.VKApiParams;
import misadex.ira.music.api.models.VKAudio;
import misadex.ira.music.views.ActionBar;
import misadex.ira.music.views.SearchSettingsView;
import misadex.ira.music.views.TitleView;

public class SearchFragment extends FragmentBase implements AppCenter.AppListener {

    private RecyclerView list;
    private LinearLayout searchHint;
    private ActionBar bar;
    /**
     * At most one search task and one hint task are tracked; a new request cancels the unfinished
     * one it replaces.
     */
    private AsyncTask task, hintTask;
    private MainAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * isAllList is set once a later page comes back empty and stops scroll paging until the next
     * offset-0 search; lyrics, performer_only, auto_complete and sort are sent with every
     * audio.search request.
     */
    private boolean isAllList, lyrics, performer_only, auto_complete;
    private int sort;
    private String q;

    private void showSettings() {
        Dialog dialog = new Dialog(getContext(), R.style.AppTheme_MenuTheme);
        final SearchSettingsView view = new SearchSettingsView(getContext());
        // Checkbox slots 0, 1 and 2 map to lyrics, performer_only and auto_complete, and the
        // spinner position is the sort value; the cancel listener reads them back by the same
        // indices.
        view.checkBoxes[0].setChecked(lyrics);
        view.checkBoxes[1].setChecked(performer_only);
        view.checkBoxes[2].setChecked(auto_complete);
        view.spinner.setSelection(sort);

        // Settings are applied only when the dialog is cancelled, for example by back or a tap
        // outside; this listener is the only place that saves them.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // update is true when any checkbox or the spinner differs from the stored value,
                // so a dialog closed unchanged does not refetch.
                boolean update = view.checkBoxes[0].isChecked() == lyrics &&
                        performer_only == view.checkBoxes[1].isChecked() &&
                        auto_complete == view.checkBoxes[2].isChecked() &&
                        sort == view.spinner.getSelectedItemPosition() ? false : true;
                lyrics = view.checkBoxes[0].isChecked();
                performer_only = view.checkBoxes[1].isChecked();
                auto_complete = view.checkBoxes[2].isChecked();
                sort = view.spinner.getSelectedItemPosition();
                if (update)
                    getList(0);
            }
        });

        FrameLayout contentView = new FrameLayout(getContext());

        View shadow = new View(getContext());
        shadow.setBackgroundResource(R.drawable.header_shadow_reverse);
        contentView.addView(shadow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(3.0F), Gravity.TOP));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        // The 3dp top margin matches the shadow height, so the settings view starts just below the
        // shadow strip.
        params.setMargins(0, UI.dp(3.0F), 0, 0);
        contentView.addView(view, params);

        dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        // Without a window the dialog is still shown, just with its default size and position.
        if (window == null) {
            dialog.show();
            return;
        }
        android.view.WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The dialog is stretched to full width and pinned to the bottom of the screen.
        lp.gravity = Gravity.BOTTOM;
        lp.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        window.setAttributes(lp);
        dialog.show();
    }

    @Override
    public View onViewPage() {
        Application.sendAnalytics("SearchFragment", "app://search");
        Bundle bundle = getArguments();
        if (bundle == null)
            bundle = new Bundle();

        // Defaults are reset each time the view is built, so settings chosen earlier do not
        // survive a rebuild; sort starts at spinner position 2.
        sort = 2;
        auto_complete = lyrics = false;
        performer_only = bundle.getBoolean("performer_only", false);
        isAllList = false;
        task = null;
        // A missing query becomes "", which getList treats as nothing to search.
        q = bundle.getString("q", "");

        VKApi.getInstance().sendTesterLog("Search: " + q);
        Answers.getInstance().logSearch(new SearchEvent().putQuery(q));

        FrameLayout layout = new FrameLayout(getContext());

        refreshLayout = new SwipeRefreshLayout(getContext());
        refreshLayout.setColorSchemeColors(AppTheme.colorPrimary());
        // Pulling down restarts the search from offset 0.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getList(0);
            }
        });

        list = new RecyclerView(getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        refreshLayout.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        list.setItemAnimator(null);
        list.setHasFixedSize(true);
        list.setLayoutAnimation(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);

        list.setAdapter(adapter = new MainAdapter());
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Starting a drag on the list hides the soft keyboard.
                    UI.hideKeyboard(getActivity().getCurrentFocus());
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager manager = (LinearLayoutManager) list.getLayoutManager();
                int first = manager.findFirstVisibleItemPosition();
                if (!isAllList) {
                    int visibleItemCount = Math.abs(manager.findLastVisibleItemPosition() - first) + 1;
                    int totalItemCount = recyclerView.getAdapter().getItemCount();
                    // Paging: once the last visible row is within 10 of the end, the next page is
                    // requested at the current item count. Example: with 100 items loaded and row
                    // 90 visible, 90 >= 90, so getList(100) runs. Scroll events before it finishes
                    // call getList(100) again, which cancels and restarts the same request.
                    if (visibleItemCount > 0 && (manager.findLastVisibleItemPosition()) >= totalItemCount - 10) {
                        getList(totalItemCount);
                    }
                }
            }
        });

        bar = new ActionBar(getContext());
        bar.setOnToolBarListener(new ActionBar.OnToolBarListener() {
            @Override
            public void onClickIcon(boolean isRight) {
                finish();
            }

            @Override
            public void onSearch(String q, boolean isSearch) {
                // Every typed change updates q, so getList always reads the latest text, even when
                // only hints were requested.
                SearchFragment.this.q = q;
                if (isSearch)
                    getList(0);
                else
                    getHint(q);
            }
        });
        bar.onlySearch(this.q, TextUtils.isEmpty(this.q));
        bar.searchSettings.setVisibility(View.VISIBLE);
        bar.searchSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettings();
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, bar.barSize, 0, 0);
        // The list and the hint overlay are both pushed below the bar; the overlay is added after
        // the list, so it draws over the results.
        layout.addView(refreshLayout, params);

        searchHint = new LinearLayout(getContext());
        searchHint.setOrientation(LinearLayout.VERTICAL);

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, bar.barSize, 0, 0);
        layout.addView(searchHint, params);

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        layout.addView(bar, params);

        // The first search runs at once; with an empty query it only hides the hints.
        getList(0);
        return layout;
    }

    private void getHint(final String query) {
        // Empty input leaves the current hints as they are.
        if (TextUtils.isEmpty(query))
            return;
        // Cancelling with false does not interrupt the running request, but AsyncTask then skips
        // onPostExecute, so stale hints never replace newer ones.
        if (hintTask != null && hintTask.getStatus() != AsyncTask.Status.FINISHED)
            hintTask.cancel(false);
        hintTask = new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            public void onPostExecute(final ArrayList<String> items) {
                super.onPostExecute(items);
                // Exceptions while building the hint rows are swallowed, leaving whatever rows
                // were already added.
                try {
                    searchHint.removeAllViews();
                    // An empty result hides the overlay instead of showing an empty strip.
                    if (items.size() == 0)
                        searchHint.setVisibility(View.GONE);
                    else {
                        searchHint.setVisibility(View.VISIBLE);
                        for (String title : items) {
                            TitleView titleView = new TitleView(getContext());
                            titleView.text.setText(title);
                            titleView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Tapping a hint puts its text into the bar, runs a full
                                    // search from offset 0 and hides the keyboard.
                                    bar.onlySearch(String.valueOf(((TitleView) view).text.getText()), true);
                                    getList(0);
                                    UI.hideKeyboard(getActivity().getCurrentFocus());
                                }
                            });
                            titleView.setBackgroundColor(Color.WHITE);
                            searchHint.addView(titleView);
                        }
                        // A 3dp shadow is added below the last hint row.
                        View shadow = new View(getContext());
                        shadow.setBackgroundResource(R.drawable.header_shadow);
                        searchHint.addView(shadow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(3.0F)));
                    }
                } catch (Throwable e) {
                }
            }

            @Override
            protected ArrayList<String> doInBackground(Void... voids) {
                ArrayList<String> items = new ArrayList<>();
                VKApiParams params = new VKApiParams("execute.getHint");
                params.put("q", query);

                JSONArray array = VKApi.getInstance().list(params);
                // Each array element is read as a string; any exception, including one from a null
                // array, ends the loop and returns the items collected so far.
                try {
                    for (int i = 0; i < array.length(); i++)
                        items.add(array.getString(i));
                } catch (Throwable e) {
                }
                return items;
            }
        };
        hintTask.execute(new Void[0]);
    }

    private void getList(final int offset) {
        // Any search first empties and hides the hint overlay, even when the query turns out to be
        // empty.
        searchHint.removeAllViews();
        searchHint.setVisibility(View.GONE);
        if (TextUtils.isEmpty(q))
            return;
        // A first page resets paging and clears old results before loading.
        if (offset == 0)
            isAllList = false;
        if (offset == 0 && adapter.getItemCount() != 0)
            adapter.clear();
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
            task.cancel(false);
        // Cancelling the hint task keeps a late hint result from reappearing over the new results.
        if (hintTask != null)
            hintTask.cancel(false);
        // The spinner change is posted to the view's message queue rather than applied directly.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        task = new AsyncTask<Void, Void, ArrayList>() {
            @Override
            public void onPostExecute(ArrayList items) {
                super.onPostExecute(items);
                // A cancelled task does nothing here, so the spinner stays on for the request that
                // replaced it.
                if (!isCancelled()) {
                    refreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    });
                    // An empty first page shows ads and adds the string "empty" as a single item
                    // for the adapter. An empty later page means there are no more results, so
                    // paging stops and nothing is added.
                    if (offset == 0 && items.size() == 0) {
                        UI.showAds();
                        items.add("empty");
                    } else if (items.size() == 0) {
                        isAllList = true;
                        return;
                    }
                    adapter.addItems(items);
                    // After a fresh search the list jumps back to the top.
                    if (offset == 0)
                        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                }
            }

            @Override
            protected ArrayList doInBackground(Void... voids) {
                ArrayList items = new ArrayList();
                VKApiParams params = new VKApiParams("audio.search");
                // Asks for 100 items starting at offset; boolean settings are sent as 1 or 0, and
                // search_own is always 0.
                params.put("offset", offset);
                params.put("count", 100);
                params.put("q", String.valueOf(q));
                params.put("auto_complete", auto_complete ? 1 : 0);
                params.put("lyrics", lyrics ? 1 : 0);
                params.put("performer_only", performer_only ? 1 : 0);
                params.put("sort", sort);
                params.put("search_own", 0);
                JSONArray array = VKApi.getInstance().list(params);
                try {
                    // Each JSON object becomes a VKAudio; a failure, including a null array, stops
                    // parsing and returns the items parsed so far.
                    for (int i = 0; i < array.length(); i++)
                        items.add(VKAudio.newInstance(array.getJSONObject(i)));
                } catch (Throwable e) {
                }
                return items;
            }
        };
        task.execute(new Void[0]);
    }

    @Override
    public void onConnectApp() {
        // These are the same three events onDisconnectApp removes; keep both lists in step.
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
        return true;
    }

    /**
     * Builds a fragment for query q with performer_only off; onViewPage reads both back from these
     * arguments.
     */
    public static SearchFragment newInstance(String q) {
        Bundle bundle = new Bundle();
        bundle.putString("q", q);
        bundle.putBoolean("performer_only", false);
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onEvent(int event, Object... data) {
        if (event == AppCenter.UPDATE_AUDIO) {
            // data[0] is the audio id, used as a string key; for duration and download events
            // data[1] must be an Integer or the cast below throws.
            adapter.notifyItemChanged(String.valueOf(data[0]));
        } else if (event == AppCenter.UPDATE_DURATION || event == AppCenter.DOWNLOAD_PROGRESS) {
            String audio_id = String.valueOf(data[0]);
            int duration = (int) data[1];
            if (event == AppCenter.DOWNLOAD_PROGRESS)
                adapter.downloadProgress(audio_id, duration);
            else
                adapter.updateDuration(audio_id, duration);
        }
    }
}
