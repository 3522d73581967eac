package com.gardafen.members.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.screens.ScreenFactory;
import app.ui.ActivityResultListener;
import app.ui.PermissionCallback;
import app.screens.VideoVisitFragment;

/**
 * The activity that hosts screens: screen factory, main-thread handler, keyboard state, plain
 * alerts and toasts.
 */
public class BaseActivity extends Activity
{
	/**
	 * While set, the session timer alarms start no service.
	 */
	public static boolean timersDisabled;

	public ScreenFactory screenFactory = new ScreenFactory();
	public VideoVisitFragment videoFragment;

	/**
	 * Set by a field that took focus, until the screen has been refreshed for it.
	 */
	public boolean focusPending;
	public boolean keyboardVisible;
	/**
	 * Set while a links context menu is up, so taps on link spans are ignored until it closes.
	 */
	public boolean ignoreTouches;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private View busyView;
	private PermissionCallback permissionCallback;
	private ActivityResultListener activityResultListener;
	protected boolean servicesScreenShown;

	public Handler getHandler() {
		return handler;
	}

	/**
	 * The root of the activity's content.
	 */
	public View getMainView() {
		return getWindow().getDecorView().findViewById(android.R.id.content);
	}

	public int dimenPx(int dimenResId) {
		return getResources().getDimensionPixelSize(dimenResId);
	}

	public void hideKeyboard() {
		View focused = getCurrentFocus();
		View target = focused != null ? focused : getMainView();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && target != null) {
			imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
		}
		keyboardVisible = false;
	}

	/**
	 * Called before a popup (such as a dropdown list) opens or a field's action runs.
	 */
	public void prepareForAction() {
		hideKeyboard();
	}

	/**
	 * Set while the screen that asks for device services is up: the settings it opens are part of
	 * the app's flow.
	 */
	public void setServicesScreenShown(boolean shown) {
		servicesScreenShown = shown;
	}

	/**
	 * The callback gets the result of the next permission request.
	 */
	public void setPermissionCallback(PermissionCallback callback) {
		permissionCallback = callback;
	}

	/**
	 * The listener gets the result of the next activity started for a result.
	 */
	public void setActivityResultListener(ActivityResultListener listener) {
		activityResultListener = listener;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionCallback callback = permissionCallback;
		permissionCallback = null;
		if (callback != null) {
			callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ActivityResultListener listener = activityResultListener;
		activityResultListener = null;
		if (listener != null) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Lays out and redraws the whole screen after a field or menu changed it.
	 */
	public void refreshScreen() {
		View main = getMainView();
		if (main != null) {
			main.requestLayout();
			main.invalidate();
		}
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A message with a single OK button.
	 */
	public void showAlert(String message) {
		if (isFinishing()) {
			return;
		}
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		ignoreTouches = false;
	}

	/**
	 * Shows or hides a spinner over the whole screen that blocks touches.
	 */
	public void setBusy(boolean busy) {
		if (busyView == null) {
			if (!busy) {
				return;
			}
			FrameLayout frame = new FrameLayout(this);
			frame.setClickable(true);
			frame.setBackgroundColor(0x40000000);
			ProgressBar spinner = new ProgressBar(this);
			frame.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			addContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			busyView = frame;
		}
		busyView.setVisibility(busy ? View.VISIBLE : View.GONE);
		if (busy) {
			busyView.bringToFront();
		}
	}

	/**
	 * Shows the spinner, then hands on to the listener once the screen has drawn it; the
	 * listener's work ends the busy state.
	 */
	public void setLoading(boolean loading, final NotNowListener listener) {
		setBusy(loading);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onFinished();
				}
				setBusy(false);
			}
		});
	}

	/**
	 * Told when the user has gone through with a confirmed choice.
	 */
	public interface NotNowListener
	{
		void onFinished();
	}
}
