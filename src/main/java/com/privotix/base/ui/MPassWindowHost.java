/*
 * Shows caller content in a translucent full-screen Dialog over an owner Activity. It copies the
 * owner's window flags, system UI visibility, bar colors and cutout mode so the dialog matches the
 * owner. Application-wide lifecycle callbacks track the owner. On pause the dialog is made
 * unfocusable. On resume, or when the owner window regains focus, restoreSdkFocus is posted to
 * make it focusable again. The owner's destruction is only reported through the callback. Only
 * close() removes the listener, the callbacks and the dialog.
 */
package com.privotix.base.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

final class MPassWindowHost implements Application.ActivityLifecycleCallbacks {
    final Activity activity;
    /**
     * The caller fills this container; it is the dialog's entire content view.
     */
    final FrameLayout content;

    private final Dialog dialog;
    private final View ownerDecor;
    private final Runnable onOwnerDestroyed;
    /**
     * Undoes the focus listener; close() runs it once and then sets it to null.
     */
    private Runnable removeFocusObserver;

    private boolean ownerPaused;
    /**
     * Set on every pause and cleared only when focus is actually handed back, so restoration
     * happens once per pause.
     */
    private boolean resumeFocusPending;
    /**
     * Once true, lifecycle callbacks and any pending restoreSdkFocus run do nothing.
     */
    private boolean closed;

    private final Runnable restoreSdkFocus = new Runnable() {
        @Override
        public void run() {
            // Focus is returned only after a pause, while the owner is resumed and its window has
            // focus. If the run bails out here, a later resume or focus event posts it again.
            if (closed || ownerPaused || !resumeFocusPending) {
                return;
            }

            if (!ownerDecor.hasWindowFocus()) {
                return;
            }

            resumeFocusPending = false;
            syncSystemUiVisibility(dialog.getWindow());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    };

    MPassWindowHost(Activity activity, Runnable onOwnerDestroyed) {
        this.activity = activity;
        this.ownerDecor = activity.getWindow().getDecorView();
        this.onOwnerDestroyed = onOwnerDestroyed;
        this.content = new FrameLayout(activity);

        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);

                if (hasFocus) {
                    // Each time the dialog gains focus, the owner's current system UI flags are
                    // applied again.
                    syncSystemUiVisibility(getWindow());
                }
            }

            @Override
            public void onBackPressed() {
                // Back presses are ignored.
            }
        };
        // Back presses are ignored and touches outside do not cancel, so close() is the only way
        // the dialog is dismissed.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(content);

        final Window window = dialog.getWindow();
        final Window ownerWindow = activity.getWindow();
        final WindowManager.LayoutParams ownerParams = ownerWindow.getAttributes();

        // Copy the owner's layout and system bar related flags.
        window.setFlags(ownerParams.flags,
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // With no dim and a transparent background, the owner shows through the dialog unchanged.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setSoftInputMode(ownerParams.softInputMode);
        syncSystemUiVisibility(window);
        window.setStatusBarColor(ownerWindow.getStatusBarColor());
        window.setNavigationBarColor(ownerWindow.getNavigationBarColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final WindowManager.LayoutParams dialogParams = window.getAttributes();
            dialogParams.layoutInDisplayCutoutMode =
                    ownerParams.layoutInDisplayCutoutMode;
            window.setAttributes(dialogParams);
        }
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        dialog.show();
        // Applied again after show() so the attached window fills the screen in both directions.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        // Both registrations stay active until close(); the returned Runnable removes the focus
        // listener.
        removeFocusObserver = FocusObservation.observe(ownerDecor, restoreSdkFocus);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    private void syncSystemUiVisibility(Window window) {
        int visibility = ownerDecor.getSystemUiVisibility();
        final int immersiveMask = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // HIDE_NAVIGATION is added only when the owner has both immersive-sticky and
        // hide-navigation layout set and the dialog window is fullscreen. Otherwise the owner's
        // flags are copied unchanged.
        if ((visibility & immersiveMask) == immersiveMask
                && (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                != 0) {
            // Keep the navigation bar hidden for an immersive, fullscreen owner.
            visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        window.getDecorView().setSystemUiVisibility(visibility);
    }

    void close() {
        closed = true;

        // closed is already true, so a restore that is running or posted would return early; the
        // posted one is also removed from the queue.
        ownerDecor.removeCallbacks(restoreSdkFocus);
        if (removeFocusObserver != null) {
            removeFocusObserver.run();
            removeFocusObserver = null;
        }
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        dialog.dismiss();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == this.activity) {
            // This only reports the event; the host stays open until its owner calls close().
            onOwnerDestroyed.run();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity != this.activity || closed) {
            return;
        }

        ownerPaused = false;
        if (resumeFocusPending) {
            // Posted rather than run directly. It still does nothing until the owner window has
            // focus, and in that case the focus listener posts it again.
            ownerDecor.post(restoreSdkFocus);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity != this.activity || closed) {
            return;
        }

        ownerPaused = true;
        resumeFocusPending = true;
        // A queued restore is dropped so it cannot make the dialog focusable while the owner is
        // paused.
        ownerDecor.removeCallbacks(restoreSdkFocus);

        // Keep the dialog from taking focus while the owner is paused.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}

    private static final class FocusObservation {
        static Runnable observe(View ownerDecor, Runnable restoreSdkFocus) {
            // The observer instance is captured so that removal targets the same object the
            // listener was added to.
            ViewTreeObserver observer = ownerDecor.getViewTreeObserver();
            ViewTreeObserver.OnWindowFocusChangeListener listener =
                    new ViewTreeObserver.OnWindowFocusChangeListener() {
                        @Override
                        public void onWindowFocusChanged(boolean hasFocus) {
                            if (hasFocus) {
                                ownerDecor.post(restoreSdkFocus);
                            }
                        }
                    };
            observer.addOnWindowFocusChangeListener(listener);
            return new Runnable() {
                @Override
                public void run() {
                    // The observer may have died along with its view tree, and removing from a
                    // dead observer throws, so liveness is checked first.
                    if (observer.isAlive()) {
                        observer.removeOnWindowFocusChangeListener(listener);
                    }
                }
            };
        }
    }
}
