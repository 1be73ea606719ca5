/*
 * Connects Unity scripts to scrolling barrage overlays drawn by the danmaku library on top of
 * UniWebView dialogs. CreateBarrageView builds a styled DanmakuContext, wraps it with the named
 * dialog in a BarrageWrapper, and files the wrapper in a static map under a numeric id. Every
 * other entry point turns that id back into its decimal string key to find the wrapper. View work
 * runs on the UI thread through runSafelyOnUiThread, so a new view exists only after its posted
 * init has run. When enabled, clicks on a barrage go back as JSON messages to the Unity object
 * named in Init.
 */
package com.privotix.unityplugin;

import android.app.Dialog;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.dralanix.uniwebview.UniWebViewDialog;
import com.dralanix.uniwebview.UniWebViewManager;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.Duration;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

import org.json.JSONObject;

public final class BarrageManager {
    private static final String TAG = "BarrageManager";
    /**
     * Maps the decimal string of each instance id to its wrapper. The first add creates the map,
     * so lookups and removals before any successful create return null.
     */
    private static HashMap<String, BarrageWrapper> mBarrageWrapperDic;
    /**
     * Last id handed out. Ids start at 1 and destroy never lowers the counter, so ids do not
     * repeat within the process and 0 can signal failure.
     */
    private static long mInstanceCount = 0;
    /**
     * Gates this class's own error and debug logging; runSafelyOnUiThread checks Utile.isDebug()
     * instead.
     */
    private static boolean mDebug = false;
    /**
     * Carries the barrageClicked option from CreateBarrageView into the next wrapper's
     * constructor. When the key is absent, the value from the previous create is kept.
     */
    private static boolean mIsBarrageClicked = false;

    /**
     * Unity GameObject that receives OnBarrageClicked messages; stays empty until Init gets a
     * non-null name.
     */
    static String mGameObjectName = "";

    /**
     * Tries to load one of the danmaku library's classes; any failure yields false.
     */
    public static boolean IsAvailable() {
        boolean jReturnValue = false;
        try {
            Class.forName("master.flame.danmaku.danmaku.model.android.DanmakuContext");
            jReturnValue = true;
        } catch (Throwable e) {}
        return jReturnValue;
    }

    public static void SetDebug(boolean isDebug) {
        mDebug = isDebug;
    }

    /**
     * A null name keeps the previous target; params is only logged.
     */
    public static void Init(String callbackGameObjName, String params) {
        if (null != callbackGameObjName)
            mGameObjectName = callbackGameObjName;

        if(mDebug) {
            Utile.LogDebug(TAG, "Init, gameObjectName: " + mGameObjectName + ", parametersJson: " + params);
        }
    }

    /**
     * Returns 0 when uniWebViewName is missing, names no open dialog, or anything else throws
     * before the id is assigned.
     */
    public static long CreateBarrageView(String parametersJson) {
        long jInstanceId = 0;
        try {
            JSONObject json = new JSONObject(parametersJson);
            String webViewName = json.getString("uniWebViewName");
            UniWebViewDialog dialog = UniWebViewManager.getInstance().getUniWebViewDialog(webViewName);
            if (null == dialog)
                return 0;

            // Enables overlap prevention for type keys 1 and 5; key 1 is the type AddBarrage
            // creates.
            HashMap<Integer, Boolean> overlap = new HashMap<>();
            overlap.put(1, true);
            overlap.put(5, true);

            DanmakuContext danmakuContext = DanmakuContext.create();

            danmakuContext.setDanmakuStyle(2, 3.0f)
                    .setDuplicateMergingEnabled(false)
                    .setScrollSpeedFactor(1.0f)
                    .setScaleTextSize(1.0f)
                    .preventOverlapping(overlap)
                    .setDanmakuMargin(10);

            try {
                if (json.has("barrageClicked")) {
                    String barrageClicked = json.getString("barrageClicked");
                    // Each wrapper copies the flag when it is constructed, so a later create does
                    // not change it for this view.
                    mIsBarrageClicked = barrageClicked.equals("true");
                }
            } catch (Throwable e) {
                // An unreadable value turns clicks off for this create.
                mIsBarrageClicked = false;
            }

            // Optional line cap for type 1: "3" becomes {1: 3}. A missing or non-numeric value
            // skips setMaximumLines and leaves the library's default.
            try {
                String maxLinesText = json.getString("maxLines");
                HashMap<Integer, Integer> maxLines = new HashMap<>();
                maxLines.put(1, Integer.valueOf(maxLinesText));
                danmakuContext.setMaximumLines(maxLines);
            } catch (Throwable e) {}
            // The wrapper's view is built later on the UI thread. The returned id can therefore
            // refer to a wrapper whose view does not exist yet, and barrages added before then are
            // dropped.
            BarrageWrapper barrageWrapper = new BarrageWrapper(dialog, danmakuContext);

            // The counter advances only after the wrapper is built, so a failed create uses up no
            // id.
            jInstanceId = mInstanceCount + 1;
            mInstanceCount = jInstanceId;
            addBarrageWrapper(String.valueOf(jInstanceId), barrageWrapper);
        } catch (Throwable e) {
            if (mDebug) {
                Utile.LogError(TAG, "CreateBarrageView, Throwable: " + e.toString());
            }
        }
        return jInstanceId;
    }

