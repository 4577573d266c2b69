/*
 * Base screen that layers shared overlays on top of each layout: a dimming mask and a centred
 * spinning waiting image, both added above the content whenever setContentView runs. It also sizes
 * an optional status-bar placeholder, shows one-time intro images per version and tag using flags
 * kept in the READER_SETTINGS preferences, hides the keyboard, and filters taps that come too
 * quickly. Its static disposable set is shared by every instance and is cleared when any instance
 * is destroyed.
 */
package com.bravizo.lib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.doc88lib.util.ImageLoader;
import com.bravizo.lib.R;
import com.bravizo.lib.application.Doc88Application;

import io.reactivex.disposables.CompositeDisposable;

public class BaseActivity extends com.bravizo.doc88lib.BaseActivity {
	/**
	 * Full-screen overlay, hidden until showMask; setMaskView can swap the field while the view
	 * built in initMaskView stays in the hierarchy.
	 */
	private View maskView;
	private View waitingLayout;
	private ImageView waitingImage;
	/**
	 * 捕获所有 Disposable
	 */
	private static CompositeDisposable disposables = new CompositeDisposable();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// The mask is added before the waiting layout, so the spinner sits above the mask; both go
		// above the layout just set, and calling setContentView again adds a fresh pair.
		initMaskView();
		initWaitingView();
		applyStatusBarHeight();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initMaskView();
		initWaitingView();
		applyStatusBarHeight();
	}

	/**
	 * Only layouts that contain a status_bar view are touched; the view's height is set to the
	 * height reported by the application.
	 */
	private void applyStatusBarHeight() {
		View statusBar = findViewById(R.id.status_bar);
		if (statusBar != null) {
			ViewGroup.LayoutParams params = statusBar.getLayoutParams();
			params.height = Doc88Application.getStatusBarHeight();
			statusBar.setLayoutParams(params);
		}
	}

	public void showFirstVersionIntro(int id, String tag) {

		SharedPreferences sp = getSharedPreferences("READER_SETTINGS",
				Context.MODE_PRIVATE);
		// The key joins a fixed prefix, the version code and the tag, so with version code 42 and
		// tag home it is ISFIRSTINTHEVERSIONINTRODUCE42home, and each new version shows the intro
		// again.
		if (sp.getBoolean(
				"ISFIRSTINTHEVERSIONINTRODUCE" + Doc88Application.VERSIONCODE
						+ tag, false)) {
		} else {
			final ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Added as a full-screen view over the content; a tap hides it but leaves it in the
			// layout.
			addContentView(image, param);
			ImageLoader.setMipmap(this, image, id);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					image.setVisibility(View.GONE);
				}
			});
			// The flag is written as soon as the image is added, not when it is dismissed, so it
			// shows once even if the screen closes first.
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(
					"ISFIRSTINTHEVERSIONINTRODUCE"
							+ Doc88Application.VERSIONCODE + tag, true);
			editor.commit();
		}
	}

	/**
	 * Returns true only the first time for a given version and tag, and marks the key in the same
	 * call, so a second call returns false.
	 */
	public boolean consumeVersionIntroFlag(String tag) {

		SharedPreferences sp = getSharedPreferences("READER_SETTINGS",
				Context.MODE_PRIVATE);
		if (sp.getBoolean(
				"ISFIRSTINTHEVERSIONINTRODUCE" + Doc88Application.VERSIONCODE
						+ tag, false)) {
			return false;
		} else {
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(
					"ISFIRSTINTHEVERSIONINTRODUCE"
							+ Doc88Application.VERSIONCODE + tag, true);
			editor.commit();
			return true;
		}
	}

	public void hideSoftInputView() {
		InputMethodManager manager = ((InputMethodManager) this
				.getSystemService(Activity.INPUT_METHOD_SERVICE));
		// Skipped when the window is set to keep the keyboard hidden; otherwise a focused view is
		// needed to supply the window token.
		if (this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (this.getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(this.getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void setMaskView(View maskView) {
		this.maskView = maskView;
	}

	private void initMaskView() {

		maskView = new View(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		maskView.setBackgroundResource(R.color.default_hide);
		maskView.setVisibility(View.GONE);
		addContentView(maskView, params);
		// A click listener, even one wrapping null, makes the mask clickable, so it absorbs taps
		// meant for the views beneath it.
		setMaskClickListener(null);
	}

	@Override
	public void setMaskClickListener(final View.OnClickListener clickListener) {
		if (maskView != null) {
			maskView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onClick(v);
					}
				}
			});
		}
	}

	@Override
	public void showMask() {
		// The GONE check keeps repeated calls from restarting the 300 ms fade-in.
		if (maskView != null && maskView.getVisibility() == View.GONE) {
			maskView.setVisibility(View.VISIBLE);
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.f, 1.f);
			alphaAnimation.setDuration(300l);
			maskView.startAnimation(alphaAnimation);
		}
	}

	@Override
	public void hideMask() {
		if (maskView != null && maskView.getVisibility() == View.VISIBLE) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(1.f, 0.f);
			alphaAnimation.setDuration(300l);
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The mask stays VISIBLE during the fade and turns GONE only at the end, so a
					// call made mid-fade restarts the fade-out.
					maskView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			maskView.startAnimation(alphaAnimation);
		}
	}

	@Override
	public void initWaitingView() {
		RelativeLayout relativeLayout = new RelativeLayout(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		waitingImage = new ImageView(this);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				72, 72);
		imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		waitingImage.setImageResource(R.mipmap.bg_waiting);
		waitingImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		relativeLayout.addView(waitingImage, imageParams);
		relativeLayout.setVisibility(View.GONE);
		addContentView(relativeLayout, params);
		waitingLayout = relativeLayout;
	}

	public void showWaitingView() {
		// Starts only from the hidden state, so repeated calls keep one running animation.
		if (waitingLayout != null && waitingImage != null && waitingLayout.getVisibility() == View.GONE) {
			waitingLayout.setVisibility(View.VISIBLE);
			RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setInterpolator(new LinearInterpolator());
			rotateAnimation.setDuration(1000);
			// Spins around the image centre once per second at constant speed until
			// hideWaitingView clears it.
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			rotateAnimation.setFillAfter(true);
			waitingImage.clearAnimation();
			waitingImage.startAnimation(rotateAnimation);
		}
	}

	public void hideWaitingView() {
		// Clearing the animation first stops the endless rotation before the layout is hidden.
		if (waitingLayout != null && waitingImage != null) {
			waitingImage.clearAnimation();
			waitingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Called by a tab while one of its popups or its selection is shown, and again when it ends;
	 * the main screen overrides them to lock its tab bar meanwhile.
	 */
	public void showSelectOperation() {
	}

	public void hideSelectOperation() {
	}

	/**
	 * Called by the personal tab once the account info has been fetched.
	 */
	public void onUserInfoRefreshed() {
	}

	/**
	 * Time of the last tap that was let through; taps rejected by isFastClick do not move it.
	 */
	private long lastClickTime;

	/**
	 * True for a tap that comes within 500 ms of the last one let through, so a quick second tap
	 * does not open a screen or dialog twice.
	 */
	public boolean isFastClick() {
		long now = System.currentTimeMillis();
		// With a tap let through at 1000 ms, a tap at 1300 ms returns true and keeps 1000, and a
		// tap at 1600 ms returns false and records 1600.
		if (now - lastClickTime < 500) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	public static CompositeDisposable getDisposables() {
		// Recreates the set if setDisposables was given null.
		return disposables != null ? disposables : (disposables = new CompositeDisposable());
	}

	public static void setDisposables(CompositeDisposable disposables) {
		BaseActivity.disposables = disposables;
	}

	@Override
	public void showToast(String toast) {
		showToast(toast, Toast.LENGTH_SHORT);
	}

	@Override
	public void showToast(String toast, int duration) {
		// No toast is shown once the screen is finishing.
		if (isFinishing()) return;
		ToastUtils.showToast(this, toast, duration);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// clear disposes every subscription held but leaves the set usable for later additions.
		disposables.clear();
	}
}
