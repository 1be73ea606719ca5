/*
 * Connects plugin-side listeners to a host activity's GameActivityEventListener hooks.
 * CreateTargetListener builds a wrapper bound to an activity. RegistListener adds the caller's
 * listener to one shared static list and gives the wrapper that listener and a reference to the
 * list. It then hands the wrapper to the activity's AddGameActivityEventListener method through
 * reflection. Each callback on the wrapper forwards to its listener only while that listener is
 * still in the shared list. UnRegistListener removes a listener from the list, which silences its
 * wrapper without detaching the wrapper from the activity.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public class GameActivityEventListenerHelper {

    private static final String TAG = "ActEventListenerHelper";

    /**
     * Created lazily and never replaced, so every wrapper holds this same list and sees removals
     * made by UnRegistListener.
     */
    private static List<GameActivityEventListenerInterface> sGameActivityEventListeners;

    public static Object CreateTargetListener(Activity activity) {
        return new GameActivityEventListenerInternal(activity);
    }

    /**
     * targetListener must be the object returned by CreateTargetListener, because it is cast to
     * the private wrapper type below.
     */
    public static void RegistListener(Activity activity, GameActivityEventListenerInterface listener, Object targetListener) {
        if(sGameActivityEventListeners == null){
            LinkedList<GameActivityEventListenerInterface> list = new LinkedList<>();
            sGameActivityEventListeners = list;
        }
        try {
            // Null or mismatched arguments make registration a silent no-op, with nothing added to
            // the list.
            if(listener == null || !(listener instanceof GameActivityEventListenerInterface)) {
                return;
            }
            if(targetListener == null || !(targetListener instanceof GameActivityEventListener)) {
                return;
            }
            // The listener joins the list before the reflective call, so if the lookup or invoke
            // fails it stays in the list but no wrapper is attached to the activity.
            sGameActivityEventListeners.add(listener);
            GameActivityEventListenerInternal internalListener = (GameActivityEventListenerInternal)targetListener;
            internalListener.setProxy(listener);
            internalListener.setListener(sGameActivityEventListeners);
            // getDeclaredMethod searches only the activity's own class, not its superclasses.
            // Invoking with a null receiver requires that method to be static.
            Method addMethod = activity.getClass().getDeclaredMethod("AddGameActivityEventListener", 
                    new Class[]{GameActivityEventListener.class});
            addMethod.invoke(null, new Object[]{targetListener});
        }
        catch(Throwable e) {
            if(Utile.isDebug()) {
                Log.d(TAG, "RegistListener, Exception:" + e);
            }
        }
    }

    /**
     * Removes one occurrence only. If the same listener was registered twice, it appears twice in
     * the list, one call leaves one copy, and contains() still returns true, so forwarding
     * continues.
     */
    public static void UnRegistListener(GameActivityEventListenerInterface listener) {
        List<GameActivityEventListenerInterface> list = sGameActivityEventListeners;
        if(list == null) {
            return;
        }
        list.remove(listener);
    }

    /**
     * Per-registration adapter that the host activity calls; it holds one proxy listener plus the
     * shared list used as a live on/off switch.
     */
    private static class GameActivityEventListenerInternal extends GameActivityEventListener {

        private List<GameActivityEventListenerInterface> mGameActivityEventListeners;
        /**
         * Held weakly so the wrapper does not keep the activity alive; getActivity returns null
         * once the activity has been collected.
         */
        private WeakReference<Activity> mActivityWeakReference;
        private GameActivityEventListenerInterface mListener;

        protected GameActivityEventListenerInternal(Activity activity) {
            super();
            this.mActivityWeakReference = new WeakReference<Activity>(activity);
        }

        protected void setListener(List<GameActivityEventListenerInterface> listener) {
            this.mGameActivityEventListeners = listener;
        }

        protected void setProxy(GameActivityEventListenerInterface listener) {
            this.mListener = listener;
        }

        protected Activity getActivity() {
            return this.mActivityWeakReference.get();
        }

        /**
         * Every callback follows the same pattern: it returns if the wrapper was never wired by
         * RegistListener, returns if its listener has been unregistered, and otherwise forwards.
         */
        public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
            if(this.mGameActivityEventListeners == null || this.mListener == null) {
                return;
            }
            // A linear scan of the LinkedList on each event, using equals, so an equal but
            // distinct listener left in the list keeps this wrapper active.
            if(!this.mGameActivityEventListeners.contains(this.mListener)) {
                return;
            }
            // Exceptions from the listener are caught so they do not propagate back into the host
            // activity's event dispatch.
            try {
                this.mListener.onActivityResult(activity, requestCode, resultCode, data);
            }
            catch(Throwable e) {
                if(Utile.isDebug()) {
                    Log.e(TAG, "onActivityResult, Exception:" + e);
                }
            }
        }

        public void onRequestPermissionsResult(final Activity activity, final int requestCode, final String[] permissions, final int[] grantResults) {
            if(this.mGameActivityEventListeners == null || this.mListener == null) {
                return;
            }
            if(!this.mGameActivityEventListeners.contains(this.mListener)) {
                return;
            }
            try {
                this.mListener.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
            }
            catch(Throwable e) {
                if(Utile.isDebug()) {
                    Log.e(TAG, "onRequestPermissionsResult, Exception:" + e);
                }
            }
        }

        public void onSplashPlayFinished(final Activity activity) {
            if(this.mGameActivityEventListeners == null || this.mListener == null) {
                return;
            }
            if(!this.mGameActivityEventListeners.contains(this.mListener)) {
                return;
            }
            try {
                this.mListener.onSplashPlayFinished(activity);
            }
            catch(Throwable e) {
                if(Utile.isDebug()) {
                    Log.e(TAG, "onSplashPlayFinished, Exception:" + e);
                }
            }
        }

        public void onStop(final Activity activity) {
            if(this.mGameActivityEventListeners == null || this.mListener == null) {
                return;
            }
            if(!this.mGameActivityEventListeners.contains(this.mListener)) {
                return;
            }
            try {
                this.mListener.onStop(activity);
            }
            catch(Throwable e) {
                if(Utile.isDebug()) {
                    Log.e(TAG, "onStop, Exception:" + e);
                }
            }
        }

        public void onStart(final Activity activity) {
            if(this.mGameActivityEventListeners == null || this.mListener == null) {
                return;
            }
            if(!this.mGameActivityEventListeners.contains(this.mListener)) {
                return;
            }
            try {
                this.mListener.onStart(activity);
            }
            catch(Throwable e) {
                if(Utile.isDebug()) {
                    Log.e(TAG, "onStart, Exception:" + e);
                }
            }
        }
    }
}
