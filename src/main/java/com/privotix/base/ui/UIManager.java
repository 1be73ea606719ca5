/*
 * Keeps one registry of inflated layouts, keyed by layout resource id. Each layout is attached
 * either to the activity's content or to a shared overlay window host, chosen by whether its
 * resource entry name starts with mpass_. loadUI and unloadUI can be called from any thread: they
 * run their work through runOnUiThread and block the caller on a latch for at most one second.
 * After an unload or a failed load, mReleaseIdleWindow is posted to the host. It closes the host
 * once no non-passive view is left inside it and moves the passive overlays back into the activity
 * content.
 */
package com.privotix.base.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UIManager {
    private static final String TAG = "UIManager";

    /**
     * volatile is needed for the double-checked locking in getInstance, so no thread sees a
     * half-built instance.
     */
    private static volatile UIManager mInstance;

    /**
     * Holds at most one view per resource id. Insertion order makes ensureWindow and releaseWindow
     * walk the views in load order.
     */
    private final Map<Integer, View> mViews = new LinkedHashMap<Integer, View>();

    /**
     * Non-null only while an overlay window exists; its activity is the one whose mpass_ views it
     * may hold.
     */
    private MPassWindowHost mWindowHost;

    /**
     * Example: if the host holds only mpass_showtoast, the loop finds no blocker, and
     * releaseWindow(true) moves the toast back into the activity content while keeping it
     * registered.
     */
    private final Runnable mReleaseIdleWindow = new Runnable() {
        @Override
        public void run() {
            if (mWindowHost == null) return;

            for (Map.Entry<Integer, View> entry : mViews.entrySet()) {
                // Any hosted view that is not a passive overlay keeps the window open.
                if (entry.getValue().getParent() == mWindowHost.content
                        && !isPassiveOverlay(mWindowHost.activity, entry.getKey())) {
                    return;
                }
            }
            releaseWindow(true);
        }
    };

    private UIManager() {
    }

    public static UIManager getInstance() {
        if (mInstance == null) {
            synchronized (UIManager.class) {
                if (mInstance == null) {
                    mInstance = new UIManager();
                }
            }
        }
        return mInstance;
    }

    public View loadUI(Activity activity, int id) {
        return loadUI(activity, id, null);
    }

    /**
     * Returns null when the activity is finishing or destroyed, when inflation or attach fails, or
     * when the one-second wait ends before the UI thread has run. Called on the UI thread itself,
     * runOnUiThread runs at once, so the latch is already released when await is reached.
     */
    public View loadUI(final Activity activity, final int id, final FrameLayout.LayoutParams layoutParams) {
        // A one-slot array lets the UI-thread runnable hand the view back to the waiting caller.
        final View[] result = new View[1];
        final CountDownLatch latch = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = null;
                try {
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    View exist = mViews.get(id);
                    // Loading the same id again for the same activity returns the existing view. A
                    // view left over from another activity is detached and replaced.
                    if (exist != null && exist.getContext() == activity) {
                        result[0] = exist;
                        return;
                    }
                    if (exist != null) {
                        detach(exist);
                        mViews.remove(id);
                    }
                    final String resourceName = activity.getResources().getResourceEntryName(id);
                    boolean useOverlayWindow = resourceName.startsWith("mpass_");
                    // A host owned by another activity is fully released first, which drops that
                    // activity's mpass_ views from the registry.
                    if (useOverlayWindow && mWindowHost != null && mWindowHost.activity != activity) {
                        releaseWindow(false);
                    }
                    view = activity.getLayoutInflater().inflate(id, null);
                    FrameLayout.LayoutParams params = layoutParams == null
                            ? new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                            : layoutParams;
                    if (!useOverlayWindow) {
                        activity.addContentView(view, params);
                    } else if (mWindowHost != null || !isPassiveOverlay(activity, id)) {
                        ensureWindow(activity);
                        // Cancels a pending idle release so the host is not closed just after this
                        // view is added.
                        mWindowHost.content.removeCallbacks(mReleaseIdleWindow);
                        mWindowHost.content.addView(view, params);
                    } else {
                        activity.addContentView(view, params);
                    }
                    mViews.put(id, view);
                    result[0] = view;
                } catch (Throwable t) {
                    try {
                        // The view was never put in mViews, so detaching it is enough. The posted
                        // idle check then closes a host that holds nothing else that needs it.
                        if (view != null) {
                            detach(view);
                        }
                        if (mWindowHost != null) {
                            mWindowHost.content.post(mReleaseIdleWindow);
                        }
                        Log.e(TAG, "loadUI failed, id: " + id, t);
                    } finally {
                        latch.countDown();
                    }
                } finally {
                    latch.countDown();
                }
            }
        });
        await(latch);
        return result[0];
    }

    /**
     * Returns true only when a view was registered under id. Removing the callback before posting
     * it keeps a single idle check queued.
     */
    public boolean unloadUI(Activity activity, final int id) {
        final boolean[] result = new boolean[]{false};
        final CountDownLatch latch = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    View view = mViews.remove(id);
                    if (view != null) {
                        detach(view);
                        result[0] = true;
                        if (mWindowHost != null) {
                            mWindowHost.content.removeCallbacks(mReleaseIdleWindow);
                            mWindowHost.content.post(mReleaseIdleWindow);
                        }
                    }
                } catch (Throwable t) {
                    try {
                        Log.e(TAG, "unloadUI failed, id: " + id, t);
                    } finally {
                        latch.countDown();
                    }
                } finally {
                    latch.countDown();
                }
            }
        });
        await(latch);
        return result[0];
    }

    /**
     * Creates the host once, with a callback that fully releases it. Then passive overlays of this
     * activity that already sit in the content are moved into the host with their existing layout
     * params.
     */
    private void ensureWindow(Activity activity) {
        if (mWindowHost != null) return;
        mWindowHost = new MPassWindowHost(activity, new Runnable() {
            @Override
            public void run() {
                releaseWindow(false);
            }
        });
        for (Map.Entry<Integer, View> entry : mViews.entrySet()) {
            View view = entry.getValue();
            if (view.getContext() != activity || !isPassiveOverlay(activity, entry.getKey())) {
                continue;
            }
            ViewGroup.LayoutParams params = view.getLayoutParams();
            detach(view);
            mWindowHost.content.addView(view, params);
        }
    }

    /**
     * With true, only views inside the host are touched: passive ones go back to the activity
     * content and stay registered, and the rest are dropped. With false, every mpass_ view of the
     * host's activity is detached and dropped.
     */
    private void releaseWindow(boolean onlyWindowHostedViews) {
        MPassWindowHost windowHost = mWindowHost;
        if (windowHost == null) return;

        // The field is cleared first, so any nested release call finds no host and returns.
        mWindowHost = null;
        windowHost.content.removeCallbacks(mReleaseIdleWindow);

        Iterator<Map.Entry<Integer, View>> iterator = mViews.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, View> entry = iterator.next();
            View view = entry.getValue();

            // Views belonging to other activities are left where they are.
            if (view.getContext() != windowHost.activity) continue;
            String resourceName = windowHost.activity.getResources().getResourceEntryName(entry.getKey());
            if (!resourceName.startsWith("mpass_")) {
                continue;
            }

            boolean hostedByWindow = view.getParent() == windowHost.content;
            if (onlyWindowHostedViews && !hostedByWindow) {
                continue;
            }

            // The params are read before detaching, so a view moved back to the content keeps its
            // size.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            detach(view);
            if (onlyWindowHostedViews && isPassiveOverlay(windowHost.activity, entry.getKey())) {
                windowHost.activity.addContentView(view, params);
            } else {
                iterator.remove();
            }
        }

        windowHost.close();
    }

    /**
     * A fixed set of three entry names counts as passive; every other name does not.
     */
    private static boolean isPassiveOverlay(Activity activity, int id) {
        String resourceName = activity.getResources().getResourceEntryName(id);
        return resourceName.equals("mpass_showtoast")
                || resourceName.equals("mpass_customservice_entrance")
                || resourceName.equals("mpass_ageverify_step");
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            // A timeout is only logged; the caller proceeds with whatever result has been written
            // so far.
            if (!latch.await(1000, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "UI operation timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