    /**
     * The text key is required: without it the whole barrage is skipped. Every other key falls
     * back to a default when it is missing or cannot be parsed.
     */
    public static void AddBarrage(long instanceId, String parametersJson) {
        BarrageWrapper barrageWrapper = getBarrageWrapper(String.valueOf(instanceId));
        if (barrageWrapper == null)
            return;

        try {
            JSONObject json = new JSONObject(parametersJson);
            String text = json.getString("text");

            // Key 1 matches the overlap and max-lines keys set in CreateBarrageView.
            BaseDanmaku danmaku = barrageWrapper.createDanmaku(1);
            if (null != danmaku) {
                danmaku.padding = 5;

                try {
                    // The value is cast to byte, so it wraps: "300" becomes 44.
                    danmaku.priority = (byte)Integer.parseInt(json.getString("priority"));
                } catch (Throwable e) {
                    danmaku.priority = 0;
                }

                danmaku.isLive = false;
                // Stamped with the view's current playback time so it appears at once; the time is
                // 0 before the view exists.
                danmaku.setTime(barrageWrapper.getCurrentTime());

                // Default lifetime in milliseconds. It is also used for zero, negative or
                // non-numeric input: "0" and "abc" both give 6000.
                long duration = 6000;
                try {
                    String durationText = json.getString("durationMiliseconds");
                    if (durationText != null && !durationText.isEmpty()) {
                        duration = Long.parseLong(durationText);
                        if (duration <= 0)
                            duration = 6000;
                    }
                } catch (Throwable e) {}
                danmaku.setDuration(new Duration(duration));
                danmaku.text = text;

                try {
                    // Scaled by getDensity. With a display density of 3.0, that gives 2.4 and "20"
                    // becomes 48; with no textSize, the default 25 gives 60.
                    danmaku.textSize = Float.parseFloat(json.getString("textSize")) * barrageWrapper.getDensity();
                } catch (Throwable e) {
                    danmaku.textSize = barrageWrapper.getDensity() * (25);
                }

                try {
                    // Accepts values such as "0xFF00FF00" by rewriting the prefix to the "#" form
                    // Color.parseColor expects. An unparsable value falls back to white, as do the
                    // shadow and border colors below.
                    danmaku.textColor = Color.parseColor(json.getString("textColor").replace("0x", "#"));
                } catch (Throwable e) {
                    danmaku.textColor = Color.WHITE;
                }

                try {
                    danmaku.textShadowColor = Color.parseColor(json.getString("textShadowColor").replace("0x", "#"));
                } catch (Throwable e) {
                    danmaku.textShadowColor = Color.WHITE;
                }

                try {
                    danmaku.userHash =  json.getString("userHash");
                } catch (Throwable e) {}

                try {
                    // Boolean.parseBoolean is true only for "true" in any letter case, so any
                    // other value leaves borderColor untouched.
                    boolean hasBorder = Boolean.parseBoolean(json.getString("hasBorder"));
                    if (hasBorder) {
                        try {
                            danmaku.borderColor = Color.parseColor(json.getString("borderColor").replace("0x", "#"));
                        } catch (Throwable e) {
                            danmaku.borderColor = Color.WHITE;
                        }
                    }
                } catch (Throwable e) {}
                // Drops the barrage silently if the view is not built yet or was already finished.
                barrageWrapper.addDanmaku(danmaku);
            }
        } catch (Throwable e) {
            if (mDebug) {
                Utile.LogError(TAG, "AddBarrage, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Unknown or destroyed ids are ignored here and in the three methods below; the wrapper also
     * waits until its view is prepared.
     */
    public static void ShowBarrageView(long instanceId) {
        BarrageWrapper barrageWrapper = getBarrageWrapper(String.valueOf(instanceId));
        if (null != barrageWrapper)
            barrageWrapper.show();
    }

    public static void HideBarrageView(long instanceId) {
        BarrageWrapper barrageWrapper = getBarrageWrapper(String.valueOf(instanceId));
        if (null != barrageWrapper)
            barrageWrapper.hide();
    }

    public static void PauseBarrageView(long instanceId) {
        BarrageWrapper barrageWrapper = getBarrageWrapper(String.valueOf(instanceId));
        if (null != barrageWrapper)
            barrageWrapper.pause();
    }

    public static void ResumeBarrageView(long instanceId) {
        BarrageWrapper barrageWrapper = getBarrageWrapper(String.valueOf(instanceId));
        if (null != barrageWrapper) {
            barrageWrapper.resume();
        }
    }

    public static void DestroyBarrageView(long instanceId) {
        // Removed from the map before teardown, so later calls with this id find nothing even
        // while fini is still queued on the UI thread.
        BarrageWrapper barrageWrapper = removeBarrageWrapper(String.valueOf(instanceId));
        if (null != barrageWrapper)
            barrageWrapper.fini();
    }

    /**
     * A failed put leaves the id unknown to later calls; the error is logged only when mDebug is
     * set.
     */
    private static void addBarrageWrapper(String key, BarrageWrapper barrageWrapper) {
        try {
            if (null == mBarrageWrapperDic)
                mBarrageWrapperDic = new HashMap<>();

            mBarrageWrapperDic.put(key, barrageWrapper);
        } catch (Throwable e) {
            if (mDebug) {
                Utile.LogError(TAG, "addBarrageWrapper, Throwable: " + e.toString());
            }
        }
    }

    private static BarrageWrapper removeBarrageWrapper(String key) {
        if (null == mBarrageWrapperDic) return null;

        BarrageWrapper barrageWrapper = null;
        try {
            barrageWrapper = mBarrageWrapperDic.remove(key);
        } catch (Throwable e) {
            if (mDebug) {
                Utile.LogError(TAG, "removeBarrageWrapper, Throwable: " + e.toString());
            }
        }
        return barrageWrapper;
    }

    private static BarrageWrapper getBarrageWrapper(String key) {
        if (null == mBarrageWrapperDic) return null;

        BarrageWrapper barrageWrapper = null;
        try {
            barrageWrapper = mBarrageWrapperDic.get(key);
        } catch (Throwable e) {
            if (mDebug) {
                Utile.LogError(TAG, "getBarrageWrapper, Throwable: " + e.toString());
            }
        }
        return barrageWrapper;
    }

    /**
     * Owns one danmaku view layered over a dialog. init sets the fields and fini clears them, both
     * on the UI thread. The public methods check for null, so calls before init or after fini do
     * nothing.
     */
    static class BarrageWrapper {
        Dialog mDialog;
        IDanmakuView mDanmakuView;
        private boolean mBarrageClicked;

        private BaseDanmakuParser mParser;
        private DanmakuContext mDanmakuContext;

        public BarrageWrapper(Dialog dialog, DanmakuContext danmakuContext) {
            mDialog = dialog;
            mDanmakuContext = danmakuContext;
            // Snapshots the static flag so the click-listener choice is fixed for this view.
            mBarrageClicked = mIsBarrageClicked;

            // Building a View needs the UI thread. Activity.runOnUiThread runs the action at once
            // when already on that thread and posts it otherwise.
            runSafelyOnUiThread(new Runnable() {
                public void run() {
                    init();
                }
            });
        }

        public BaseDanmaku createDanmaku(int type) {
            if (null == mDanmakuContext)
                return null;

            BaseDanmaku danmaku = null;
            try {
                // Uses the factory held by this wrapper's context; returns null after fini or if
                // the factory throws.
                danmaku = mDanmakuContext.mDanmakuFactory.createDanmaku(type, mDanmakuContext);
            } catch (Throwable e) {}
            return danmaku;
        }

        public long getCurrentTime() {
            if (null != mDanmakuView)
                return mDanmakuView.getCurrentTime();
            return 0;
        }

        /**
         * Display density minus 0.6, so 3.0 gives 2.4. Falls back to 1.0 while the parser or its
         * displayer cannot be reached.
         */
        public float getDensity() {
            try {
                return mParser.getDisplayer().getDensity() - 0.6f;
            } catch (Throwable e) {}
            return 1.0f;
        }

        public void addDanmaku(BaseDanmaku danmaku) {
            if (null == danmaku)
                return;

            // Reads the field once, so the null check and the call use the same reference even if
            // fini clears the field in between.
            IDanmakuView danmakuView = mDanmakuView;
            if (null == danmakuView)
                return;

            danmakuView.addDanmaku(danmaku);
        }

        public void show() {
            // Only a prepared view is shown or hidden; the prepared callback in init shows the
            // view anyway once it is ready.
            if(null != mDanmakuView && mDanmakuView.isPrepared()) {
                mDanmakuView.show();
            }
        }

        public void hide() {
            if(null != mDanmakuView && mDanmakuView.isPrepared()){
                mDanmakuView.hide();
            }
        }

        public void pause() {
            // Pause acts only on a running view and resume only on a paused one, so repeated calls
            // do nothing more.
            if(null != mDanmakuView && mDanmakuView.isPrepared() && !mDanmakuView.isPaused()){
                mDanmakuView.pause();
            }
        }

        public void resume() {
            if(null != mDanmakuView && mDanmakuView.isPrepared() && mDanmakuView.isPaused()){
                mDanmakuView.resume();
            }
        }

        /**
         * On the UI thread, removes the view from the dialog, releases it and drops every
         * reference. After that, every method is a no-op.
         */
        public void fini() {
            runSafelyOnUiThread(new Runnable() {
                public void run() {
                    if (null != mDanmakuView) {
                        View view = mDanmakuView.getView();
                        // Detaches only when the parent is a ViewGroup, which is the case for the
                        // dialog content added in init.
                        if (null != view && view.getParent() instanceof ViewGroup)
                            ((ViewGroup) view.getParent()).removeView(view);
                        mDanmakuView.release();
                        mDanmakuView = null;
                    }
                    mParser = null;
                    mDanmakuContext = null;
                    mDialog = null;
                }
            });
        }

        final void init() {
            try {
                // The parser yields an empty set, so the view starts with no barrages and gets
                // them only through addDanmaku.
                mParser = new BaseDanmakuParser() {
                    @Override
                    protected Danmakus parse() {
                        return new Danmakus();
                    }
                };

                mDanmakuView = new DanmakuView(mDialog.getContext());

                // Registered before prepare, so the prepared notification, which starts and shows
                // the view, has a listener.
                mDanmakuView.setCallback(new DrawHandler.Callback() {
                    @Override
                    public void updateTimer(DanmakuTimer timer) {
                    }

                    @Override
                    public void drawingFinished() {
                    }

                    @Override
                    public void danmakuShown(BaseDanmaku danmaku) {
                    }

                    @Override
                    public void prepared() {
                        mDanmakuView.start();
                        mDanmakuView.show();
                    }
                });

                mDanmakuView.prepare(mParser, mDanmakuContext);
                mDanmakuView.showFPS(false);
                mDanmakuView.enableDanmakuDrawingCache(true);

                // Click handling is installed only when barrageClicked was true at creation.
                if (mBarrageClicked) {
                    mDanmakuView.setOnDanmakuClickListener(new IDanmakuView.OnDanmakuClickListener() {
                        @Override
                        public boolean onDanmakuClick(IDanmakus danmakus) {
                            Log.d(TAG, "onDanmakuClick");
                            if (danmakus != null) {
                                // Only the first barrage under the tap is reported.
                                final BaseDanmaku danmaku = danmakus.first();

                                // The message is a JSON object with type, userHash and text. The
                                // copy and report buttons below send the same shape with their own
                                // type.
                                Map<String, String> map= new HashMap<String, String>();
                                map.put("type", "click");
                                map.put("userHash", danmaku.userHash);
                                map.put("text", danmaku.text.toString());
                                String jsonString = "";
                                try {
                                    JSONObject json = new JSONObject(map);
                                    jsonString = json.toString();
                                } catch (Throwable e) {
                                    Log.e(TAG, "getJsonFromHashMap, JsonParse Throwable: " + e.toString());
                                }

                                // Sends the JSON to the OnBarrageClicked method of the GameObject
                                // set in Init.
                                UnityPlayer.UnitySendMessage(mGameObjectName, "OnBarrageClicked", jsonString);

                                View anchorView = mDanmakuView.getView();
                                // Builds a copy/report popup from the danmaku SDK layout; the
                                // final true makes the window focusable.
                                View popupViewLayout = LayoutInflater.from(mDialog.getContext()).inflate(com.weltara.sdk.danmaku.R.layout.popuplayout, null);
                                PopupWindow popupWindow = new PopupWindow(popupViewLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
                                popupWindow.setContentView(popupViewLayout);
                                ImageView copyImage = (ImageView)popupViewLayout.findViewById(com.weltara.sdk.danmaku.R.id.imageButtonCopy);
                                ImageView reportImage = (ImageView)popupViewLayout.findViewById(com.weltara.sdk.danmaku.R.id.imageButtonReport);
                                copyImage.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view) {
                                        Log.e(TAG, "onClick Copy");
                                        Map<String, String> map= new HashMap<String, String>();
                                        map.put("type", "copy");
                                        map.put("userHash", danmaku.userHash);
                                        map.put("text", danmaku.text.toString());
                                        String jsonString = "";
                                        try {
                                            JSONObject json = new JSONObject(map);
                                            jsonString = json.toString();
                                        } catch (Throwable e) {
                                            Log.e(TAG, "getJsonFromHashMap, JsonParse Throwable: " + e.toString());
                                        }
                                        UnityPlayer.UnitySendMessage(mGameObjectName, "OnBarrageClicked", jsonString);
                                    }
                                });
                                reportImage.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view) {
                                        Log.d(TAG, "onClick Report");
                                        Map<String, String> map= new HashMap<String, String>();
                                        map.put("type", "report");
                                        map.put("userHash", danmaku.userHash);
                                        map.put("text", danmaku.text.toString());
                                        String jsonString = "";
                                        try {
                                            JSONObject json = new JSONObject(map);
                                            jsonString = json.toString();
                                        } catch (Throwable e) {
                                            Log.e(TAG, "getJsonFromHashMap, JsonParse Throwable: " + e.toString());
                                        }
                                        UnityPlayer.UnitySendMessage(mGameObjectName, "OnBarrageClicked", jsonString);
                                    }
                                });
                                // Placed at the tapped barrage's left and bottom coordinates, used
                                // as x and y offsets with no gravity.
                                popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY,(int)danmaku.getLeft(),(int)danmaku.getBottom());
                            }
                            // Returning false leaves the event unconsumed by this listener.
                            return false;
                        }

                        @Override
                        public boolean onDanmakuLongClick(IDanmakus danmakus) {
                            if (danmakus != null)
                                Log.d(TAG, "onDanmakuLongClick");
                            return false;
                        }
                        @Override
                        public boolean onViewClick(IDanmakuView view) {
                            if (view != null)
                                Log.d(TAG, "onViewClick");
                            // Tapping the view itself resumes playback if it was paused.
                            resume();
                            return false;
                        }
                    });
                }

                // Adds the view over the dialog's existing content, filling it.
                mDialog.addContentView((DanmakuView)mDanmakuView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            } catch (Throwable e) {}
        }
    }

    /**
     * Runs the action on UnityPlayer.currentActivity's UI thread, so that activity must be set.
     * Anything the action throws is swallowed and logged only when Utile.isDebug() is true.
     */
    private static void runSafelyOnUiThread(final Runnable action) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Throwable e) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "runSafelyOnUiThread, Throwable: " + e.toString());
                    }
                }
            }
        });
    }
}
