/*
 * Computes a game display area from the measured size of the Unity activity's content root view,
 * and scales sizes designed for a 1280x640 canvas to that area. The nested GameRect instance finds
 * the activity by reflection on UnityPlayer.currentActivity and reads it again before each live
 * size query. GameRect.onLayoutChange must run before the game-area getters return anything but 0.
 * Until then, getHorizontalSize and getVerticalSize return the design size unchanged. The
 * remaining helpers change the margins and sizes of a view's existing layout params.
 */
package com.privotix.unityplugin.login;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.privotix.unityplugin.Utile;

import java.lang.reflect.Field;

/**
 * 用作android 系统的分辨率获取以及根据分辨率适配游戏分辨率
 */
public class ScreenUtil {
    private static final String TAG = "ScreenUtil";

    /**
     * 可支持动态屏幕分辨率的类
     */
    public static class GameRect {
        private static final String TAG = "GameRect";
        /**
         * Last non-null activity read from UnityPlayer.currentActivity. It stays null only if no
         * read has found one, and then the size getters fall back to 2400x1080.
         */
        private Activity activity;

        /**
         * Content root view of that activity, which the size getters measure. It is static, so
         * every GameRect shares it, and it is replaced together with activity.
         */
        private static View rootView;


        //是否为折叠屏或者ipad
        private boolean foldScreenOrPad = false;
        /**
         * Edges of the game area inside the root view, set by onLayoutChange. left and right are
         * always written as 0.
         */
        private int left;
        private int top;
        private int right;
        private int bottom;

        //游戏区域的宽和高
        private int width;
        /**
         * Both values stay 0 until onLayoutChange runs, because the static getters only read them.
         */
        private int height;

