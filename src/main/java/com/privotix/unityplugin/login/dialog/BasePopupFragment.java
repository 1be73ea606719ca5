/*
 * Base for full-screen login popups that show places over the activity content, and that
 * DismissPopup removes either at once or on the next resume. onCreate reads the argument bundle,
 * reports a start step, registers the dialog id with the login logic and asks the subclass for its
 * rect size. onCreateView inflates the subclass layout, fills the title, swaps the footer to match
 * the button type, wires the buttons and sizes the views. Clicks go out through
 * AndroidUtile.OnPopupResult with the popup type and dialog id. onDestroy unregisters the id and
 * reports the end step.
 */
package com.privotix.unityplugin.login.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.IMobaFragment;
import com.privotix.unityplugin.Utile;
import com.privotix.unityplugin.login.LogicDataProvider;
import com.privotix.unityplugin.login.LoginMgr;
import com.privotix.unityplugin.login.ScreenUtil;
import com.privotix.unityplugin.report.client_loginv2_data;
import com.privotix.unityplugin.unitylauncher.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public abstract class BasePopupFragment extends
        Fragment
        implements View.OnClickListener
        ,IMobaFragment {
    /**
     * Argument keys read in onCreate. The dialog id is also the fragment tag that show and
     * DismissPopup look up.
     */
    public static final String Extra_Dialog_id = "extra_dialog_id";
    public static final String Extra_Popup_Type = "extra_popup_type";
    public static final String Extra_Title = "extra_title";
    public static final String Extra_Content = "extra_content";
    public static final String Extra_Button_Type = "extra_button_type";
    public static final String Extra_Cancel = "extra_cancel";
    public static final String Extra_Confirm = "extra_confirm";
    public static final String Extra_Data = "extra_data";

    @Retention(RetentionPolicy.SOURCE)
    public @interface RectSizeType{}

    /**
     * Large and middle get the same size in onLayoutChange; any other value is sized as small.
     */
    protected static final int rectSizeType_small = 0;
    protected static final int rectSizeType_middle = 1;
    protected static final int rectSizeType_Large = 2;
    private int rectSizeType = rectSizeType_small;

    private int dialogId;
    protected int popup_type;
    protected String txtTitle;
    protected String txtContent;
    protected int popup_button_type;
    protected String txtCancel;
    protected String txtConfirm;
    protected String extraData;//其它参数
    /**
     * Stays null unless extraData is non-empty. It is built from "key_value" items separated by
     * "|".
     */
    protected Map<String,String> extraDataMap = null;

    /**
     * The inflated root, which onLayoutChange stretches to the screen size.
     */
    protected ViewGroup containerView;
    /**
     * Only read in this class. While null, onLayoutChange sizes the root but skips the inner rect
     * and the icon lookup that follows it.
     */
    protected LinearLayout llRealRect;
    private Button btnForce;
    private Button btnLeft;
    private Button btnRight;

    /**
     * Written only in onConfigurationChanged. onLayoutChange reads fresh screen sizes into its own
     * locals instead.
     */
    private int sw,sh;
    /**
     * True between onResume and onPause. DismissPopup uses it to choose between removing now and
     * deferring through _dismiss.
     */
    private boolean uiVisiable = false;
    private boolean _dismiss = false;
    /**
     * Bound to the main looper, so the delayed relayout runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if(Utile.isDebug()){
            Log.d(TAG,"onCreate");
        }
        ScreenUtil.onLayoutChange();
        ScreenUtil.getScreenWidth(getActivity());
        ScreenUtil.getScreenHeight(getActivity());

        Bundle data = getArguments();
        if(data != null){
            dialogId = data.getInt(Extra_Dialog_id,0);
            popup_type = data.getInt(Extra_Popup_Type,0);
            txtTitle = data.getString(Extra_Title);
            txtContent = data.getString(Extra_Content);
            // Defaults to the two-button footer when the key is absent.
            popup_button_type = data.getInt(Extra_Button_Type,PopupCreator.popup_buttontype_def.CANCEL_CONFIRM.ordinal());
            txtCancel = data.getString(Extra_Cancel,"");
            txtConfirm = data.getString(Extra_Confirm,"");

            extraData = data.getString(Extra_Data,"");
            if(!TextUtils.isEmpty(extraData)){
                try{
                    extraDataMap = new HashMap<>();
                    // Example: "a_1|b_2|c" yields {a=1, b=2}; a value keeps its own "_", so
                    // "u_x_y" yields {u=x_y}. "c" has no value and is only logged. A repeated key
                    // keeps its last value.
                    String [] items = extraData.split("\\|");
                    for(String item : items){
                        String [] dat = item.split("_", 2);
                        if(dat.length == 2){
                            extraDataMap.put(dat[0],dat[1]);
                        }
                        else{
                            if(Utile.isDebug()){
                            Log.d(TAG,"onCreate, parse extra data, data unsupported:" + item);
                            }
                        }
                    }
                }
                catch (Exception e){
                    if(Utile.isDebug()){
                    Log.d(TAG,"onCreate, parse extra data, Exception:" + e.toString());
                    }
                }
            }

            // Reporting failures are caught, so they cannot stop the popup from being created.
            try{
                client_loginv2_data.ministep minis = PopupCreator.getMiniStepStart(popup_type);
                Activity activity = getActivity();
                if(minis != null && activity != null){
                    client_loginv2_data.ReportMiniStep(activity,client_loginv2_data.mainstep.kJavaUI, minis);
                }
            }
            catch (Exception e){
                if(Utile.isDebug()){
                Log.d(TAG,"onCreate, ReportMiniStep, Exception:" + e.toString());
                }
            }

            // Registered only when arguments exist. onDestroy unregisters unconditionally, using
            // id 0 if there were no arguments.
            LoginMgr.getLogic().onFragmentCreate(String.valueOf(dialogId));
        }

        // Read once in onCreate, before the subclass hook, so the rect size type stays fixed for
        // the fragment's life.
        rectSizeType = onGetRectSizeType();

        onFragmentCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(Utile.isDebug()){
            Log.d(TAG,"onCreateView");
        }
        int layout = onGetFragmentLayoutRes(inflater,container,savedInstanceState);
        // The view is not attached here; the fragment manager attaches the returned view. The
        // layout must have a ViewGroup root because of the cast.
        ViewGroup root = (ViewGroup)inflater.inflate(layout, container, false);
        containerView = root;
        if(Utile.isDebug()){
        Log.d(TAG,"onCreateView, fragment layout inflated");
        }

        // Every popup type except PRIVATE_POLICY gets the dark backdrop.
        if(popup_type != PopupCreator.popup_type_def.PRIVATE_POLICY.ordinal()){
            Drawable d = getActivity().getResources().getDrawable(R.drawable.moba_popup_blackbg);
            //设置透明度
            d.setAlpha(150);
            root.setBackgroundResource(R.drawable.moba_popup_blackbg);
        }
        // Returning true consumes the touch, so nothing beneath the popup reacts. It returns false
        // only when the customer service icon is shown and the touch lies within its cached
        // bounds, letting the touch reach the icon. x and y are relative to the root view.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int)event.getY();

                boolean handled = !LogicDataProvider.getProvider().isShowCustomerService();
                if(handled){
                    return true;
                }
                // The provider decides when the cached icon bounds are stale, and they are re-read
                // before the bounds test.
                if(LogicDataProvider.getProvider().shouldRefreshCustomerServiceIconPosition()){
                    findCustomerServiceIcon();
                }
                handled = !LogicDataProvider.getProvider().boundOfCustomerServiceIcon(x, y);
                return handled;
            }
        });

        //title
        TextView tvTitle = (TextView) root.findViewById(R.id.tvTitle);
        if(tvTitle != null){
            tvTitle.setText(txtTitle);
        }

        // Runs after the title is set and before the footer swap and button lookup, so the buttons
        // are found in whatever layout the hook leaves.
        onFragmentCreateView(inflater,root,savedInstanceState);

        //switch footer
        View footerForce = root.findViewById(R.id.popup_footer_1);
        // i records which footer the layout holds: 1 for popup_footer_1, 0 for popup_footer_2.
        // CONFIRM keeps or inflates footer 1 and CANCEL_CONFIRM footer 2. A mismatched footer is
        // removed and the other one is appended at the end of the same parent. NONE just removes
        // it.
        int i = 1;
        if(footerForce == null){
            footerForce = root.findViewById(R.id.popup_footer_2);
            i = 0;
        }
        if(footerForce != null){
            ViewParent vpFooter = footerForce.getParent();
            if(vpFooter instanceof  ViewGroup){
                ViewGroup container2 = (ViewGroup)vpFooter;
                if(popup_button_type == PopupCreator.popup_buttontype_def.NONE.ordinal()){
                    container2.removeView(footerForce);
                } else if (popup_button_type == PopupCreator.popup_buttontype_def.CONFIRM.ordinal()) {
                    if(i == 0){
                        container2.removeView(footerForce);
                        container2.addView(inflater.inflate(R.layout.moba_popup_layout_footer_1, container2, false));
                    }
                }
                else if (popup_button_type == PopupCreator.popup_buttontype_def.CANCEL_CONFIRM.ordinal()){
                    if(i != 0){
                        container2.removeView(footerForce);
                        container2.addView(inflater.inflate(R.layout.moba_popup_layout_footer_2, container2, false));
                    }
                }
            }
        }

        // Buttons are looked up after the swap, so the ids come from the footer now in place. A
        // button absent from it stays unwired and keeps its default text.
        if(popup_button_type != PopupCreator.popup_buttontype_def.NONE.ordinal()) {
            if(popup_button_type == PopupCreator.popup_buttontype_def.CONFIRM.ordinal()){
                btnForce = (Button)root.findViewById(R.id.btnForce);
                if(null != btnForce){
                    btnForce.setOnClickListener(BasePopupFragment.this);
                    btnForce.setText(txtConfirm);
                }
            }
            else if(popup_button_type == PopupCreator.popup_buttontype_def.CANCEL_CONFIRM.ordinal()){
                btnLeft = (Button)root.findViewById(R.id.btnLeft);
                btnRight  = (Button)root.findViewById(R.id.btnRight);
                if(null != btnLeft){
                    btnLeft.setOnClickListener(BasePopupFragment.this);
                    btnLeft.setText(txtCancel);
                }

                if(null != btnRight){
                    btnRight.setOnClickListener(BasePopupFragment.this);
                    btnRight.setText(txtConfirm);
                }
            }
        }

        if(Utile.isDebug()){
            Log.d(TAG,"onCreateView, onFragmentCreateView");
        }

        // Sizes the views once at creation. Later resizes come from onConfigurationChanged through
        // layoutRunnable.
        onLayoutChange();

        return root;
    }

    /**
     * Stretches the root to the screen only when its params are FrameLayout params, then sizes
     * llRealRect. Failures while setting the root's params are logged and do not stop the rect
     * sizing.
     */
    private void onLayoutChange(){
        if(Utile.isDebug()){
        Log.d(TAG,"onLayoutChange");
        }
        Activity activity = getActivity();
        if(activity == null){
            return;
        }

        if(containerView == null){
            return;
        }

        int sw = ScreenUtil.getScreenWidth(activity);
        int sh = ScreenUtil.getScreenHeight(activity);

        //set rect size
        try {
            ViewGroup.LayoutParams lp = containerView.getLayoutParams();
            if(lp instanceof FrameLayout.LayoutParams)
            {
                if(Utile.isDebug()){
                    Log.d(TAG,"onLayoutChange, root, lp, FrameLayout container View:"+containerView.toString());
                }
                FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams)lp;
                lp2.gravity = Gravity.CENTER;
                lp2.width = sw;
                lp2.height = sh;
                containerView.setLayoutParams(lp2);
            }
            else{
                if(Utile.isDebug()){
                    Log.d(TAG,"onLayoutChange, "
                        + "root, "
                        + "lp: " + lp
                        + "\t"
                        + " container View:"+containerView.toString());
                }
            }
        }
        catch (Exception e){
            Log.d(TAG,"onLayoutChange, set dialog root getLayoutParams Exception: " + e.toString());
        }

        //real rect layout
        LinearLayout rl = llRealRect;
        if(rl == null){
            return;
        }

        // Example with sh 1080 and sw 2340. Large or middle gives h 896 (1080 × 0.83, truncated)
        // and w 1792 (h doubled). Small gives h 607 (1080 × 0.5625, truncated) and w 1080 (the
        // screen height). A width above sw drops to 80% of sw, so sw 1500 makes the large width
        // 1200.
        int w,h;
        if(rectSizeType == rectSizeType_Large || rectSizeType == rectSizeType_middle){
            h = (int)(sh*0.83f);
            w = h << 1;
            if(w > sw){
                w = (int)(sw * 0.8f);
            }
        }
        else{ //rectSizeType_small
            h = (int)(sh * 0.5625);
            w = sh;
            if(w > sw){
                w = (int)(sw * 0.8f);
            }
        }

        // This cast sits outside the try, so llRealRect must be a child of a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rl.getLayoutParams();
        lp.height = h;
        lp.width = w;
        rl.setLayoutParams(lp);

        // The icon position is re-read after resizing, because the touch listener tests touches
        // against these cached bounds.
        findCustomerServiceIcon();
    }

    /**
     * onGetRectSizeType should return one of the rectSizeType constants, and
     * onGetFragmentLayoutRes the layout inflated as the root.
     */
    public abstract int onGetRectSizeType();
    public abstract int onGetFragmentLayoutRes(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
    public abstract void onFragmentCreate(Bundle savedInstanceState);
    public abstract void onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Relayout is not done here but posted 100 ms later. layoutRunnable skips it if instance
        // state has been saved in the meantime.
        ScreenUtil.onLayoutChange();

        Activity activity = getActivity();
        if(activity == null){
            return;
        }

        int sw2 = ScreenUtil.getScreenWidth(activity);
        int sh2 = sh;

        if(sw2 == sw){
            sh2 = ScreenUtil.getScreenHeight(activity);
        }

        sw = sw2;
        sh = sh2;
        handler.postDelayed(layoutRunnable,100);
    }

    private Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(!onInstanceSaveState) {
                onLayoutChange();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        onInstanceSaveState = false;
        // A dismiss requested while the popup was not visible is carried out here, removing the
        // fragment instead of marking it visible.
        if(_dismiss){
            if(Utile.isDebug()){
                Log.d(TAG,"onResume, dissmiss" );
            }
            exit();
            return;
        }
        uiVisiable = true;
        if(Utile.isDebug()){
        Log.d(TAG,"onResume");
        }
    }

    @Override
    public void onPause() {
        uiVisiable = false;
        super.onPause();
    }
    public boolean isUiVisiable(){
        return uiVisiable;
    }
    /**
     * Removes this fragment in its own transaction on the UI thread. It does nothing when the
     * fragment is no longer attached to an activity.
     */
    private void exit(){
        final Activity activity = getActivity();
        if(activity == null){
            if(Utile.isDebug()){
            Log.d(TAG,"exit, 0");
            }
            return;
        }
        if(Utile.isDebug()){
        Log.d(TAG,"exit, 1");
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(Utile.isDebug()){
                Log.d(TAG,"exit, 2");
                }
                if(activity == null){
                    if(Utile.isDebug()){
                    Log.d(TAG,"exit, 3");
                    }
                    return;
                }
                if(Utile.isDebug()){
                Log.d(TAG,"exit, 4");
                }
                activity.getFragmentManager().beginTransaction()
                        .remove(BasePopupFragment.this)
                        .commit();
                Log.d(TAG,"ui close");
            }
        });

    }
    /**
     * Set in onSaveInstanceState and cleared in onViewStateRestored or onResume. layoutRunnable
     * checks it, so no layout runs in between.
     */
    private boolean onInstanceSaveState = false;
    @Override
    public void onSaveInstanceState(Bundle outState) {
        onInstanceSaveState = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        onInstanceSaveState = false;
    }

    @Override
    public void onDestroy() {
        // Unregisters with the same dialog id string used in onCreate, then reports the end step
        // before super.onDestroy runs.
        LoginMgr.getLogic().onFragmentDestroy(String.valueOf(dialogId));

        try{
            client_loginv2_data.ministep minis = PopupCreator.getMiniStepEnd(popup_type);
            Activity activity = getActivity();
            if(minis != null && activity != null){
                client_loginv2_data.ReportMiniStep(activity,client_loginv2_data.mainstep.kJavaUI, minis);
            }
        }
        catch (Exception e){
            if(Utile.isDebug()){
            Log.d(TAG,"onDestroy, ReportMiniStep, Exception:" + e.toString());
            }
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Left maps to CANCEL, and right or force to CONFIRM; the ordinal is sent together with
        // the popup type and dialog id, and to the listener set for this dialog id through
        // SetButtonOnClickListener. Clicks on other views send nothing, and the popup is not
        // removed here.
        int id = v.getId();
        PopupCreator.popup_click_def clickType = PopupCreator.popup_click_def.NONE;
        if(id == R.id.btnLeft){
            clickType = PopupCreator.popup_click_def.CANCEL;
        }
        else if(id == R.id.btnRight){
            clickType = PopupCreator.popup_click_def.CONFIRM;
        }
        else if(id == R.id.btnForce){
            clickType = PopupCreator.popup_click_def.CONFIRM;
        }

        if(id == R.id.btnLeft
                || id == R.id.btnRight
                || id == R.id.btnForce){
            try{
                AndroidUtile.OnPopupResult(popup_type, dialogId, clickType.ordinal());
                if(sPopupButtonOnClickListener != null && sPopupButtonOnClickListenerDialogId == dialogId){
                    sPopupButtonOnClickListener.onClick(clickType.ordinal());
                }
            }
            catch (Exception e){
                if(Utile.isDebug()){
                Log.d(TAG,"onClick, OnPopupResult, Exception: " + e.toString());
                }
            }
        }
    }

    /**
     * The dialog id string is the tag. If a fragment with that tag already exists, nothing is
     * added, so each id is shown at most once. clz must have a public no-argument constructor. The
     * fragment is added to android.R.id.content, and any failure is only logged.
     */
    public static void show(Activity activity, int dialogId, Bundle data, Class<?> clz) {
        try {
            String tag = String.valueOf(dialogId);
            FragmentManager manager = activity.getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            Fragment prev = manager.findFragmentByTag(tag);

            if (prev != null) {
                return;
            }

            Fragment newFragment = (Fragment) clz.newInstance();
            newFragment.setArguments(data);

            ft.add(android.R.id.content, newFragment,tag).show(newFragment).commit();
        } catch (Exception e) {
            Log.e(TAG,"show, Exception: " + e.toString());
        }
    }

    @Override
    public boolean isUIVisiable() {
        return uiVisiable;
    }

    @Override
    public void setDismiss() {
        _dismiss = true;
    }

    /**
     * Runs on the UI thread. If no fragment has the tag, nothing happens. A popup that is not
     * resumed is only flagged, and its next onResume removes it.
     */
    public static void DismissPopup(final Activity activity,final int dialogId) {
        if(Utile.isDebug()){
        Log.d(TAG,"DismissPopup, dialogId:" + dialogId);
        }
        if(activity == null){
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    FragmentManager fm = activity.getFragmentManager();
                    Fragment f = fm.findFragmentByTag(String.valueOf(dialogId));
                    if(f == null){
                        return;
                    }

                    if(f instanceof IMobaFragment) {
                        IMobaFragment df = (IMobaFragment)f;
                        if(!df.isUIVisiable()) {
                            //下次onResume在内部remove
                            df.setDismiss();

                            return;
                        }
                    }
                    fm.beginTransaction()
                            .remove(f)
                            .commit();
                }
                catch (Exception e){
                    if(Utile.isDebug()){
                    Log.d(TAG,"DismissPopup, Exception: " + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Caches the position and measured size of the customerService view inside loginUI in the
     * provider. getX and getY are relative to the icon's parent. Nothing is cached when customer
     * service is off, the activity is gone or either view is missing, and exceptions are
     * swallowed.
     */
    private void findCustomerServiceIcon() {
        boolean isShowCustomerService = LogicDataProvider.getProvider().isShowCustomerService();

        if(!isShowCustomerService){
            return;
        }

        Activity activity = getActivity();
        if(activity == null){
            return;
        }

        try {
            View loginUI = activity.findViewById(R.id.loginUI);
            if(loginUI == null){
                return;
            }
            View v = loginUI.findViewById(R.id.customerService);
            if(v == null){
                if(Utile.isDebug()){
                Log.d(TAG,"findCustomerServiceIcon, customer service icon not found");
                }
                return;
            }

            float dialogX = v.getX();
            float dialogY = v.getY();
            int iconWidth = v.getMeasuredWidth();
            int iconHeigh = v.getMeasuredHeight();

            LogicDataProvider.getProvider().cacheCustomerServiceIconPosition(
                    dialogX
                    ,dialogY
                    ,iconWidth
                    ,iconHeigh
                    );
        } catch (Exception e) {
            if(Utile.isDebug()){
            Log.d(TAG,"findCustomerServiceIcon, get customer service icon positon Exception: " + e.toString());
            }
        }
    }

    private static final String TAG = "SystemTipCommonFragment";

    /**
     * Static, so one listener and dialog id pair is shared by all popups, and each call replaces
     * the previous pair.
     */
    private static PopupButtonOnClickListener sPopupButtonOnClickListener = null;
    private static int sPopupButtonOnClickListenerDialogId = -1;
    public static void SetButtonOnClickListener(PopupButtonOnClickListener listener,int dialogId){
        sPopupButtonOnClickListener = listener;
        sPopupButtonOnClickListenerDialogId = dialogId;
    }
    public interface PopupButtonOnClickListener{
        void onClick(int clickType);
    }
}
