/*
 * Shows a popup where the user picks a zone group from a list and then a zone from a two-column
 * grid. All data is read from LogicDataProvider, and the choice or a cancel is reported to
 * LoginMgr.getLogic(). Clicking a group calls selectGroup, which caches the displayed group id and
 * loads that group's zones into the grid adapter. Clicking a zone caches the selection and reports
 * it. While the popup is resumed, two main-thread timers run: one cancels the flow after 20 s
 * without any touch, and one hides the activity's splash video views, found by reflection, every
 * 80 ms; those views are made visible again on destroy. RefreshIfShowing lets outside code push
 * fresh provider data into an instance that is already showing, found by its dialog id tag.
 */
package com.privotix.unityplugin.login.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privotix.unityplugin.Utile;
import com.privotix.unityplugin.login.LogicDataProvider;
import com.privotix.unityplugin.login.LoginMgr;
import com.privotix.unityplugin.login.ScreenUtil;
import com.privotix.unityplugin.login.data.ZoneData;
import com.privotix.unityplugin.unitylauncher.R;

import java.lang.reflect.Field;

/**
 * 选区 Fragment。
 *
 * 数据通过 {@link LogicDataProvider} 获取。
 */
public class ZoneSelectFragment extends BasePopupFragment {

    /**
     * Spacing between zone cells in design units; it is converted with ScreenUtil.getVerticalSize
     * before it is used as pixels.
     */
    private static final int DESIGN_ZONE_SPACING = 9;

    /**
     * Edge length of the skip-tutorial checkbox image in design units; it is scaled the same way
     * and used for both width and height.
     */
    private static final int DESIGN_SKIP_CHECKBOX_SIZE = 20;
    /**
     * 20 * 1000L gives 20000 ms; the long literal keeps the multiplication in long arithmetic.
     */
    private static final long IDLE_TIMEOUT_MS = 20 * 1000L;

    @SuppressWarnings("FieldCanBeLocal")
    private RecyclerView rvZone;

    @SuppressWarnings("FieldCanBeLocal")
    private ListView lvGroup;
    @SuppressWarnings("FieldCanBeLocal")
    private ZoneGroupAdapter groupAdapter;
    @SuppressWarnings("FieldCanBeLocal")
    private ZoneItemAdapter zoneAdapter;

    @SuppressWarnings("FieldCanBeLocal")
    private View llSkipTutorial;

    private int dialogId;

