/*
 * Shows one of eleven list kinds chosen by the "list" argument, such as a post with its comments,
 * albums, an owner page, friends or a dialog. onViewPage builds the action bar, the
 * swipe-to-refresh RecyclerView and a MainAdapter, then calls getList. getList runs an AsyncTask
 * whose doInBackground reads a cached list or calls VKApi, and whose onPostExecute appends the
 * items to the adapter. The scroll listener asks for further pages by passing the current item
 * count as the offset. Paging stops once isAllList is set by a short or empty page. AppCenter
 * events update audio rows in place, or reload the list from offset 0 for albums and owner pages.
 */
package misadex.ira.music.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import misadex.ira.music.AppCenter;
import misadex.ira.music.AppTheme;
import misadex.ira.music.Application;
import misadex.ira.music.Helper;
import misadex.ira.music.LocaleController;
import misadex.ira.music.R;
import misadex.ira.music.UI;
import misadex.ira.music.adapters.MainAdapter;
import misadex.ira.music.api.VKApi;
import misadex.ira.music.api.VKApiParams;
import misadex.ira.music.api.VKLists;
import misadex.ira.music.api.VKStorage;
import misadex.ira.music.api.models.VKAlbum;
import misadex.ira.music.api.models.VKAudio;
import misadex.ira.music.api.models.VKComment;
import misadex.ira.music.api.models.VKOwner;
import misadex.ira.music.api.models.VKOwnerPage;
import misadex.ira.music.api.models.VKPost;
import misadex.ira.music.views.ActionBar;

public class ListFragment extends FragmentBase implements AppCenter.AppListener {
	/**
	 * Values of the "list" argument; each one also indexes titles, so the order of titles has to
	 * follow these constants.
	 */
	public static final int LIST_POST = 0;
	public static final int LIST_SIMILAR = 1;
	public static final int LIST_ALBUMS = 2;
	public static final int LIST_ALBUM = 3;
	public static final int LIST_OWNER = 4;
	public static final int LIST_AUDIOS = 5;
	public static final int LIST_FRIENDS = 6;
	public static final int LIST_PAGES = 7;
	public static final int LIST_MEMBERS = 8;
	public static final int LIST_POSTS = 9;
	public static final int LIST_MESSAGES = 10;


	/**
	 * Built once when the class loads, using the locale of that moment. The LIST_OWNER entry shows
	 * a loading text until onPostExecute sets the owner's name.
	 */
	private final static String[] titles = new String[]{
			LocaleController.getInstance().getString("post", R.string.post),
			LocaleController.getInstance().getString("similar", R.string.similar),
			LocaleController.getInstance().getString("albums", R.string.albums),
			LocaleController.getInstance().getString("album", R.string.album),
			LocaleController.getInstance().getString("loading", R.string.loading),
			LocaleController.getInstance().getString("audios", R.string.audios),
			LocaleController.getInstance().getString("friends", R.string.friends),
			LocaleController.getInstance().getString("pages", R.string.pages),
			LocaleController.getInstance().getString("subscribers", R.string.subscribers),
			LocaleController.getInstance().getString("wall", R.string.wall),
			"Сообщения"
	};

	private SwipeRefreshLayout refreshLayout;
	/**
	 * Package-private so PermissionCallback can read it when it opens the dialog list.
	 */
	int ownerId;
	private int id;
	private int listId;

	private MainAdapter adapter;
	private RecyclerView list;
	private ActionBar bar;
	/**
	 * Set when a page returns fewer than 100 items or none; it blocks scroll paging until getList
	 * with offset 0 clears it.
	 */
	private boolean isAllList;
	/**
	 * The running loader; each getList cancels it unless it has finished, so only the newest
	 * request reaches the adapter.
	 */
	private AsyncTask task;
	/**
	 * Web address of the shown list, rebuilt in doInBackground and sent with analytics when the
	 * first page arrives.
	 */
	private String link;

