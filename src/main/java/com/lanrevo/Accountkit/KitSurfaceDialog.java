/*
 * Transparent full-screen dialog over an Activity that provides the SurfaceView into which a
 * remote SurfacePackage is embedded. Once the SurfaceView has a host token, a display and a
 * non-zero size, Listener.onReady reports them, possibly several times, from attach, surface and
 * polling callbacks. The window ignores touches until attach succeeds and again after
 * clearPackage, which swaps in a fresh SurfaceView. Keyboard height changes go to onKeyboard, and
 * after release no listener method is called.
 */
package com.lanrevo.Accountkit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceControlViewHost;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

final class KitSurfaceDialog extends Dialog {
	interface Listener {
		void onReady(IBinder hostToken, int displayId, int width, int height);
		void onKeyboard(boolean visible, int height);
		void onDismiss();
	}

	private final Activity activity;
	private final Listener listener;
	private final FrameLayout content;
	private SurfaceView surface;
	/**
	 * Last reported IME height, so onKeyboard fires only when it changes.
	 */
	private int keyboardHeight;
	private boolean released;

	@SuppressLint("RtlHardcoded")
	@SuppressWarnings("deprecation")
	KitSurfaceDialog(Activity activity, Listener listener) {
		super(activity, android.R.style.Theme_Holo_NoActionBar);
		this.activity = activity;
		this.listener = listener;
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Touches outside the dialog's bounds go to the activity behind it.
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams attrs = window.getAttributes();
			attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
			window.setAttributes(attrs);
		}
		content = new FrameLayout(activity);
		setContentView(content);
		// Touches pass through until a surface package is attached
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		createSurface();
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (released) {
					return;
				}
				int height = 0;
				WindowInsets insets = content.getRootWindowInsets();
				// The IME bottom inset is in pixels and is 0 while the keyboard is hidden; for
				// example 0 to 840 reports (true, 840), and 840 back to 0 reports (false, 0).
				if (insets != null && insets.isVisible(WindowInsets.Type.ime())) {
					height = insets.getInsets(WindowInsets.Type.ime()).bottom;
				}
				if (height != keyboardHeight) {
					keyboardHeight = height;
					listener.onKeyboard(height > 0, height);
				}
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface ignored) {
				if (!released) {
					listener.onDismiss();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sized from size(), which is the real display size unless the decor-size preference
		// applies.
		int[] size = size();
		getWindow().setLayout(size[0], size[1]);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
	}

	/**
	 * Uses the real display metrics. If a plugin class found by reflection returns "1" for
	 * _Fix_WEBVIEW_SIZE_ and the activity's decor view is laid out, its decor size is used
	 * instead. Any reflection failure keeps the display size, and both values are clamped to at
	 * least 1.
	 */
	private int[] size() {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		try {
			Method getSharedPreferences = Class.forName("com.privotix.unityplugin.Utile")
					.getDeclaredMethod("GetSharedPreferences", Context.class, String.class);
			if ("1".equals((String) getSharedPreferences.invoke(null,
					activity.getApplicationContext(), "_Fix_WEBVIEW_SIZE_"))
					&& activity.getWindow().getDecorView().getWidth() > 0
					&& activity.getWindow().getDecorView().getHeight() > 0) {
				width = activity.getWindow().getDecorView().getWidth();
				height = activity.getWindow().getDecorView().getHeight();
			}
		} catch (Exception ignored) {
		}
		return new int[]{Math.max(1, width), Math.max(1, height)};
	}

	private void createSurface() {
		SurfaceView next = new SurfaceView(activity);
		// The surface stays hidden until attach, with a translucent format so the embedded content
		// can keep transparent areas.
		next.setZOrderOnTop(true);
		next.setVisibility(View.INVISIBLE);
		next.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		surface = next;
		content.addView(next, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP));
		next.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override public void onViewAttachedToWindow(View view) {
				notifyReady(next);
			}
			@Override public void onViewDetachedFromWindow(View view) {
			}
		});
		next.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override public void surfaceCreated(SurfaceHolder holder) {
				notifyReady(next);
			}
			@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				notifyReady(next);
			}
			@Override public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
		// Poll every 16 ms, up to 300 tries, until the surface has a host token and size
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			int attempts;
			@Override public void run() {
				// surface == next stops polling for a surface replaced by clearPackage; 300 tries
				// at 16 ms give up after about 4.8 seconds.
				if (!released && surface == next) {
					if (next.getHostToken() != null && next.getWidth() > 0 && next.getHeight() > 0) {
						notifyReady(next);
					} else if (++attempts < 300) {
						handler.postDelayed(this, 16);
					}
				}
			}
		});
	}

	/**
	 * Shared gate for every readiness source; it reports only the current, unreleased surface, and
	 * may report it more than once.
	 */
	private void notifyReady(SurfaceView next) {
		if (!released && surface == next && next.getHostToken() != null && next.getDisplay() != null
				&& next.getWidth() > 0 && next.getHeight() > 0) {
			listener.onReady(next.getHostToken(), next.getDisplay().getDisplayId(),
					next.getWidth(), next.getHeight());
		}
	}

	/**
	 * Frees a package that will not be attached.
	 */
	static void releasePackage(Parcelable packageValue) {
		((SurfaceControlViewHost.SurfacePackage)packageValue).release();
	}

	/**
	 * On success the window becomes touchable. When the dialog is released, has no surface or
	 * setChildSurfacePackage throws, finally releases the package, so the caller never keeps
	 * ownership after this call.
	 */
	boolean attach(Parcelable packageValue) {
		SurfaceControlViewHost.SurfacePackage value = (SurfaceControlViewHost.SurfacePackage)packageValue;
		boolean attached = false;
		try {
			if (!released && surface != null) {
				surface.setVisibility(View.VISIBLE);
				surface.setChildSurfacePackage(value);
				attached = true;
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				return true;
			}
			return false;
		} finally {
			if (!attached) {
				value.release();
			}
		}
	}

	/**
	 * Removing the SurfaceView also drops its embedded content; unless released, a new hidden
	 * surface is created and will report onReady again.
	 */
	void clearPackage() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		SurfaceView old = surface;
		surface = null;
		if (old != null) {
			content.removeView(old);
		}
		if (!released) {
			createSurface();
		}
	}

	void release() {
		if (released) {
			return;
		}
		// Set before clearPackage and dismiss, so no new surface is created and onDismiss is not
		// forwarded to the listener.
		released = true;
		clearPackage();
		dismiss();
	}
}