    private static final int ZONE_COLUMN_COUNT = 2;
    /**
     * Both handlers use the main looper, so their runnables run on the UI thread and can touch
     * views.
     */
    private final Handler idleHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs only when IDLE_TIMEOUT_MS passes without a resetIdleTimer call. It never reposts
     * itself, so it fires at most once per reset. It reports a cancel to the logic and does not
     * dismiss the fragment itself.
     */
    private final Runnable idleTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "idle timeout " + IDLE_TIMEOUT_MS + "ms, auto close zone select");
            // Throwable is caught so a failure inside the logic cannot escape the main-thread
            // handler callback.
            try {
                LoginMgr.getLogic().onZoneSelectCanceled();
            } catch (Throwable e) {
                Log.e(TAG, "idleTimeout, notify logic, Throwable:" + e.toString());
            }
        }
    };

    private static final long SPLASH_VIDEO_CHECK_INTERVAL_MS = 80L;
    /**
     * Field names looked up on the activity's class and its superclasses; a poll acts on a name
     * only when that field currently holds a View.
     */
    private static final String[] SPLASH_VIDEO_VIEW_FIELDS = {
            "mSplashVideoView",
            "mSplashVideoImageView"
    };
    private final Handler splashVideoHandler = new Handler(Looper.getMainLooper());
    /**
     * True only on the first poll after startHideSplashVideo, so the debug messages about a
     * missing field print once rather than every 80 ms.
     */
    private boolean splashVideoFirstCheck = true;
    /**
     * Reposts itself until stopHideSplashVideo removes it, so views that are assigned later, or
     * are made visible again, are hidden on a later tick.
     */
    private final Runnable splashVideoHideRunnable = new Runnable() {
        @Override
        public void run() {
            setSplashVideoVisible(false, splashVideoFirstCheck);
            splashVideoFirstCheck = false;
            splashVideoHandler.postDelayed(this, SPLASH_VIDEO_CHECK_INTERVAL_MS);
        }
    };

    /** LogicDataProvider 的快捷访问。 */
    private static LogicDataProvider provider() {
        return LogicDataProvider.getProvider();
    }

    /** 当前选区数据（永不返回 null）。来自 {@code provider().getZone_select_data()}。 */
    private ZoneData zoneData() {
        ZoneData d = provider().getZone_select_data();
        // Never returns null: when the provider has no data, a new empty ZoneData is built from
        // nulls and zeros on each call, and nothing is cached.
        return d != null ? d : new ZoneData(null, 0, 0, null, false);
    }

    public static final String TAG = "ZoneSelectFragment";

    @Override
    public void onFragmentCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // A missing id leaves dialogId at 0.
            dialogId = args.getInt("extra_dialog_id", 0);
        }
        // provider 缓存优先；缺失时 fallback 到弹窗标题与内容
        if (provider().getZone_select_data() == null) {
            Log.e(TAG, "onFragmentCreate, no zone data in provider, fallback to arguments");
            // Asks the provider to cache zone data from the popup's title and content, so that
            // later zoneData() calls can read groups from it.
            provider().cacheZoneSelect(txtTitle, txtContent);
        }
        if (Utile.isDebug()) {
            Log.d(TAG, "onFragmentCreate, groups:" + zoneData().getGroups().size()
                    + ", selZone:" + provider().getZone_select_selected_zone_id());
        }
    }

    @Override
    public int onGetFragmentLayoutRes(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return R.layout.moba_popup_zoneselect;
    }

    @Override
    public void onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores into the inherited llRealRect field rather than a local.
        llRealRect = (LinearLayout) container.findViewById(R.id.llRealRect);
        View btnClose = container.findViewById(R.id.btnClose);
        if (btnClose != null) {
            // Sends close clicks to this fragment's onClick, which reports a cancel to the logic.
            btnClose.setOnClickListener(this);
        }
        // Runs before the list null check, so the skip-tutorial row is set up even if the lists
        // are missing.
        initSkipTutorial(container);

        lvGroup = container.findViewById(R.id.lvGroup);
        rvZone  = container.findViewById(R.id.rvZone);

        // On this return both adapters stay null, so selectGroup and onZoneSelected later return
        // without doing anything.
        if (lvGroup == null || rvZone == null) {
            Log.e(TAG, "onFragmentCreateView, lvGroup or rvZone not found");
            return;
        }

        int zoneSpacing = ScreenUtil.getVerticalSize(DESIGN_ZONE_SPACING);
        rvZone.setLayoutManager(new GridLayoutManager(getActivity(), ZONE_COLUMN_COUNT));
        rvZone.addItemDecoration(new ZoneItemAdapter.SpacingDecoration(zoneSpacing, ZONE_COLUMN_COUNT));
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself on updates.
        rvZone.setHasFixedSize(true);

        groupAdapter = new ZoneGroupAdapter(inflater, zoneData().getGroups());
        // Starts with the provider's cached group and zone ids, so the previous pick is
        // highlighted; clicks are forwarded to onZoneSelected.
        zoneAdapter  = new ZoneItemAdapter(inflater,
                provider().getZone_select_selected_group_id(),
                provider().getZone_select_selected_zone_id(),
                new ZoneItemAdapter.OnZoneClickListener() {
                    @Override
                    public void onZoneClick(ZoneData.Zone zone) {
                        onZoneSelected(zone);
                    }
                });

        lvGroup.setAdapter(groupAdapter);
        rvZone.setAdapter(zoneAdapter);

        lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                resetIdleTimer();
                selectGroup(position);
            }
        });

        // onInterceptTouchEvent sees every touch on the grid before its children do. Returning
        // false leaves scrolling and item clicks untouched, so this listener only resets the idle
        // timer.
        rvZone.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                resetIdleTimer();
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        // Returning false lets the ListView still handle scrolling and item clicks after the timer
        // is reset.
        lvGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetIdleTimer();
                return false;
            }
        });

        locateSelectedGroup();
    }

    /**
     * 根据当前选中分组定位列表并切换到该分组。
     * 由首次初始化与刷新数据两处共用。
     */
    private void locateSelectedGroup() {
        // selectGroup ignores an index outside the adapter range, but setSelection below is still
        // called with it.
        int pos = zoneData().findSelectedGroupIndex();
        selectGroup(pos);
        if (lvGroup != null) {
            lvGroup.setSelection(pos);
        }
    }

    private void resetIdleTimer() {
        // Removing before posting keeps at most one pending timeout, so every touch moves the
        // deadline 20 s past that touch.
        idleHandler.removeCallbacks(idleTimeoutRunnable);
        idleHandler.postDelayed(idleTimeoutRunnable, IDLE_TIMEOUT_MS);
    }

    private void stopIdleTimer() {
        idleHandler.removeCallbacks(idleTimeoutRunnable);
    }

    private void startHideSplashVideo() {
        // Clearing first keeps repeated onResume calls from stacking several pollers; the flag is
        // reset so the new run logs missing fields once.
        splashVideoHandler.removeCallbacks(splashVideoHideRunnable);
        splashVideoFirstCheck = true;
        splashVideoHandler.post(splashVideoHideRunnable);
    }

    private void stopHideSplashVideo() {
        splashVideoHandler.removeCallbacks(splashVideoHideRunnable);
    }

    /**
     * visible is true only when called from onDestroy; the poller always passes false.
     */
    private void setSplashVideoVisible(boolean visible, boolean first) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        for (String name : SPLASH_VIDEO_VIEW_FIELDS) {
            setViewVisibleByFieldName(activity, name, visible, first);
        }
    }

    private void setViewVisibleByFieldName(Activity activity, String fieldName, boolean visible, boolean firstCheck) {
        try {
            Class<?> clazz = activity.getClass();
            Field field = null;
            // getDeclaredField sees only the fields declared on that exact class, so the loop
            // climbs superclasses. After Object, clazz becomes null, and the loop ends with field
            // still null.
            while (clazz != null) {
                try {
                    field = clazz.getDeclaredField(fieldName);
                    break;
                } catch (NoSuchFieldException ignored) {
                    clazz = clazz.getSuperclass();
                }
            }
            if (field == null) {
                if (firstCheck && Utile.isDebug()) {
                    Log.d(TAG, "setViewVisibleByFieldName, field not found: " + fieldName);
                }
                return;
            }

            // Needed because the field may be private to the activity class.
            field.setAccessible(true);
            Object value = field.get(activity);
            // instanceof is false for null as well, so a field not yet assigned is skipped on this
            // tick and checked again on the next poll.
            if (!(value instanceof View)) {
                if (firstCheck && Utile.isDebug()) {
                    Log.d(TAG, "setViewVisibleByFieldName, " + fieldName + " is null or not a View, keep polling");
                }
                return;
            }

            View view = (View) value;
            int currentVisibility = view.getVisibility();
            int targetVisibility = visible ? View.VISIBLE : View.GONE;
            // Returning when the view is already at the target avoids calling setVisibility and
            // logging on every 80 ms tick.
            if (currentVisibility == targetVisibility) {
                return;
            }

            view.setVisibility(targetVisibility);
            if (Utile.isDebug()) {
                Log.d(TAG, "setViewVisibleByFieldName, " + fieldName + ": " +
                        visibilityToString(currentVisibility) + " -> " + visibilityToString(targetVisibility));
            }
        } catch (Throwable e) {
            // Reflection or view errors are logged and swallowed, so the poller keeps rescheduling
            // itself.
            Log.e(TAG, "setViewVisibleByFieldName, " + fieldName + ", Throwable:" + e.toString());
        }
    }

    private static String visibilityToString(int visibility) {
        if (visibility == View.VISIBLE) {
            return "VISIBLE";
        }
        if (visibility == View.GONE) {
            return "GONE";
        }
        if (visibility == View.INVISIBLE) {
            return "INVISIBLE";
        }
        // Values outside the three constants are printed as their number, e.g. "12".
        return String.valueOf(visibility);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When isUIVisiable() is false, neither the idle timer nor the splash poller starts.
        if (!isUIVisiable()) {
            return;
        }
        startHideSplashVideo();
        resetIdleTimer();
    }

    @Override
    public void onPause() {
        // Both are stopped before super.onPause, so no callback fires while paused; onResume later
        // starts a fresh 20 s window.
        stopHideSplashVideo();
        stopIdleTimer();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        stopHideSplashVideo();
        stopIdleTimer();
        // Puts the splash views back to VISIBLE when leaving; first is true so a missing field is
        // logged once in debug builds.
        setSplashVideoVisible(true, true);
        super.onDestroy();
    }

    /**
     * Called both from view creation and from applyLatestData, so every call reassigns visibility,
     * label, size, activated state and click listener from the current data.
     */
    private void initSkipTutorial(ViewGroup container) {
        llSkipTutorial = container.findViewById(R.id.llSkipTutorial);
        if (llSkipTutorial == null) {
            return;
        }
        // 数据是否携带 skipTutorial 块由该 ZoneData 决定，每次进入都按当前 ZoneData 重置
        if (!zoneData().hasSkipTutorial()) {
            llSkipTutorial.setVisibility(View.GONE);
            return;
        }
        llSkipTutorial.setVisibility(View.VISIBLE);
        TextView tvSkipTutorial = llSkipTutorial.findViewById(R.id.tvSkipTutorial);
        if (tvSkipTutorial != null) {
            tvSkipTutorial.setText(zoneData().getSkipTutorialLabel());
        }

        View imgSkipTutorial = llSkipTutorial.findViewById(R.id.imgSkipTutorial);
        if (imgSkipTutorial != null) {
            int checkSize = ScreenUtil.getVerticalSize(DESIGN_SKIP_CHECKBOX_SIZE);
            ScreenUtil.setViewSize(imgSkipTutorial, checkSize, checkSize);
        }

        // 同步上次选择状态（来自 provider 缓存）
        llSkipTutorial.setActivated(provider().isZone_select_skip_tutorial());
        llSkipTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetIdleTimer();
                // Toggles the provider value rather than the view's state, so the view and the
                // cache cannot drift apart.
                boolean newActivated = !provider().isZone_select_skip_tutorial();
                provider().cacheZoneSelectSkipTutorial(newActivated);
                llSkipTutorial.setActivated(newActivated);
            }
        });
    }

    private void selectGroup(int pos) {
        if (groupAdapter == null || zoneAdapter == null || rvZone == null) {
            return;
        }
        // Rejects -1 and any index when the group list is empty.
        if (pos < 0 || pos >= groupAdapter.getCount()) {
            return;
        }
        ZoneData.ZoneGroup group = groupAdapter.getItem(pos);
        groupAdapter.setSelectedIndex(pos);
        // onZoneSelected reads this id back, so a zone click is reported under the group currently
        // displayed.
        provider().cacheZoneSelectDisplayGroup(group.id);
        zoneAdapter.setZones(group.id, group.zones);
        // Every group switch scrolls the grid back to its first zone.
        rvZone.scrollToPosition(0);
        if (Utile.isDebug()) {
            Log.d(TAG, "selectGroup, id:" + group.id + ", name:" + group.name);
        }
    }

    private void onZoneSelected(ZoneData.Zone zone) {
        if (zone == null || zoneAdapter == null) {
            return;
        }

        // The group id comes from the displayed group cached by selectGroup, not from the zone
        // object.
        int groupId = provider().getZone_select_display_group_id();
        if (Utile.isDebug()) {
            Log.d(TAG, "onZoneSelected, groupId:" + groupId
                    + ", id:" + zone.id + ", name:" + zone.name);
        }

        // Caching before the notification means the provider already holds the new pick when the
        // logic is called.
        provider().cacheZoneSelectSelected(groupId, zone.id);
        zoneAdapter.setSelection(groupId, zone.id);

        try {
            LoginMgr.getLogic().onZoneSelected(groupId, zone.id, provider().isZone_select_skip_tutorial());
        } catch (Throwable e) {
            Log.e(TAG, "onZoneSelected, notify logic, Throwable:" + e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        // 关闭按钮 → 通知外部（Unity Logic）放弃选区流程
        int id = v.getId();
        // Close is fully handled here and not passed on; all other ids go to the base class
        // onClick.
        if (id == R.id.btnClose) {
            if (Utile.isDebug()) {
                Log.d(TAG, "onClick, close");
            }
            try {
                LoginMgr.getLogic().onZoneSelectCanceled();
            } catch (Throwable e) {
                Log.e(TAG, "onClick, notify logic, Throwable:" + e.toString());
            }
            return;
        }
        super.onClick(v);
    }

    @Override
    public int onGetRectSizeType() {
        return 2;
    }

    /**
     * 若当前 dialogId 对应的 ZoneSelectFragment 实例存在 → 加载最新 provider 数据并刷新列表。
     *
     * <ul>
     *   <li>fragment 找到 → 加载最新 provider 数据刷新列表，返回 true</li>
     *   <li>fragment 找不到 → 返回 false。</li>
     * </ul>
     */
    public static boolean RefreshIfShowing(Activity activity, int dialogId) {
        // Relies on the fragment tag being the decimal form of the dialog id, e.g. id 5 is looked
        // up as "5"; 0 is treated as no dialog.
        if (activity == null || dialogId == 0) return false;
        try {
            Fragment fr = activity.getFragmentManager().findFragmentByTag(String.valueOf(dialogId));
            // instanceof is also false when no fragment carries the tag.
            if (!(fr instanceof ZoneSelectFragment)) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "RefreshIfShowing, fragment not created yet, dialogId:" + dialogId);
                }
                return false;
            }
            ((ZoneSelectFragment) fr).applyLatestData();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "RefreshIfShowing, Throwable:" + e.toString());
            return false;
        }
    }

    /**
     * 把 provider 当前的 title/content/selection 应用到 UI：
     * <ul>
     *   <li>content → 同步到 args</li>
     *   <li>title → 更新标题文本（若 provider 有非空值）</li>
     *   <li>selection / skipTutorial / groups → 通过 adapter 刷新</li>
     * </ul>
     * 数据用 {@link #provider()} 即时取，不预取 fragment 字段。
     */
    private void applyLatestData() {
        String content = provider().getZone_select_json();
        if (content == null) {
            return; // provider 还没有有效数据，保留现状
        }
        String title = provider().getZone_select_title();
        Bundle args = getArguments();
        if (args != null) {
            // Arguments are rewritten even when no view exists yet, so they track the provider's
            // latest content and any non-null title.
            args.putString("extra_content", content);
            if (title != null) {
                args.putString("extra_title", title);
            }
        }
        // Without a created view, only the arguments are updated.
        if (containerView == null) {
            return;
        }
        if (title != null) {
            TextView tvT = containerView.findViewById(R.id.tvTitle);
            if (tvT != null) {
                tvT.setText(title);
            }
        }
        // 刷新跳过引导的显隐+文案+checkbox
        initSkipTutorial(containerView);
        if (groupAdapter == null || zoneAdapter == null) {
            return;
        }
        // selGroupId / selZoneId 来自 provider 缓存，groups 来自 zoneData()（provider zone_select_data）
        int selGroupId = provider().getZone_select_selected_group_id();
        int selZoneId  = provider().getZone_select_selected_zone_id();
        // The selection is set before the groups are swapped and relocated, so the zone list
        // rebuilt by selectGroup highlights the new pick.
        zoneAdapter.setSelection(selGroupId, selZoneId);
        groupAdapter.setGroups(zoneData().getGroups());
        // Re-caches the displayed group id and scrolls the grid to the top, the same as on first
        // show.
        locateSelectedGroup();
        if (Utile.isDebug()) {
            Log.d(TAG, "applyLatestData, groups:" + zoneData().getGroups().size()
                    + ", selGroup:" + provider().getZone_select_selected_group_id()
                    + ", selZone:" + provider().getZone_select_selected_zone_id());
        }
    }


}