	@Override
	public View onViewPage() {
		// Reset because the view can be rebuilt on the same fragment instance.
		task = null;
		isAllList = false;
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		link = "https://vk.com/";
		listId = args.getInt("list", LIST_POST);
		ownerId = args.getInt("owner_id", 0);
		id = args.getInt("id", 0);
		FrameLayout layout = new FrameLayout(getContext());
		refreshLayout = new SwipeRefreshLayout(getContext());
		refreshLayout.setColorSchemeColors(AppTheme.colorPrimary());
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads from offset 0 with fromAPI true, so the kinds that have
				// a cache skip it.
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
				// Dragging a search result list hides the keyboard.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING && adapter.isSearch) {
					UI.hideKeyboard(getActivity().getCurrentFocus());
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				LinearLayoutManager listManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
				int firstVisibleItem = listManager.findFirstVisibleItemPosition();
				int visibleItemCount = Math.abs(listManager.findLastVisibleItemPosition() - firstVisibleItem) + 1;
				int totalItemCount = recyclerView.getAdapter().getItemCount();

				// load the next page when the end of the list is near
				if (100 <= totalItemCount && !isAllList && !adapter.isSearch) {
					// Example: with 100 items, a last visible position of 95 meets 95 >= 100 - 5
					// and calls getList(100, true). Scroll events during that load call it again,
					// which cancels and restarts the request.
					if (visibleItemCount > 0 && listManager.findLastVisibleItemPosition() >= totalItemCount - 5) {
						getList(totalItemCount, true);
					}
				}
			}
		});
		bar = new ActionBar(getContext());
		bar.setOnToolBarListener(new ActionBar.OnToolBarListener() {
			@Override
			public void onClickIcon(boolean rightIcon) {
				// The right icon exists only on owner pages and opens the dialog after a
				// messages-permission check; any other icon press closes the fragment.
				if (rightIcon && listId == LIST_OWNER) {
					checkMessages(0, new PermissionCallback(ListFragment.this));
				} else {
					finish();
				}
			}

			@Override
			public void onSearch(String q, boolean submit) {
				adapter.search(q);
			}
		});
		bar.setIcon(R.drawable.ic_back);
		bar.setTitle(titles[listId]);
		if (listId == LIST_OWNER) {
			// Owner ids above 2000000000 are shown as a dialog: a LIST_MESSAGES instance is opened
			// and this one closes.
			if (ownerId > 2000000000) {
				addFragment(newInstance(LIST_MESSAGES, ownerId, 0));
				finish();
			} else {
				bar.setRightIcon(AppTheme.getDrawable(R.drawable.ic_bar_dialogs));
			}
		}

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The top margin keeps the list below the bar; the bar is added after it, so it is drawn
		// above.
		frameParams.setMargins(0, bar.barSize, 0, 0);

		layout.addView(refreshLayout, frameParams);

		FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		barParams.gravity = Gravity.TOP;

		layout.addView(bar, barParams);

		// The first load passes fromAPI false, so the kinds that have a cache may use it.
		getList(0, false);
		return layout;
	}

	@Override
	public void onConnectApp() {
		// Each observer added here is removed in onDisconnectApp; the two lists must stay paired.
		AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_AUDIO);
		AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_DURATION);
		AppCenter.getInstance().addObserver(this, AppCenter.DOWNLOAD_PROGRESS);
		AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_FROM_API);
	}

	@Override
	public void onDisconnectApp() {
		AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_AUDIO);
		AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_DURATION);
		AppCenter.getInstance().removeObserver(this, AppCenter.DOWNLOAD_PROGRESS);
		AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_FROM_API);
	}

	@Override
	public boolean onBackPressed() {
		// Back with an open search only closes the search and returns false; any other back
		// returns true.
		if (bar.isActiveSearch()) {
			bar.toggleSearch();
			return false;
		}
		return true;
	}

	public static ListFragment newInstance(int listId, int ownerId, int id) {
		Bundle bundle = new Bundle();

		// The list kind is replaced by LIST_MESSAGES for owner ids above 2000000000, whatever
		// listId was passed.
		bundle.putInt("list", ownerId > 2000000000 ? LIST_MESSAGES : listId);
		bundle.putInt("owner_id", ownerId);
		bundle.putInt("id", id);

		ListFragment listFragment = new ListFragment();
		listFragment.setArguments(bundle);
		return listFragment;
	}

	/**
	 * offset is the number of items already shown and is sent as the API offset. fromAPI false
	 * lets a first page come from VKStorage.
	 */
	private void getList( final int offset, final boolean fromAPI) {
		if (offset == 0) isAllList = false;
		// A load from offset 0 replaces the list, so the adapter is emptied before the request
		// starts.
		if (offset == 0 && (adapter.getItemCount() != 0 )) {
			adapter.clear();
		}
		// cancel(false) does not interrupt the running call; AsyncTask then skips onPostExecute
		// for that task, so its items never reach the adapter.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(false);
		}
		// Posted so the spinner shows even while the refresh layout is not yet laid out.
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		task = new AsyncTask<Void, Void, ArrayList>() {
			@Override
            protected ArrayList doInBackground(Void... voids) {
				ArrayList items = new ArrayList();
				VKApiParams params = null;

				// Starts empty; an empty array later means no cache hit, which makes the generic
				// block call the API.
				JSONArray array = new JSONArray();
				switch (listId) {
					case LIST_OWNER:
						// A positive owner id is a user, a negative one a group, whose link uses
						// the absolute value.
						if (ownerId > 0) {
							link = "https://vk.com/id" + ownerId;
						} else {
							link = "https://vk.com/club" + Math.abs(ownerId);
						}
						// execute.getPage returns a "header" object and optional "posts" and
						// "audios" arrays in one response.
						params = new VKApiParams("execute.getPage");
						params.put("owner_id", ownerId);
						params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message");
						params.put("offset", offset);
						params.put("count", 50);
						JSONObject response = VKApi.getInstance().send(params);
						try {
							VKOwnerPage vkOwnerPage = new VKOwnerPage(response.getJSONObject("header"));
							if (response.has("posts") && response.get("posts") instanceof JSONArray) {
								array = response.getJSONArray("posts");

								ArrayList<VKPost> posts = new ArrayList<>();
								for (int i = 0; i < array.length(); i++) {
									try {
										posts.add(VKPost.parse(array.getJSONObject(i)));
									} catch (Throwable e) {
										continue;
									}
								}
								items.addAll(Helper.audiosPosts(posts));
								// When posts yield items, posts is set to that count, then the
								// header goes to index 0 and a "space" marker to 1. Example: 3
								// items become header, "space" and the 3 items, with posts = 3.
								// Nulling vkOwnerPage keeps the header from being inserted a
								// second time below.
								if (items.size() > 0) {
									vkOwnerPage.posts = items.size();
									items.add(0, vkOwnerPage);
									items.add(1, "space");
									vkOwnerPage = null;
								}
							}
							if (response.has("audios") && response.get("audios") instanceof JSONArray) {
								array = response.getJSONArray("audios");
								for (int i = 0; i < array.length(); i++) {
									items.add(VKAudio.newInstance(array.getJSONObject(i)));
								}
							}
							// Without post items the header still comes first, but without the
							// "space" marker.
							if (vkOwnerPage != null) {
								items.add(0, vkOwnerPage);
							}
						}catch (Throwable e){
							Log.e("ParseProfile",String.valueOf(e));
						}
						// Returns at once, so the generic parsing after the switch does not run
						// for owner pages.
						return items;
					case LIST_SIMILAR:
						link = "https://vk.com/audios" + VKApi.getInstance().userId + "?audio_id=" + ownerId + "_" + id + "&section=recoms";
						params = new VKApiParams("execute.getSimilar");
						params.put("owner_id", ownerId);
						params.put("id", id);
						params.put("count", 100);
						params.put("offset", offset);
						break;
					case LIST_ALBUMS:
						link = "https://vk.com/audios" + ownerId + "?section=albums";
						params = new VKApiParams("execute.getAlbums");
						params.put("offset", offset);
						params.put("owner_id", ownerId);

						// Album lists begin with a wall entry (id -1) and, for the signed-in
						// user's own albums, an add entry (id -3), ahead of the loaded albums.
						items.add(new VKAlbum(LocaleController.getInstance().getString("wall", R.string.wall), -1, ownerId));

						if (ownerId == VKApi.getInstance().userId) {
							items.add(new VKAlbum(LocaleController.getInstance().getString("add_album", R.string.add_album), -3, ownerId));
						}
						// Only a first page that was not forced may come from the cache.
						if (offset == 0 && !fromAPI) {
							array = VKStorage.getInstance().getList(VKLists.getInstance().albumsId(ownerId));
						}
						break;
					case LIST_ALBUM:
						link = "https://vk.com/audios" + ownerId + "?album_id=" + id;
						params = new VKApiParams("execute.getFromAlbum");
						params.put("owner_id", ownerId);
						params.put("album_id", id);
						params.put("offset", offset);
						params.put("count", 100);
						if (offset == 0 && !fromAPI) {
							array = VKStorage.getInstance().getList(VKLists.getInstance().albumListId(ownerId, id));
						}
						break;
					case LIST_AUDIOS:
						link = "https://vk.com/audios" + ownerId;
						// VKLists handles both the cache and the API for an owner's audios.
						items = VKLists.getInstance().getOwnerAudios(ownerId, 100, offset, fromAPI);
						return items;
					case LIST_FRIENDS:
						link = "https://vk.com/friends?id=" + ownerId + "&section=all";
						params = new VKApiParams("friends.get");
						params.put("user_id", ownerId);
						params.put("order", "hints");
						params.put("offset", offset);
						params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message");
						if (offset == 0 && !fromAPI) {
							array = VKStorage.getInstance().getList("friends" + ownerId);
						}
						// A cache miss, a forced refresh or any later page calls the API. Only a
						// first page is written back to the cache.
						if (array.length() == 0) {
							array = VKApi.getInstance().list(params);
							if (offset == 0) {
								VKStorage.getInstance().setList("friends" + ownerId, array);
							}
						}
						try {
							for (int i = 0; i < array.length(); i++) {
								// The try surrounds the whole loop, so the first entry that fails
								// to parse ends it and the entries before it are kept.
								items.add(VKOwner.parse(array.getJSONObject(i)));
							}
						} catch (Throwable ignored) {
						}
						return items;
					case LIST_PAGES:
						link = "https://vk.com/id" + ownerId + "?act=follows";
						params = new VKApiParams("users.getSubscriptions");
						params.put("user_id", ownerId);
						params.put("extended", 1);
						params.put("offset", offset);
						params.put("count", 100);
						params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message");
						if (offset == 0 && !fromAPI) {
							array = VKStorage.getInstance().getList("pages" + ownerId);
						}
						if (array.length() == 0) {
							array = VKApi.getInstance().list(params);
							if (offset == 0) {
								VKStorage.getInstance().setList("pages" + ownerId, array);
							}
						}
						try {
							for (int i = 0; i < array.length(); i++) {
								items.add(VKOwner.parse(array.getJSONObject(i)));
							}
						} catch (Throwable ignored) {
						}
						return items;
					case LIST_MEMBERS:
						// Members always come from the API, and the group id is sent as a positive
						// number.
						link = "https://vk.com/search?c[group]=" + Math.abs(ownerId) + "&c[section]=people";
						params = new VKApiParams("groups.getMembers");
						params.put("group_id", Math.abs(ownerId));
						params.put("sort", "id_desc");
						params.put("offset", offset);
						params.put("count", 100);
						params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message");
						array = VKApi.getInstance().list(params);
						try {
							for (int i = 0; i < array.length(); i++) {
								items.add(VKOwner.parse(array.getJSONObject(i)));
							}
						} catch (Throwable ignored) {
						}
						return items;
					case LIST_POST:
						link = "https://vk.com/wall" + ownerId + "_" + id;
						params = new VKApiParams("execute.getPost");
						params.put("owner_id", ownerId);
						params.put("post_id", id);
						params.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen,can_write_private_message");
						// response is the variable declared in the LIST_OWNER case, since all
						// cases of a switch share one scope.
						response = VKApi.getInstance().send(params);
						try {
							ArrayList<VKPost> posts = new ArrayList<>();
							posts.add(VKPost.parse(response.getJSONObject("post")));
							items.addAll(Helper.audiosPosts(posts));
							ArrayList<VKComment> comments = new ArrayList<>();
							// Comments follow the post's items. A failure at any step returns the
							// items gathered so far.
							array = response.getJSONArray("comments");
							for (int i = 0; i < array.length(); i++) {
								comments.add(new VKComment(array.getJSONObject(i)));
							}
							items.addAll(Helper.audiosComments(comments));
						} catch (Throwable e) {
							return items;
						}
						return items;
					case LIST_POSTS:
						link = "https://vk.com/feed?section=source&source=" + ownerId;
						items = VKLists.getInstance().getFeed(ownerId, offset, fromAPI);
						return items;
					case LIST_MESSAGES:
						// Without a break this case falls into the generic block. An empty result
						// there triggers a second identical list call.
						params = new VKApiParams("execute.getFromDialog");
						params.put("peer_id", ownerId);
						array = VKApi.getInstance().list(params);
						link = "https://vk.com/im";
				}
				// Generic parsing for similar audios, albums, album contents and dialogs. Objects
				// with an "artist" key become VKAudio and all others VKAlbum. Albums whose title
				// is only whitespace are dropped, for example "  " becomes "" and is skipped.
				if (params != null) {
					if (array.length() == 0) {
						array = VKApi.getInstance().list(params);
					}
					try {
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							if (!item.has("artist")) {
								VKAlbum album = new VKAlbum(item);
								if (!TextUtils.isEmpty(album.title.trim().replaceAll("\\s+", ""))) {
									items.add(album);
								}
							} else {
								items.add(VKAudio.newInstance(item));
							}
						}
					} catch (Throwable ignored) {
					}
					// After a first page, the raw array for albums and album contents is cached,
					// whether it came from the cache or the API.
					if (offset == 0) {
						switch (listId) {
							case LIST_ALBUMS:
								VKStorage.getInstance().setList(VKLists.getInstance().albumsId(ownerId), array);
								break;
							case LIST_ALBUM:
								VKStorage.getInstance().setList(VKLists.getInstance().albumListId(ownerId, id), array);
								break;
							default:
								break;
						}
					}
				}
				return items;
			}

            @Override
            public void onPostExecute(ArrayList items) {
                super.onPostExecute(items);

                if (!isCancelled()) {
					if (offset == 0) {
						// Analytics is sent once per load from offset 0, with the link built in
						// doInBackground.
						Application.sendAnalytics("ListFragment", link);
					}
					refreshLayout.post(new Runnable() {
						@Override
						public void run() {
							refreshLayout.setRefreshing(false);
						}
					});

					// An empty first page shows an "empty" marker row. An empty later page only
					// ends paging. A page of fewer than 100 items is shown and also ends paging;
					// for example, 37 items are appended and isAllList becomes true.
					if (offset == 0 && items.size() == 0) {
						items.add("empty");
					} else if (items.size() == 0) {
						isAllList = true;
						return;
					} else if (100 > items.size()) {
						isAllList = true;
					}
					adapter.addItems(items);
					// The owner page header sits at index 0. If parsing failed, item 0 may be
					// something else or the list may hold only the marker; the cast then fails and
					// the loading title stays.
					if (listId == LIST_OWNER) {
						try {
							VKOwnerPage page = (VKOwnerPage) items.get(0);
							bar.setTitle(page.owner.name);
						} catch (Throwable ignored) {
						}
					}
					// After a reload, the list jumps back to the top.
					if (offset == 0) {
						((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(0, 0);
					}
				}
			}
		}.execute();
	}

	@Override
	public void onEvent(int id, Object... args) {
		if (id == AppCenter.UPDATE_AUDIO) {
			// args[0] is the id of the item; the adapter finds the row by that string.
			adapter.notifyItemChanged(String.valueOf(args[0]));
		} else if (id == AppCenter.UPDATE_DURATION || id == AppCenter.DOWNLOAD_PROGRESS) {
			String itemId = String.valueOf(args[0]);
			// For both events args[1] is an int: the download progress or the duration.
			int progress = (int) args[1];
			if (id == AppCenter.DOWNLOAD_PROGRESS) {
				adapter.downloadProgress(itemId, progress);
			} else {
				adapter.updateDuration(itemId, progress);
			}
		} else if (id == AppCenter.UPDATE_FROM_API) {
			// Only album lists and owner pages reload from the API on this event. Other kinds
			// ignore it.
			switch (listId) {
				case LIST_ALBUMS:
				case LIST_OWNER:
					getList(0, true);
			}
		}
	}
}
