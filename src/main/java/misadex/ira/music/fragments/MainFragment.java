/*
 * Builds the main screen as a DrawerLayout that holds an action bar over a pull-to-refresh list,
 * plus a side drawer with one row per id in Application.menu. The section field picks the bar
 * title, the highlighted drawer row and what VKLists.getSection loads. Drawer taps and openSection
 * change it, and showSection redraws all three. getList keeps at most one AsyncTask running by
 * cancelling the previous one; offset 0 clears the adapter, and a page shorter than 100 items
 * marks the end. AppCenter events, subscribed in onConnectApp and dropped in onDisconnectApp,
 * refresh rows, the drawer and the profile header.
 */
package misadex.ira.music.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import misadex.ira.music.AppCenter;
import misadex.ira.music.AppTheme;
import misadex.ira.music.Application;
import misadex.ira.music.LaunchActivity;
import misadex.ira.music.LocaleController;
import misadex.ira.music.R;
import misadex.ira.music.UI;
import misadex.ira.music.adapters.MainAdapter;
import misadex.ira.music.api.VKApi;
import misadex.ira.music.api.VKLists;
import misadex.ira.music.api.models.VKGenre;
import misadex.ira.music.api.models.VKOwner;
import misadex.ira.music.views.ActionBar;
import misadex.ira.music.views.DrawerHeaderView;
import misadex.ira.music.views.DrawerItemView;
import misadex.ira.music.views.PopularSettingsView;

/**
 * Main screen: the drawer with one row per id of Application.menu, and the list of the open
 * section (ids 1-8 and 10; 0 opens the user's page and 9 the settings).
 */
public class MainFragment extends FragmentBase implements AppCenter.AppListener {

	/**
	 * Titles keyed by menu id, used for both the action bar and the drawer rows; the strings are
	 * read once, when the class loads, and ids 0 and below are titled with the user's name in
	 * buildDrawer instead.
	 */
	public static final SparseArray<String> titles = new SparseArray<>();

	static {
		titles.put(1, LocaleController.getInstance().getString("my_music", R.string.my_music));
		titles.put(2, LocaleController.getInstance().getString("files", R.string.files));
		titles.put(3, LocaleController.getInstance().getString("news", R.string.news));
		titles.put(4, LocaleController.getInstance().getString("friends", R.string.friends));
		titles.put(5, LocaleController.getInstance().getString("groups", R.string.groups));
		titles.put(6, LocaleController.getInstance().getString("new_music", R.string.new_music));
		titles.put(7, LocaleController.getInstance().getString("recommendations", R.string.recommendations));
		titles.put(8, LocaleController.getInstance().getString("popular", R.string.popular));
		titles.put(9, LocaleController.getInstance().getString("settings", R.string.settings));
		titles.put(10, LocaleController.getInstance().getString("broadcast", R.string.broadcast));
	}

	/**
	 * POPULAR is the only section with a right bar icon and a settings dialog; SETTINGS is a
	 * drawer row that opens a fragment rather than a list.
	 */
	private static final int POPULAR = 8, SETTINGS = 9;

	private DrawerLayout drawer;
	private LinearLayout drawerItems;
	private DrawerHeaderView header;
	private ActionBar bar;
	private SwipeRefreshLayout refreshLayout;
	private RecyclerView list;
	private MainAdapter adapter;
	/**
	 * The last list request; getList cancels it if unfinished, and the scroll listener holds back
	 * paging while it runs.
	 */
	private AsyncTask task;
	/**
	 * Set when a page comes back short or empty, which stops the scroll listener asking for more;
	 * only an offset-0 load clears it.
	 */
	private boolean isAllList;
	/**
	 * Starts at 0, which is not a section, so the first onViewPage replaces it.
	 */
	private int section = 0;

	/**
	 * True for 1 to 10 except 9; for example 0 (the profile row), 9 (settings) and 11 are all
	 * false.
	 */
	private static boolean isSection(int id) {
		return id >= 1 && id <= 10 && id != SETTINGS;
	}

