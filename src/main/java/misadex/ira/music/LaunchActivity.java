/*
 * Hosts every screen in one activity. FragmentBase screens are stacked in a FrameLayout that
 * passes touches only to its topmost child, and a mini player bar below mirrors VKPlayer's active
 * track. AppCenter events open screens, rebuild the stack, show the audio and share menus and
 * refresh the bar; they are registered in onCreate and removed in onDestroy. init rebuilds the
 * stack from the login state and handles download notification actions. Activity results are split
 * between the login screen, the messages login and Helper's request table, and sharing sends VK
 * API requests on a worker thread, answering with a toast.
 */
package misadex.ira.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.ArrayList;

import misadex.ira.music.api.VKApi;
import misadex.ira.music.api.VKApiParams;
import misadex.ira.music.api.VKPlayer;
import misadex.ira.music.api.models.VKAudio;
import misadex.ira.music.fragments.FragmentBase;
import misadex.ira.music.fragments.FragmentListener;
import misadex.ira.music.fragments.ListFragment;
import misadex.ira.music.fragments.LoginFragment;
import misadex.ira.music.fragments.LyricsFragment;
import misadex.ira.music.fragments.MainFragment;
import misadex.ira.music.fragments.PlayerFragment;
import misadex.ira.music.fragments.SearchFragment;
import misadex.ira.music.views.AudioDialogView;
import misadex.ira.music.views.AudioItemView;
import misadex.ira.music.views.ShareDialogView;

/**
 * The only screen host: a stack of FragmentBase screens in one container, a mini player bar under
 * them, and the audio and share dialogs asked for through AppCenter.
 */
public class LaunchActivity extends Activity implements FragmentListener, AppCenter.AppListener {
	/**
	 * Request codes handled directly here. Helper's generated codes start above them, which is how
	 * onActivityResult tells the two apart.
	 */
	private static final int REQUEST_LOGIN = 10;
	private static final int REQUEST_MESSAGES = 11;