        /**
         * The constructor is private, so the only instance is the static gameRect. Any reflection
         * failure, such as a missing class, a missing field or a bad cast, is caught and logged
         * only in debug builds, which leaves activity and rootView null.
         */
        private GameRect() {
            //通过反射获取 Unity 当前的 Activity
            try {
                Class<?> unityActivity = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = unityActivity.getDeclaredField("currentActivity");
                activity = (Activity) field.get(null);
                if (activity == null) {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "can not find UnityActivity");
                    }
                } else {
                    if (Utile.isDebug()) {
                        Log.d(TAG, "create GameRect instance success");
                    }

                    try {
                        // android.R.id.content is the frame that holds the activity's content
                        // view, so its measured size is what the getters report.
                        rootView = activity.findViewById(android.R.id.content);
                    } catch (Exception e) {
                        if (Utile.isDebug()) {
                            Log.d(TAG, "android.R.id.content not found");
                        }
                    }
                }
            } catch (Exception e) {
                if (Utile.isDebug()) {
                    Log.e(TAG, "create GameRect Exception: " + e.toString());
                }
            }
        }

        /**
         * Re-reads the current Unity activity and its root view, keeping the old ones if none.
         */
        private void refreshActivity() {
            try {
                Class<?> unityActivity = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = unityActivity.getDeclaredField("currentActivity");
                Activity current = (Activity) field.get(null);
                if (current != null) {
                    activity = current;
                    // rootView is replaced on every non-null read, even when the activity is
                    // unchanged, so it follows the current content frame.
                    rootView = current.findViewById(android.R.id.content);
                }
            } catch (Exception e) {
                if (Utile.isDebug()) {
                    Log.e(TAG, "refreshActivity Exception: " + e.toString());
                }
            }
        }

        /**
         * 在游戏rootview 发生变化的时候调用此函数
         */
        public void onLayoutChange() {
            refreshActivity();
            if (activity == null) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "onLayoutChange, activity not found");
                }
                // Returning early keeps the previous width, height, edges and fold/pad flag.
                return;
            }

            try {
                // Both sizes fall back to 2400x1080 when there is no activity or root view. They
                // are 0 if the root view has not been measured yet.
                int sw = getScreenWidth();
                int sh = getScreenHeight();

                width = sw;
                height = sh;

                // Example: a 2000x1600 root view gives a ratio of 1.25, which is below 1.53, so it
                // counts as fold/pad. A 2400x1080 view gives about 2.22 and does not.
                foldScreenOrPad = isFoldScreenOrPad(sw, sh);
                if (foldScreenOrPad) {
                    //折叠屏或ipad上按 1280x640 的比例计算游戏区域高度
                    height = (int) (1.0f * width * 640 / 1280);

                }

                left = 0;
                right = 0;
                // In the 2000x1600 case the height becomes 2000*640/1280 = 1000, so top =
                // (1600-1000)>>1 = 300 and bottom = (1600+1000)>>1 = 1300. That is a band centred
                // vertically across the full width.
                if (foldScreenOrPad) {
                    //游戏区域垂直居中
                    top = (sh - height) >> 1;
                    bottom = (sh + height) >> 1;
                } else {
                    // Otherwise the game area is the whole root view: top is 0 and bottom equals
                    // its height.
                    top = 0;
                    bottom = height;
                }
                if (Utile.isDebug()) {
                    Log.d(TAG, String.format("onLayoutChange, 显示区域:%dx%d l:%d t:%d, r:%d, b:%d", width, height, left, top, right, bottom));
                }
            } catch (Exception e) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "onLayoutChange, Exception: " + e.toString());
                }
            }
        }

        /**
         * 根据宽高比判断当前设备是否为 折叠屏或ipad
         */
        private boolean isFoldScreenOrPad(int sw, int sh) {
            if (activity == null) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "isFoldScreenOrPad, activity not found");
                }
                return false;
            }

            // A zero height, as from a root view that has not been measured, counts as not
            // fold/pad instead of being used as a divisor.
            if (sh == 0) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "isFoldScreenOrPad, Screen Height is 0");
                }
                return false;
            }

            float ratio = sw * 1.0f / sh;
            boolean ret = false;
            // The decision rests only on the root view's aspect ratio (width over height).
            // Anything narrower than 1.53:1 is treated as a fold screen or tablet.
            if (ratio < 1.53f) {
                ret = true;
            }
            if (Utile.isDebug()) {
                Log.d(TAG, "isFoldScreenOrPad, sw/sh=" + ratio + " ret:" + ret);
            }
            return ret;
        }


        /**
         * 是否为 折叠屏或ipad
         */
        public boolean isFoldScreenOrPad() {
            // Returns the value cached by the last onLayoutChange, which is false before the first
            // call.
            return foldScreenOrPad;
        }

        /**
         * 获取android 动态的实时的 RootView 宽度
         */
        public int getScreenWidth() {
            // Re-reads the activity on every call, so the width follows whichever activity is
            // current now.
            refreshActivity();
            if (activity == null) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "getScreenWidth, activity not found");
                }
                // 2400 is the fallback width whenever no activity or root view is available.
                return 2400;
            }

            if (rootView == null) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "getScreenWidth, android.R.id.content  not found");
                }
                return 2400;
            }

            int w = 2400;
            try {
                // getMeasuredWidth reports the result of the last measure pass, which is 0 before
                // the view has been measured.
                w = rootView.getMeasuredWidth();
            } catch (Exception e) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "getScreenWidth, Exception:" + e.toString());
                }
            }

            if (Utile.isDebug()) {
                Log.d(TAG, "getScreenWidth " + w);
            }

            return w;
        }

        /**
         * 获取android 动态的实时的 RootView 高度
         */
        public int getScreenHeight() {
            refreshActivity();
            if (activity == null) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "getScreenHeight, activity not found");
                }
                // Same fallback rules as getScreenWidth, with 1080 as the default height.
                return 1080;
            }
            if (rootView == null) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "getScreenHeight, android.R.id.content  not found");
                }
                return 1080;
            }

            int h = 1080;
            try {
                h = rootView.getMeasuredHeight();
            } catch (Exception e) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "getScreenHeight, Exception:" + e.toString());
                }
            }


            if (Utile.isDebug()) {
                Log.d(TAG, "getScreenHeight " + h);
            }
            return h;
        }

        /**
         * Game-area width from the last onLayoutChange, or 0 before it runs.
         */
        public int getGameRectWidth() {
            return width;
        }

        /**
         * Half the width on fold/pad layouts, otherwise the full root height from the last
         * onLayoutChange.
         */
        public int getGameRectHeight() {
            return height;
        }
    }


    /**
     * Built once when the class loads. UnityPlayer.currentActivity is read again on each layout
     * change and root view size query, so a later or recreated activity is picked up.
     */
    private static ScreenUtil.GameRect gameRect = new ScreenUtil.GameRect();


    /**
     * 获取游戏区域的宽
     *
     * @param activity 未使用，可以为null
     */
    public static int getScreenWidth(Activity activity) {
        // Returns the cached game-area width, not the live root view width; getRealScreenWidth
        // gives the live one.
        return gameRect.getGameRectWidth();
    }

    /**
     * 获取游戏区域的高
     *
     * @param activity 未使用，可以为null
     */
    public static int getScreenHeight(Activity activity) {
        return gameRect.getGameRectHeight();
    }

    /**
     * 获取游戏区域的宽
     */
    public static int getScreenWidth() {
        return gameRect.getGameRectWidth();
    }

    /**
     * 获取游戏区域的高
     */
    public static int getScreenHeight() {
        return gameRect.getGameRectHeight();
    }

    /**
     * 获取android 动态的实时的 RootView 宽度
     */
    public static int getRealScreenWidth() {
        // Unlike getScreenWidth, this measures the root view now instead of reading the value
        // cached by onLayoutChange.
        return gameRect.getScreenWidth();
    }

    /**
     * 获取android 动态的实时的 RootView 的高度
     */
    public static int getRealScreenHeight() {
        return gameRect.getScreenHeight();
    }


    /**
     * 当前设备是否为 折叠屏或ipad
     *
     * @param activity 未使用
     */
    public static boolean isFoldScreenOrPad(Activity activity) {
        return gameRect.isFoldScreenOrPad();
    }


    /**
     * Call this after the game's root view changes size, so the game area and fold/pad flag are
     * recomputed. The other static getters only read those results.
     */
    public static void onLayoutChange() {
        gameRect.onLayoutChange();
    }


    /**
     * 将按 1280 宽设计的尺寸等比例换算为当前游戏区域下的尺寸
     *
     * @param designSize 设计尺寸
     * @return 返回宽度
     */
    public static int getHorizontalSize(int designSize) {
        // Uses the cached game-area width. While that width is 0, before onLayoutChange, the
        // design size is returned unscaled.
        int sw = getScreenWidth();
        if (sw == 0) {
            return designSize;
        }
        // Example: designSize 100 with width 2400 gives 100/1280*2400 = 187.5, which the int cast
        // truncates to 187.
        int ret = (int) (1.0f * designSize / 1280 * getScreenWidth());

        if (Utile.isDebug()) {
            Log.d(TAG, String.format("designSize: %d  to HorizontalSize: %d  sw:%d", designSize, ret, sw));
        }
        return ret;
    }

    /**
     * 将按 640 高设计的尺寸等比例换算为当前游戏区域下的尺寸
     *
     * @param designSize 设计尺寸
     * @return 返回高度
     */
    public static int getVerticalSize(int designSize) {
        // Scales against the game-area height, which on fold/pad layouts is the centred band and
        // not the full root height.
        int sh = getScreenHeight();
        if (sh == 0) {
            return designSize;
        }
        // Example: designSize 64 with height 1080 gives 64/640*1080 = 108. With the 1000-high
        // fold/pad band from a 2000-wide view it gives 100.
        int ret = (int) (1.0f * designSize / 640 * getScreenHeight());

        if (Utile.isDebug()) {
            Log.d(TAG, String.format("designSize: %d to VerticalSize: %d sh:%d", designSize, ret, sh));
        }
        return ret;
    }


    /**
     * 设置view的外边距
     */
    public static void setViewMargin(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Only FrameLayout and LinearLayout params are changed. Any other type, or null params, is
        // left as it is and a message is logged even outside debug builds.
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).setMargins(left, top, right, bottom);
        } else if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).setMargins(left, top, right, bottom);
        } else {
            Log.d(TAG, "UnSupport LayoutParams type");
        }
    }

    /**
     * 设置view的宽高，传 MATCH_PARENT 的值保持不变
     */
    public static void setViewSize(View view, int width, int height) {
        // The view must already have layout params, because they are modified in place.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        // MATCH_PARENT works here as a "leave unchanged" marker, so this method cannot set a
        // dimension to match parent. WRAP_CONTENT and pixel sizes are written as given.
        if (width != ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.width = width;
        }

        if (height != ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.height = height;
        }
    }

}
