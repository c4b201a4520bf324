/*
 * Lets the user pick tracks from their whole audio list and move them into one album, or delete
 * the album when nothing is picked. onViewPage builds an action bar over a swipe-to-refresh list
 * and starts getList. The check icon leads to moveAudios, or through a confirmation dialog to
 * deleteAlbum. All three operations share the single task field: each one cancels any unfinished
 * task before starting its own. A successful move or delete sends UPDATE_FROM_API through
 * AppCenter and closes the fragment.
 */
package misadex.ira.music.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import misadex.ira.music.AppCenter;
import misadex.ira.music.AppTheme;
import misadex.ira.music.Application;
import misadex.ira.music.LocaleController;
import misadex.ira.music.R;
import misadex.ira.music.UI;
import misadex.ira.music.adapters.SelectAdapter;
import misadex.ira.music.api.VKApi;
import misadex.ira.music.api.VKApiParams;
import misadex.ira.music.api.models.VKAudio;
import misadex.ira.music.views.ActionBar;

public class EditAlbumFragment extends FragmentBase {

	private ActionBar bar;
	/**
	 * Read from the arguments in onViewPage and sent with every API request and to
	 * adapter.setItems.
	 */
	private int albumId;
	private SelectAdapter adapter;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Shared by getList, moveAudios and deleteAlbum. cancel(false) does not interrupt a running
	 * doInBackground, but a cancelled AsyncTask skips onPostExecute, so a stale result never
	 * reaches the adapter or the dialogs.
	 */
	private AsyncTask task;
	private RecyclerView list;

