/*
 * Registers a listener on the host activity that forwards only onActivityResult to a plain
 * callback. The listener is added through the activity's AddGameActivityEventListener method,
 * found by reflection.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Bridge into the host activity's {@link GameActivityEventListener} machinery.
 *
 * <p>The registered listener forwards {@code onActivityResult} callbacks
 * into the supplied {@link OnActivityResult} delegate.
 */
final class ImagePickerActivityEventRegistrar {

  private static final String TAG = "ImagePickerActivityEventRegistrar";

  /** Callback receiving forwarded activity results. */
  interface OnActivityResult {
    void onActivityResult(int requestCode, int resultCode, Intent data);
  }

  /**
   * Attempt to attach a {@link GameActivityEventListener} to {@code activity}
   * that dispatches {@code onActivityResult} to {@code callback}, by
   * reflectively calling {@code AddGameActivityEventListener} on it.
   *
   * @return true if the listener was successfully registered with the
   *     activity; false if either argument is null or the registration failed.
   */
  static boolean register(Activity activity, OnActivityResult callback) {
    if (activity == null || callback == null) return false;
    try {
      // The anonymous subclass overrides only onActivityResult and leaves all other events to the
      // base class.
      GameActivityEventListener target = new GameActivityEventListener() {
        @Override
        public void onActivityResult(Activity act, int requestCode, int resultCode,
                                     Intent data) {
          // The callback's errors are caught and logged so they do not propagate into the host
          // activity's dispatch loop.
          try {
            callback.onActivityResult(requestCode, resultCode, data);
          } catch (Throwable t) {
            Log.w(TAG, "activity-result dispatch error: " + t);
          }
        }
      };
      // getMethod finds only public methods but includes inherited ones. The method is invoked on
      // the activity instance, so an instance method works here.
      Method add = activity.getClass()
          .getMethod("AddGameActivityEventListener", GameActivityEventListener.class);
      add.invoke(activity, target);
      Log.i(TAG, "registered concrete GameActivityEventListener");
      return true;
    } catch (Throwable t) {
      Log.w(TAG, "activity-result registrar unavailable: " + t);
      return false;
    }
  }
}