	/**
	 * Open screens, bottom first; the last one is on top and gets the back key.
	 */
	public ArrayList<FragmentBase> fragments = new ArrayList<>();
	private FrameLayout container;
	private FrameLayout playerBar;
	private AudioItemView playerView;
	private SeekBar playerSeekBar;
	/**
	 * True while the user drags the bar's seek bar, so UPDATE_PLAYER_DURATION ticks do not move it
	 * under the finger.
	 */
	private boolean isUserSeekBar;
	/**
	 * False while PlayerFragment is open, so the mini player is not shown under it.
	 */
	private boolean playerVisible = true;
	/**
	 * Counter for distinct fragment tags. It is never reset, even when init clears the stack.
	 */
	private int fragmentTag = 0;
	/**
	 * Listener for the pending messages login. onActivityResult answers it and clears it.
	 */
	private Helper.PermissionListener messagesListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved fragments are not restored: init builds the stack again from the login state.
		super.onCreate(null);
		// Helper needs the current activity to request permissions and start activities for
		// results.
		Helper.setActivity(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The screens draw under the status bar and pad themselves by UI.statusBarHeight.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		container = new FrameLayout(this) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				// Only the top screen gets touches: a tap it leaves unhandled (the player screen
				// has no background listener) must not reach the screen under it.
				if (getChildCount() == 0) {
					// An empty container consumes nothing.
					return false;
				}
				// The last child is the newest screen, because onAddFragment always adds on top.
				View top = getChildAt(getChildCount() - 1);
				MotionEvent event = MotionEvent.obtain(ev);
				// The event goes to the child directly, not through the usual hit test, so it is
				// moved into the child's own frame, translation included. For example, a screen
				// slid 200 px to the right sees a touch at x 250 as x 50.
				event.offsetLocation(-top.getLeft() - top.getTranslationX(), -top.getTop() - top.getTranslationY());
				boolean handled = top.dispatchTouchEvent(event);
				// Only the copy made by obtain is recycled; the original event stays with the
				// caller.
				event.recycle();
				return handled;
			}
		};
		// A generated id lets fragment transactions address the container.
		container.setId(View.generateViewId());
		// Height 0 with weight 1 gives the container all the height the player bar leaves.
		root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

		playerBar = new FrameLayout(this);
		playerBar.setBackgroundColor(Color.WHITE);
		// Hidden until updatePlayerBar finds an active track.
		playerBar.setVisibility(View.GONE);
		playerView = new AudioItemView(this);
		playerView.downloadProgress.setVisibility(View.GONE);
		playerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the bar opens the full player screen on top of the stack.
				onAddFragment(PlayerFragment.newInstance());
			}
		});
		playerView.statusIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When status is 3 the icon calls play; for any other status it calls pause.
				if (VKPlayer.getInstance().status == 3) {
					VKPlayer.getInstance().play();
				} else {
					VKPlayer.getInstance().pause();
				}
			}
		});
		playerView.moreIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing opens without an active track.
				if (VKPlayer.getInstance().activeAudio != null) {
					showAudioDialog(VKPlayer.getInstance().activeAudio);
				}
			}
		});
		playerBar.addView(playerView);
		root.addView(playerBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);

		// Every id registered here is removed in onDestroy. The two lists must stay in step, or
		// AppCenter keeps calling a destroyed activity.
		AppCenter.getInstance().addObserver(this, AppCenter.ADD_FRAGMENT);
		AppCenter.getInstance().addObserver(this, AppCenter.RESTART_FRAGMENT);
		AppCenter.getInstance().addObserver(this, AppCenter.AUDIO_DIALOG);
		AppCenter.getInstance().addObserver(this, AppCenter.SHARE_ITEM);
		AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_AUDIO);
		AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_PLAYER_DURATION);

		// first is true, so the stack is built from scratch.
		init(getIntent(), true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Takes Helper's activity reference back in case another activity set it meanwhile.
		Helper.setActivity(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current. first is false here, so the stack stays and only the
		// action is handled.
		setIntent(intent);
		init(intent, false);
	}

	@Override
	protected void onDestroy() {
		AppCenter.getInstance().removeObserver(this, AppCenter.ADD_FRAGMENT);
		AppCenter.getInstance().removeObserver(this, AppCenter.RESTART_FRAGMENT);
		AppCenter.getInstance().removeObserver(this, AppCenter.AUDIO_DIALOG);
		AppCenter.getInstance().removeObserver(this, AppCenter.SHARE_ITEM);
		AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_AUDIO);
		AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_PLAYER_DURATION);
		super.onDestroy();
	}

	@Override
	public void onEvent(int id, Object... args) {
		if (id == AppCenter.ADD_FRAGMENT) {
			// args[0] must be a Fragment. A Fragment that is not a FragmentBase is shown but not
			// put on the stack.
			onAddFragment((Fragment) args[0]);
		} else if (id == AppCenter.RESTART_FRAGMENT) {
			// An empty Intent has no action, so only the stack is rebuilt.
			init(new Intent(), true);
		} else if (id == AppCenter.AUDIO_DIALOG) {
			showAudioDialog((VKAudio) args[0]);
		} else if (id == AppCenter.SHARE_ITEM) {
			// The audio is the second argument; the first is the item id, as the audio dialog
			// sends it.
			showShareDialog((VKAudio) args[1]);
		} else if (id == AppCenter.UPDATE_AUDIO) {
			updatePlayerBar();
		} else if (id == AppCenter.UPDATE_PLAYER_DURATION) {
			// Skipped while no seek bar is shown or while the user is dragging it.
			if (playerSeekBar != null && !isUserSeekBar) {
				playerSeekBar.setProgress(VKPlayer.getInstance().getCurrentDuration());
			}
		}
	}

	/**
	 * With first set the stack is built again: the login screen when logged out, else the main
	 * screen. Then the intent's notification action is handled.
	 */
	@Override
	public void init(Intent intent, boolean first) {
		if (first) {
			// Every known screen is removed in one transaction before the list is cleared.
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			for (FragmentBase fragment : fragments) {
				transaction.remove(fragment);
			}
			// Allows the commit after the state has been saved; the state is never restored
			// anyway, because onCreate passes null.
			transaction.commitAllowingStateLoss();
			fragments.clear();
			if (!VKApi.getInstance().isLogin()) {
				onAddFragment(LoginFragment.newInstance());
			} else {
				onAddFragment(new MainFragment());
			}
			// updatePlayerBar checks the login too, so a logged-out rebuild hides the bar.
			updatePlayerBar();
		}
		String action = intent != null ? intent.getAction() : null;
		// Every MainFragment on the stack is switched to section 2. With none on the stack, the
		// action does nothing.
		if (DownloadTask.INTENT_DOWNLOAD_OPEN.equals(action)) {
			for (FragmentBase fragment : fragments) {
				if (fragment instanceof MainFragment) {
					((MainFragment) fragment).openSection(2);
				}
			}
		} else if (DownloadTask.INTENT_DOWNLOAD_ERROR.equals(action)) {
			showMessage("Ошибка загрузки", "Не удалось загрузить песню. Попробуйте позже.");
		} else if (DownloadTask.INTENT_DOWNLOAD_SPACE.equals(action)) {
			showMessage("У вас недостаточно памяти", "Почистите память на телефоне");
		}
	}

	private void showMessage(String title, String message) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("ОК", null)
				.show();
	}

	@Override
	public void onAddFragment(Fragment fragment) {
		// The tag counter gives each added fragment a distinct tag.
		getFragmentManager().beginTransaction()
				.add(container.getId(), fragment, "fragment" + (fragmentTag++))
				.commitAllowingStateLoss();
		// Only FragmentBase screens join the stack, so only they get back presses and removal
		// through onRemoveFragment.
		if (fragment instanceof FragmentBase) {
			fragments.add((FragmentBase) fragment);
		}
	}

	@Override
	public void onRemoveFragment(Fragment fragment) {
		// A screen can finish after init has already cleared it from the stack.
		if (!fragments.remove(fragment)) {
			return;
		}
		// The screen leaves the list before the transaction, so a second call for the same screen
		// returns early above.
		getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
		// Closing the last screen ends the activity.
		if (fragments.isEmpty()) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// With no screens the key just closes the activity.
		if (fragments.isEmpty()) {
			finish();
			return;
		}
		FragmentBase top = fragments.get(fragments.size() - 1);
		if (fragments.size() == 1) {
			// The last screen leaves the app; the login screen never closes as a screen, so it is
			// not asked.
			if (top instanceof LoginFragment || top.onBackPressed()) {
				finish();
			}
		} else if (top.onBackPressed()) {
			top.finish();
		}
	}

	/**
	 * Builds every screen's view again (after a colour or background change): all fragments are
	 * detached, then attached in stack order, so the views come back in the same order.
	 */
	@Override
	public void rebuildFragments() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		for (FragmentBase fragment : fragments) {
			transaction.detach(fragment);
		}
		transaction.commitAllowingStateLoss();
		// Run apart from the attach, which would otherwise cancel it out in the same batch.
		getFragmentManager().executePendingTransactions();
		transaction = getFragmentManager().beginTransaction();
		for (FragmentBase fragment : fragments) {
			transaction.attach(fragment);
		}
		transaction.commitAllowingStateLoss();
		// The bar is refreshed together with the rebuilt screens.
		updatePlayerBar();
	}

	@Override
	public void onPlayerVisible(boolean visible) {
		// Stored so that later updates also keep the bar hidden while the player screen is open.
		playerVisible = visible;
		updatePlayerBar();
	}

	/**
	 * Shows the active track in the bar under the screens, unless the player screen is open.
	 */
	private void updatePlayerBar() {
		VKAudio audio = VKPlayer.getInstance().activeAudio;
		// Any of these conditions hides the bar and drops the seek bar reference, so duration
		// events stop updating it.
		if (!playerVisible || audio == null || !VKApi.getInstance().isLogin()) {
			playerBar.setVisibility(View.GONE);
			playerSeekBar = null;
			return;
		}
		playerBar.setVisibility(View.VISIBLE);
		playerView.title.setText(audio.title);
		playerView.artist.setText(audio.artist);
		playerView.buildAudioTitle();
		// setAudioStatus may return no seek bar, in which case the range and listener setup is
		// skipped.
		playerSeekBar = playerView.setAudioStatus(VKPlayer.getInstance().status, false);
		if (playerSeekBar != null) {
			// Max and progress come from the same player getters that UPDATE_PLAYER_DURATION uses,
			// so the units match.
			playerSeekBar.setMax(VKPlayer.getInstance().getDuration());
			playerSeekBar.setProgress(VKPlayer.getInstance().getCurrentDuration());
			// Each update sets a new listener, replacing the one set on this seek bar before.
			playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					isUserSeekBar = true;
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The player seeks once, on release, not on every move.
					VKPlayer.getInstance().setCurrentDuration(seekBar.getProgress());
					isUserSeekBar = false;
				}
			});
		}
	}

	/**
	 * Messages need a login with the messages scope; without it a new login asks for it, first
	 * through the VK app and then through the web login.
	 */
	@Override
	public void checkMessages(int type, Helper.PermissionListener listener) {
		// Already granted: the listener is answered at once, without a login.
		if (VKApi.getInstance().messages) {
			listener.onPermissionResult(true);
			return;
		}
		// Only one pending listener is kept; a second request before the answer replaces the
		// first.
		messagesListener = listener;
		try {
			startActivityForResult(VKApi.getInstance().createVKIntent(true), REQUEST_MESSAGES);
		} catch (Throwable e) {
			// Reached when building or starting the VK app intent throws. The web login activity
			// is then started with the messages flag and the same request code.
			startActivityForResult(new Intent(this, VKLoginActivity.class).putExtra("messages", true), REQUEST_MESSAGES);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Login results go to the first LoginFragment on the stack, with Helper.failed separating
		// a start that came to nothing from the activity's own refusal.
		if (requestCode == REQUEST_LOGIN) {
			for (FragmentBase fragment : fragments) {
				if (fragment instanceof LoginFragment) {
					((LoginFragment) fragment).onActivityResult(data, Helper.failed(resultCode, data));
					break;
				}
			}
		} else if (requestCode == REQUEST_MESSAGES) {
			Helper.PermissionListener listener = messagesListener;
			messagesListener = null;
			// A grant needs RESULT_OK and an access_token extra. The user id falls back to the
			// current one when the extra is absent.
			boolean granted = resultCode == RESULT_OK && data != null && data.hasExtra("access_token");
			if (granted) {
				VKApi.getInstance().setLogin(data.getStringExtra("access_token"),
						data.getIntExtra("user_id", VKApi.getInstance().userId), true);
			}
			// Null when no messages request is pending.
			if (listener != null) {
				listener.onPermissionResult(granted);
			}
		} else {
			// Any other code belongs to Helper, which ignores codes it did not issue.
			Helper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarded so that callers of Helper.requestPermission get their answer.
		Helper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * A dialog at the bottom of the screen, as wide as the screen.
	 */
	public Dialog showMenuDialog(View view, int height) {
		Dialog dialog = new Dialog(this, R.style.AppTheme_MenuTheme);
		// height sets the content height, for example WRAP_CONTENT or UI.dp(330).
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		Window window = dialog.getWindow();
		if (window != null) {
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// Full width, wrapped height and bottom gravity pin the dialog to the bottom edge of
			// the screen.
			lp.gravity = Gravity.BOTTOM;
			lp.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
			window.setAttributes(lp);
		}
		dialog.show();
		return dialog;
	}

	private void showAudioDialog(final VKAudio audio) {
		AudioDialogView view = new AudioDialogView(this);
		view.title.setText(audio.title);
		view.artist.setText(audio.artist);
		// setArtist gets the HTML-escaped artist, while the labels get the plain text.
		view.setArtist(TextUtils.htmlEncode(audio.artist));
		final Dialog dialog = showMenuDialog(view, ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setOnMenuClickListener(new AudioDialogView.OnMenuClickListener() {
			@Override
			public void onMenuClick(int id) {
				// The menu closes before any action runs.
				dialog.dismiss();
				switch (id) {
					case 0:
						// Sent as an event rather than called directly. This activity receives
						// SHARE_ITEM itself and reads the audio from args[1]; the trailing null is
						// not read there.
						AppCenter.getInstance().sendEvent(AppCenter.SHARE_ITEM, audio.getItemId(), audio, null);
						break;
					case 1:
						onAddFragment(SearchFragment.newInstance(audio.artist));
						break;
					case 2:
						onAddFragment(ListFragment.newInstance(ListFragment.LIST_SIMILAR, audio.owner_id, audio.id));
						break;
					case 3:
						onAddFragment(LyricsFragment.newInstance(audio.lyrics_id));
						break;
				}
			}
		});
	}

	private void showShareDialog(VKAudio audio) {
		// VK attachment form: "audio", the owner, "_" and the id. For example, owner 5 and id 7
		// give "audio5_7", used for the wall post, the messages and the link.
		final String attachment = "audio" + audio.owner_id + "_" + audio.id;
		ShareDialogView view = new ShareDialogView(this);
		final Dialog dialog = showMenuDialog(view, UI.dp(330));
		view.setOnShareSendListener(new ShareDialogView.OnShareSendListener() {
			@Override
			public void onSendOther(int id) {
				dialog.dismiss();
				// Id 3 posts to the user's own wall and id 4 shares a link through the system
				// chooser; other ids only close the dialog.
				if (id == 3) {
					VKApiParams params = new VKApiParams("wall.post");
					params.put("owner_id", VKApi.getInstance().userId);
					params.put("attachments", attachment);
					ArrayList<VKApiParams> requests = new ArrayList<>();
					requests.add(params);
					sendRequests(requests);
				} else if (id == 4) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, "https://vk.com/" + attachment);
					startActivity(Intent.createChooser(intent, LocaleController.getInstance().getString("share", R.string.share)));
				}
			}

			@Override
			public void onSendShare(ArrayList<Integer> ids) {
				dialog.dismiss();
				ArrayList<VKApiParams> requests = new ArrayList<>();
				// One messages.send request per chosen peer, in the order given.
				for (int peerId : ids) {
					VKApiParams params = new VKApiParams("messages.send");
					params.put("peer_id", peerId);
					params.put("attachment", attachment);
					requests.add(params);
				}
				sendRequests(requests);
			}
		});
	}

	/**
	 * Sends on a worker thread, then tells whether every request got an answer.
	 */
	private void sendRequests(final ArrayList<VKApiParams> requests) {
		// The requests run on a plain thread because send returns the answer directly. The toast
		// goes back through UI.post to reach the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sent = true;
				// Every request is tried even after one fails, and a single failure turns the
				// result into the error toast.
				for (VKApiParams params : requests) {
					// VKApi answers {} when a request fails.
					if (VKApi.getInstance().send(params).length() == 0) {
						sent = false;
					}
				}
				// Copied into a final local so the inner Runnable can read it.
				final boolean result = sent;
				UI.post(new Runnable() {
					@Override
					public void run() {
						// The application context is used, so the toast does not hold on to this
						// activity.
						Toast.makeText(getApplicationContext(), result ? "Отправлено" :
								LocaleController.getInstance().getString("error_vk", R.string.error_vk),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
}
