/*
 * Base class for the app's screens. It forwards navigation and player requests to the hosting
 * Activity, which must implement FragmentListener. onCreateView takes the subclass view from
 * onViewPage and, if a background image is set, wraps it in a layer that draws that image. Every
 * fragment except LoginFragment, MainFragment and PlayerFragment is also wrapped in a
 * SwipeBackView that starts hidden. onActivityCreated calls onConnectApp and fades that view in,
 * and finish fades it out before asking the listener to remove the fragment. onDestroyView pairs
 * onDisconnectApp with onConnectApp.
 */
package misadex.ira.music.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import misadex.ira.music.AppCenter;
import misadex.ira.music.AppSettings;
import misadex.ira.music.AppTheme;
import misadex.ira.music.Helper;
import misadex.ira.music.UI;
import misadex.ira.music.views.SwipeBackView;

public abstract class FragmentBase extends Fragment {
	/**
	 * Set only in onAttach; addFragment, finish and the other forwarding methods throw if called
	 * before the fragment is attached.
	 */
	private FragmentListener listener;

	public void addFragment(FragmentBase fragment) {
		listener.onAddFragment(fragment);
	}

	/**
	 * Static and routed through an AppCenter event instead of the listener, so it works without an
	 * attached fragment.
	 */
	public static void openFragment(Fragment fragment) {
		AppCenter.getInstance().sendEvent(AppCenter.ADD_FRAGMENT, fragment);
	}

	public void playerVisible(boolean visible) {
		listener.onPlayerVisible(visible);
	}

	public void rebuildFragments() {
		listener.rebuildFragments();
	}

	public void checkMessages(int type, Helper.PermissionListener permissionListener) {
		listener.checkMessages(type, permissionListener);
	}