	@Override
	public View onViewPage() {
		// The arguments bundle must come from newInstance; without it getArguments() returns null
		// and this line throws.
		albumId = getArguments().getInt("album_id");
		Application.sendAnalytics("EditAlbumFragment", "https://vk.com/audios" + VKApi
				.getInstance().userId +"?album_id="+albumId);
		FrameLayout layout = new FrameLayout(getContext());

		refreshLayout = new SwipeRefreshLayout(getContext());
		refreshLayout.setColorSchemeColors(AppTheme.colorPrimary());
		// Swiping down reloads the whole list through getList.
		refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						getList();
					}
				});
		// Returning false from hasOverlappingRendering tells the framework it need not draw into
		// an offscreen buffer when alpha changes, such as during the fade animations in
		// FragmentBase.
		list = new RecyclerView(getContext()) {
			@Override
			public boolean hasOverlappingRendering() {
				return false;
			}
		};
		refreshLayout.addView(list, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Item animations and layout animations are turned off, so setItems redraws the rows at
		// once.
		list.setHasFixedSize(true);
		list.setItemAnimator(null);
		list.setLayoutAnimation(null);

		LinearLayoutManager layoutManager = new LinearLayoutManager(
				getContext()) {
			@Override
			public boolean supportsPredictiveItemAnimations() {
				return false;
			}
		};
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		list.setLayoutManager(layoutManager);

		list.setAdapter(adapter = new SelectAdapter());

		bar = new ActionBar(getContext());
		// The right (check) icon commits the selection and the left icon closes the screen; search
		// text filters the adapter's rows.
		bar.setOnToolBarListener(new ActionBar.OnToolBarListener() {
			@Override
			public void onClickIcon(boolean rightIcon) {
				if (rightIcon) {
					moveAudios();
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
		bar.setRightIcon(AppTheme.getDrawable(R.drawable.ic_bar_check));
		bar.setTitle(getArguments().getString("title"));

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The top margin equal to the bar height starts the list below the bar. The bar is added
		// after the list, so it draws on top.
		params.setMargins(0, bar.barSize, 0, 0);
		layout.addView(refreshLayout, params);

		FrameLayout.LayoutParams paramsBar = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsBar.gravity = Gravity.TOP;
		layout.addView(bar, paramsBar);

		// The first load starts as soon as the view is built.
		getList();

		return layout;
	}

	@Override
	public void onConnectApp() {}

	@Override
	public void onDisconnectApp() {}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	/**
	 * Reads adapter.ids, the selected audio ids, to choose between moving them and offering album
	 * deletion.
	 */
	private void moveAudios() {
		if(adapter.ids.size() == 0) {
			// nothing selected: offer to delete the album instead
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getContext());
			builder.setTitle(LocaleController.getInstance().getString("confirmation", R.string.confirmation));
			builder.setMessage(LocaleController.getInstance().getString("alert_msg1", R.string.alert_msg1));
			builder.setPositiveButton(LocaleController.getInstance().getString("yes", R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					deleteAlbum();
				}
			});
			builder.setNegativeButton(LocaleController.getInstance().getString("no", R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {}
			});
			builder.show();
		} else {
			// Cancels a running load or earlier request so that only this one's result is handled.
			if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
				task.cancel(false);
			}
			final ProgressDialog progressDialog = new ProgressDialog(getContext());
			// The dialog cannot be cancelled by the user; only onPostExecute dismisses it, after
			// the request ends.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(LocaleController
					.getInstance().getString("loading", R.string.loading));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			task = new AsyncTask<Void, Void, Boolean>() {
				@Override
				public void onPostExecute(Boolean success) {
					super.onPostExecute(success);
					UI.showAds();
					// Any failure from dismiss is swallowed, so the toast and finish still run.
					try {
						progressDialog.dismiss();
					} catch (Throwable err) { }
					try {
						if (success) {
							AppCenter.getInstance().sendEvent(AppCenter.UPDATE_FROM_API);
							Toast.makeText(getContext(),
									LocaleController.getInstance().getString("added", R.string.added), Toast.LENGTH_SHORT)
									.show();
							// A successful move closes this screen; on failure the fragment stays
							// open so the user can retry.
							finish();
						} else {
							Toast.makeText(
									getContext(),
									LocaleController.getInstance()
											.getString("error_vk",
													R.string.error_vk),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Throwable ignore) {}
				}

				@Override
				protected Boolean doInBackground(Void... voids) {
					VKApiParams params = new VKApiParams("audio.moveToAlbum");
					params.put("album_id", albumId);
					// Selected ids are sent as one comma-separated string; for example, ids 5 and
					// 7 become "5,7".
					params.put("audio_ids", TextUtils.join(",", adapter.ids));
					try {
						JSONObject value = VKApi.getInstance().send(params);
						// Success only when the response object has "id" equal to 1. A missing
						// key, a failed request or any other exception falls through to false.
						if (value.getInt("id") == 1) {
							return true;
						}
					} catch (Throwable e) { }
					return false;
				}
			}.execute();
		}
	}
	/**
	 * Reached only from the confirmation dialog when no track is selected. It follows the same
	 * cancel, spinner, request and result steps as moveAudios, but calls audio.deleteAlbum.
	 */
	private void deleteAlbum() {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(false);
		}
		final ProgressDialog progressDialog = new ProgressDialog(getContext());
		progressDialog.setCancelable(false);
		progressDialog.setMessage(LocaleController
				.getInstance().getString("loading", R.string.loading));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			public void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				UI.showAds();
				try {
					progressDialog.dismiss();
				} catch (Throwable err) { }
				try {
					if (success) {
						AppCenter.getInstance().sendEvent(AppCenter.UPDATE_FROM_API);
						Toast.makeText(getContext(),
								LocaleController.getInstance().getString("deleted", R.string.deleted), Toast.LENGTH_SHORT)
								.show();
						finish();
					} else {
						Toast.makeText(
								getContext(),
								LocaleController.getInstance()
										.getString("error_vk",
												R.string.error_vk),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Throwable ignore) {
				}
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				VKApiParams params = new VKApiParams("audio.deleteAlbum");
				params.put("album_id", albumId);
				try {
					JSONObject value = VKApi.getInstance().send(params);
					// Uses the same success test as moveAudios: the response "id" must equal 1.
					if (value.getInt("id") == 1) {
						return true;
					}
				} catch (Throwable ignore) {
				}
				return false;
			}
		}.execute();
	}
	/**
	 * Reloads the user's full audio list into the adapter, showing the refresh spinner while the
	 * request runs.
	 */
	private void getList() {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(false);
		}
		// The spinner change is posted to the view's message queue rather than applied directly.
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		task = new AsyncTask<Void, Void, ArrayList<VKAudio>>() {
			@Override
			public void onPostExecute(ArrayList<VKAudio> audios) {
				super.onPostExecute(audios);
				try {
					refreshLayout.post(new Runnable() {
						@Override
						public void run() {
							refreshLayout.setRefreshing(false);
						}
					});
					// albumId is passed along with the rows so the adapter can relate them to this
					// album.
					adapter.setItems(audios, albumId);
				} catch (Throwable ignore) {
				}
			}

			@Override
			protected ArrayList<VKAudio> doInBackground(Void... voids) {
				ArrayList<VKAudio> audios = new ArrayList<>();
				VKApiParams params = new VKApiParams("audio.get");
				params.put("owner_id", VKApi.getInstance().userId);
				// Asks for up to 5000 tracks in one request.
				params.put("count", 5000);
				JSONArray array = VKApi.getInstance().list(params);
				// array.length() is inside the try, so a null array or a malformed item stops
				// parsing and returns the tracks read so far, possibly none.
				try {
					for (int a = 0; a < array.length(); a++) {
						JSONObject object = array.getJSONObject(a);
						VKAudio audio = VKAudio.newInstance(object);
						audios.add(audio);
					}
				} catch (Throwable ignore) {
				}
				return audios;
			}
		}.execute();
	}

	/**
	 * Stores album_id and title in the arguments; onViewPage reads both, and a fragment built any
	 * other way fails there.
	 */
	public static EditAlbumFragment newInstance(int albumId, String title) {
		Bundle bundle = new Bundle();
		bundle.putInt("album_id", albumId);
		bundle.putString("title", title);
		EditAlbumFragment fragment = new EditAlbumFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
}
