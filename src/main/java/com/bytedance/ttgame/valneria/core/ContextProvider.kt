/*
 * Keeps the process context and follows the foreground activity: set moves a lifecycle tracker
 * onto the new Application context, and the tracker records each resumed activity.
 */
package com.bytedance.ttgame.valneria.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * The application context that ValneRiaConfig.Builder.build hands in, and the activity the user
 * last resumed since then, followed through the application's activity callbacks.
 */
object ContextProvider {
    @Volatile
    private var context: Context? = null
    /**
     * Held weakly so that a finished activity can still be collected.
     */
    @Volatile
    private var activity: WeakReference<Activity>? = null

    private val tracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityResumed(a: Activity) {
            activity = WeakReference(a)
        }
        override fun onActivityPaused(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(a: Activity) {
            // Clears only when the destroyed activity is the recorded one, so an older activity
            // dying after a newer one resumed leaves the newer one in place.
            if (activity?.get() === a) {
                activity = null
            }
        }
    }

    fun set(context: Context) {
        // Skipped for the same context so that the tracker is never registered twice; a context
        // that is not an Application gets no tracker.
        if (this.context !== context) {
            (this.context as? Application)?.unregisterActivityLifecycleCallbacks(tracker)
            (context as? Application)?.registerActivityLifecycleCallbacks(tracker)
        }
        this.context = context
    }

    fun get(): Context? = context

    /**
     * Null before any resume, after the tracked activity is destroyed, or once it has been
     * collected.
     */
    fun activity(): Activity? = activity?.get()
}