	public void init() {
		listener.init(new Intent(), true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the hosting Activity does not implement
		// FragmentListener.
		listener = (FragmentListener) activity;
	}

	/**
	 * The three root screen types are removed at once. Any other fragment fades out and slides
	 * right over 160 ms before removal, and falls back to immediate removal when there is no view.
	 */
	public void finish() {
		if (this instanceof LoginFragment ||
				this instanceof MainFragment ||
				this instanceof PlayerFragment) {
			finishInternal();
		} else {
			final View view = getView();
			if (view == null) {
				Log.e("AnimationError", "null");
				finishInternal();
			} else {
				// Runs later through UI.post, so getView() is checked again; the view may have
				// been destroyed in the meantime.
				UI.post(new Runnable() {
					@Override
					public void run() {
						if (getView() == null) {
							finishInternal();
						} else {
							try {
								ArrayList<Animator> animators = new ArrayList<Animator>();
								animators.add(ObjectAnimator.ofFloat(view, "alpha", 1, 0));
								animators.add(ObjectAnimator.ofFloat(view, "translationX", 0, 68.0f));
								AnimatorSet currentAnimation = new AnimatorSet();
								currentAnimation.playTogether(animators);
								currentAnimation.setDuration(160);
								currentAnimation.addListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animator) {
										// Drops the hardware layer that onCreateView turned on for
										// the animation.
										view.setLayerType(View.LAYER_TYPE_NONE, null);
										finishInternal();
									}
								});
								currentAnimation.start();
							} catch (Throwable err) {
								// Any animation failure still removes the fragment, so it never
								// stays on screen.
								Log.e("AnimationError", String.valueOf(err));
								finishInternal();
							}
						}
					}
				});
			}
		}
	}

	private void finishInternal() {
		listener.onRemoveFragment(this);
	}

	public abstract void onConnectApp();
	public abstract void onDisconnectApp();
	public abstract View onViewPage();
	public abstract boolean onBackPressed();

	/**
	 * Returns the hosting Activity, so the result is null before attach and after detach.
	 */
	@Override
	public Context getContext() {
		return getActivity();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = onViewPage();
		final View result;

		if (!(this instanceof LoginFragment)) {
			// An empty bg_image setting puts the theme background on the page itself. Otherwise
			// the page gets a translucent white colour and sits inside a layer that draws the
			// theme background behind it.
			String image = AppSettings.getInstance().getStringValue("bg_image", "");
			if (TextUtils.isEmpty(image)) {
				view.setBackgroundDrawable(AppTheme.getBg());
			} else {
				view.setBackgroundColor(Color.parseColor("#CCffffff"));

				FrameLayout layout = new FrameLayout(getContext()) {
					@Override
					public void onDraw(Canvas canvas) {
						Drawable drawable = getBackground();
						if (drawable != null) {
							if (drawable instanceof ColorDrawable) {
								drawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
								drawable.draw(canvas);
							} else {
								// scale the image to cover the whole view, centred, keeping its aspect ratio
								float scaleX = (float) getMeasuredWidth() / drawable.getIntrinsicWidth();
								float scaleY = (float) getMeasuredHeight() / drawable.getIntrinsicHeight();
								// The larger scale is chosen so the image covers both sides. For
								// example, a 1080x1920 view and a 1000x1000 image give scaleX 1.08
								// and scaleY 1.92; with 1.92 the image becomes 1920x1920 at x =
								// -420, so 420 px are cut from each side.
								float scale = scaleX < scaleY ? scaleY : scaleX;
								int width = (int) Math.ceil(drawable.getIntrinsicWidth() * scale);
								int height = (int) Math.ceil(drawable.getIntrinsicHeight() * scale);
								int x = (getMeasuredWidth() - width) / 2;
								int y = (getMeasuredHeight() - height) / 2;
								drawable.setBounds(x, y, x + width, y + height);
								drawable.draw(canvas);
							}
						} else {
							super.onDraw(canvas);
						}
					}
				};
				layout.setBackgroundDrawable(AppTheme.getBg());
				layout.addView(view);
				view = layout;
			}
		}

		if (this instanceof LoginFragment ||
				this instanceof MainFragment ||
				this instanceof PlayerFragment) {
			result = view;
		} else {
			// Swiping the SwipeBackView closed calls finish, which runs the same exit path as a
			// back button.
			result = new SwipeBackView(container.getContext());
			((SwipeBackView) result).setContent(view, new SwipeBackView.OnSwipeListener() {
				@Override
				public void onCloseScreen() {
					finish();
				}
			});

			// A hardware layer is used on API 16 and above; finish removes it when the exit
			// animation ends.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				result.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}

			// The view starts invisible and offset; only the animation in onActivityCreated makes
			// it visible.
			result.setAlpha(0);
			result.setTranslationX(68.0f);
		}

		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			setUserVisibleHint(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment instance is kept across Activity recreation, so its fields survive
		// configuration changes.
		setRetainInstance(true);

		// Paired with onDisconnectApp in onDestroyView, so subclasses connect once per created
		// view.
		onConnectApp();

		if (!(this instanceof LoginFragment ||
				this instanceof MainFragment ||
				this instanceof PlayerFragment)) {
			final View view = getView();
			// With no view the fragment is removed at once instead of animating.
			if (view == null) {
				finishInternal();
			} else {
				UI.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (getView() != null) {
								ArrayList<Animator> animators = new ArrayList<Animator>();
								animators.add(ObjectAnimator.ofFloat(view, "alpha", 0, 1));
								animators.add(ObjectAnimator.ofFloat(view, "translationX", 60.0f, 0));
								AnimatorSet currentAnimation = new AnimatorSet();
								currentAnimation.playTogether(animators);
								currentAnimation.setDuration(180);
								currentAnimation.addListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										// Resets alpha, scale and offset at the end, so the view
										// ends fully visible and in place.
										view.setAlpha(1);
										view.setScaleX(1);
										view.setScaleY(1);
										view.setTranslationX(0);
									}
								});
								currentAnimation.start();
							}
						} catch (Throwable err) {
						}
					}
				});
			}
		}
	}

	@Override
	public void onDestroyView() {
		// onDisconnectApp runs before the superclass tears the view down, so subclasses can still
		// reach their views.
		onDisconnectApp();
		super.onDestroyView();
	}
}