	@Override
	public View onViewPage() {
		task = null;
		// Chooses a start section: 1 if the menu has it, else the first section id in menu order;
		// if the menu holds no section at all, section stays 1.
		if (!isSection(section)) {
			section = 1;
			if (!Application.menu.contains(1)) {
				for (int id : Application.menu) {
					if (isSection(id)) {
						section = id;
						break;
					}
				}
			}
		}
		drawer = new DrawerLayout(getContext());

		FrameLayout layout = new FrameLayout(getContext());
		refreshLayout = new SwipeRefreshLayout(getContext());
		refreshLayout.setColorSchemeColors(AppTheme.colorPrimary());
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull to refresh reloads from offset 0 and passes fromAPI true, unlike
				// showSection.
				getList(0, true);
			}
		});
		list = new RecyclerView(getContext()) {
			@Override
			public boolean hasOverlappingRendering() {
				return false;
			}
		};
		refreshLayout.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		list.setHasFixedSize(true);
		list.setItemAnimator(null);
		list.setLayoutAnimation(null);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
			@Override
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
				// Dragging the list while the adapter is in search mode hides the keyboard.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING && adapter.isSearch) {
					UI.hideKeyboard(getActivity().getCurrentFocus());
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				LinearLayoutManager listManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				int totalItemCount = recyclerView.getAdapter().getItemCount();
				// the next page when the end is near, once per page
				if (100 <= totalItemCount && !isAllList && !adapter.isSearch
						&& (task == null || task.getStatus() == AsyncTask.Status.FINISHED)
						&& listManager.findLastVisibleItemPosition() >= totalItemCount - 5) {
					// The offset is the current item count; for example, with 100 items and the
					// last visible position at 95 (at least 100 - 5), items from 100 on are
					// requested. Lists under 100 rows never page, and the task status check stops
					// the same page being requested twice.
					getList(totalItemCount, true);
				}
			}
		});

		bar = new ActionBar(getContext());
		bar.setOnToolBarListener(new ActionBar.OnToolBarListener() {
			@Override
			public void onClickIcon(boolean rightIcon) {
				if (rightIcon) {
					// The right icon only acts in the Popular section; the left icon opens the
					// drawer.
					if (section == POPULAR) showPopularSettings();
				} else {
					drawer.openDrawer(GravityCompat.START);
				}
			}

			@Override
			public void onSearch(String q, boolean submit) {
				// Every text change and every submit go to the adapter alike; submit is not told
				// apart.
				adapter.search(q);
			}
		});
		bar.setIcon(R.drawable.ic_menu);

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The list starts one bar height down, and the bar is added after it so it draws on top.
		frameParams.setMargins(0, bar.barSize, 0, 0);
		layout.addView(refreshLayout, frameParams);
		frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		frameParams.gravity = Gravity.TOP;
		layout.addView(bar, frameParams);
		drawer.addView(layout, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ScrollView menuScroll = new ScrollView(getContext());
		menuScroll.setBackgroundColor(Color.WHITE);
		LinearLayout menuLayout = new LinearLayout(getContext());
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		header = new DrawerHeaderView(getContext());
		menuLayout.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		drawerItems = new LinearLayout(getContext());
		drawerItems.setOrientation(LinearLayout.VERTICAL);
		drawerItems.setPadding(0, UI.dp(8), 0, UI.dp(8));
		menuLayout.addView(drawerItems, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		menuScroll.addView(menuLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Drawer width is the screen width minus 56dp, capped at 320dp; a 360dp-wide screen gives
		// 304dp.
		int width = Math.min(getResources().getDisplayMetrics().widthPixels - UI.dp(56), UI.dp(320));
		drawer.addView(menuScroll, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START));

		// updateProfile builds the drawer once, and showSection builds it again with the chosen
		// section highlighted and starts the first load; both need the views created above.
		updateProfile();
		showSection();
		return drawer;
	}

	private void updateProfile() {
		VKOwner user = VKApi.getInstance().user;
		// With no known user the header keeps whatever it showed before.
		if (user != null) {
			header.setProfile(user);
		}
		buildDrawer();
	}

	private void buildDrawer() {
		// Rows are rebuilt from scratch, so their order and highlight follow the current
		// Application.menu and section.
		drawerItems.removeAllViews();
		VKOwner user = VKApi.getInstance().user;
		for (final int id : Application.menu) {
			DrawerItemView item = new DrawerItemView(getContext());
			// Ids 0 and below are the profile row, titled with the user's name or left empty while
			// no user is known.
			String title = id <= 0 ? (user != null ? user.name : "") : titles.get(id);
			item.setTextAndIcon(title, (Drawable) null);
			item.setItemStatus(id == section);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openMenu(id);
				}
			});
			// A long press on any row opens the menu settings screen.
			item.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					drawer.closeDrawer(GravityCompat.START);
					addFragment(MenuSettingsFragment.newInstance());
					return true;
				}
			});
			drawerItems.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	private void openMenu(int id) {
		drawer.closeDrawer(GravityCompat.START);
		// Rows that are not sections open a fragment on top and leave section unchanged.
		if (id <= 0) {
			addFragment(ListFragment.newInstance(ListFragment.LIST_OWNER, VKApi.getInstance().userId, 0));
		} else if (id == SETTINGS) {
			addFragment(SettingsFragment.newInstance());
		} else {
			openSection(id);
		}
	}

	/** Shows that section's list (now, or when the view is built). */
	public void openSection(int id) {
		// Non-section ids are ignored; before the view exists only the id is stored, and
		// onViewPage shows it because it passes isSection.
		if (!isSection(id)) return;
		section = id;
		if (getView() != null) showSection();
	}

	private void showSection() {
		bar.setTitle(titles.get(section));
		bar.setRightIcon(section == POPULAR ? AppTheme.getDrawable(R.drawable.ic_tune) : null);
		buildDrawer();
		// Switching sections loads from offset 0 with fromAPI false.
		getList(0, false);
	}

	/** Popular options in a bottom dialog; a change reloads the list. */
	private void showPopularSettings() {
		final PopularSettingsView view = new PopularSettingsView(getContext());
		// The spinner preselects the genre whose id matches the stored genreId; if none matches it
		// keeps its default row.
		final List<VKGenre> genres = VKApi.getInstance().getVkGenres(false);
		view.onlyEng.setChecked(VKLists.getInstance().onlyEng);
		for (int i = 0; i < genres.size(); i++) {
			if (genres.get(i).id == VKLists.getInstance().genreId) {
				view.spinner.setSelection(i);
			}
		}

		FrameLayout contentView = new FrameLayout(getContext());
		View shadow = new View(getContext());
		shadow.setBackgroundResource(R.drawable.header_shadow_reverse);
		contentView.addView(shadow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(3.0F), Gravity.TOP));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP;
		params.setMargins(0, UI.dp(3.0F), 0, 0);
		contentView.addView(view, params);

		Dialog dialog = ((LaunchActivity) getActivity()).showMenuDialog(contentView, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				int position = view.spinner.getSelectedItemPosition();
				// A selection outside the list counts as genre 0; only a changed option writes
				// VKLists and reloads from the API, so closing without a change does nothing.
				int genreId = position >= 0 && position < genres.size() ? genres.get(position).id : 0;
				boolean onlyEng = view.onlyEng.isChecked();
				if (onlyEng != VKLists.getInstance().onlyEng || genreId != VKLists.getInstance().genreId) {
					VKLists.getInstance().onlyEng = onlyEng;
					VKLists.getInstance().genreId = genreId;
					getList(0, true);
				}
			}
		});
	}

	private void getList(final int offset, final boolean fromAPI) {
		// Offset 0 resets isAllList and empties the adapter before the request, so old rows are
		// not shown while the new ones load.
		if (offset == 0) {
			isAllList = false;
			if (adapter.getItemCount() != 0) adapter.clear();
		}
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			// cancel(false) lets the background call finish, but AsyncTask then calls onCancelled
			// instead of onPostExecute, so its items are not added.
			task.cancel(false);
		}
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		// The section is copied now, so a switch during loading does not change what this task
		// fetches.
		final int menuId = section;
		task = new AsyncTask<Void, Void, ArrayList>() {
			@Override
			protected ArrayList doInBackground(Void... voids) {
				ArrayList items = VKLists.getInstance().getSection(menuId, offset, fromAPI);
				// A null result is treated as an empty page.
				return items == null ? new ArrayList() : items;
			}

			@Override
			public void onPostExecute(ArrayList items) {
				if (isCancelled()) return;
				refreshLayout.post(new Runnable() {
					@Override
					public void run() {
						refreshLayout.setRefreshing(false);
					}
				});
				// Cases: an empty first page shows a single "empty" row; an empty later page only
				// marks the end; a short page, such as 40 items, is added and marks the end.
				if (offset == 0 && items.size() == 0) {
					items.add("empty");
				} else if (items.size() == 0) {
					isAllList = true;
					return;
				} else if (100 > items.size()) {
					isAllList = true;
				}
				adapter.addItems(items);
				// A fresh first page scrolls the list back to the top.
				if (offset == 0) {
					((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(0, 0);
				}
			}
		}.execute();
	}

	@Override
	public void onConnectApp() {
		// Each subscription here has a matching removal in onDisconnectApp, so a new event needs
		// both.
		AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_AUDIO);
		AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_DURATION);
		AppCenter.getInstance().addObserver(this, AppCenter.DOWNLOAD_PROGRESS);
		AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_FROM_API);
		AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_DRAWER);
		AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_OWNER);
	}

	@Override
	public void onDisconnectApp() {
		AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_AUDIO);
		AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_DURATION);
		AppCenter.getInstance().removeObserver(this, AppCenter.DOWNLOAD_PROGRESS);
		AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_FROM_API);
		AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_DRAWER);
		AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_OWNER);
	}

	@Override
	public void onEvent(int id, Object... args) {
		if (id == AppCenter.UPDATE_AUDIO) {
			// args[0] is turned into an id string with String.valueOf; args[1] is cast to int, so
			// it must be an Integer.
			adapter.notifyItemChanged(String.valueOf(args[0]));
		} else if (id == AppCenter.UPDATE_DURATION) {
			adapter.updateDuration(String.valueOf(args[0]), (int) args[1]);
		} else if (id == AppCenter.DOWNLOAD_PROGRESS) {
			adapter.downloadProgress(String.valueOf(args[0]), (int) args[1]);
		} else if (id == AppCenter.UPDATE_FROM_API) {
			// e.g. the shuffle row switched on or off
			adapter.notifyDataSetChanged();
		} else if (id == AppCenter.UPDATE_DRAWER) {
			buildDrawer();
		} else if (id == AppCenter.UPDATE_OWNER) {
			updateProfile();
		}
	}

	@Override
	public boolean onBackPressed() {
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
			return false;
		}
		if (bar.isActiveSearch()) {
			bar.toggleSearch();
			return false;
		}
		return true;
	}
}
