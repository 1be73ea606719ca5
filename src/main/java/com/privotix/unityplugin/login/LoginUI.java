/*
 * Shows a full-screen loading layer as a Fragment added over the activity's content frame. The
 * layer holds a background image cropped from a local JPEG, account and version text, a pulsing
 * network-state line, download progress with sizes and speed, a clickable privacy label and a
 * customer service button. Every displayed value is read from LogicDataProvider; the show methods
 * and onLoading redraw from it but return early unless uiVisiable is set, which onResume does
 * before redrawing everything through reloadData, and onPause clears. onCreateView binds the views
 * and calls onLayoutChange, which sizes them from ScreenUtil and reloads the background, and
 * onConfigurationChanged repeats that. onFinish fades the layer out and removes the fragment by
 * its "LoginUI" tag, the _dismiss flag makes a later onResume remove it instead of showing it, and
 * static methods separately drive a progress notification through ForegroundService and
 * MNotification.
 */
package com.privotix.unityplugin.login;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.DeviceEnvironment;
import com.privotix.unityplugin.IMobaFragment;
import com.privotix.unityplugin.MNotification;
import com.privotix.unityplugin.NativeLogin;
import com.privotix.unityplugin.R;
import com.privotix.unityplugin.UnityBridge;
import com.privotix.unityplugin.Utile;
import com.privotix.unityplugin.alive.ForegroundService;
import com.privotix.unityplugin.login.dialog.PopupCreator;
import com.privotix.unityplugin.report.NLNodeTypeJ;
import com.privotix.unityplugin.report.client_loginv2_data;
import com.privotix.unityplugin.report.client_report_init;
import com.lanrevo.sdk.SDKReportClient;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;

public class LoginUI extends Fragment implements View.OnClickListener, IMobaFragment {
    private static final String TAG = "LoginUI";
    /**
     * The "#.##" pattern keeps at most two fraction digits and drops trailing zeros, so 1.5 prints
     * as "1.5" and 2.0 as "2".
     */
    private static DecimalFormat DEC_FORMAT = new DecimalFormat("#.##");
    /**
     * Gate for every drawing method: true only from a non-dismissing onResume until onPause.
     * Updates pushed while it is false are dropped and redrawn by reloadData on the next resume.
     */
    private boolean uiVisiable = false;

    // 整个UI部分父容器
    private FrameLayout contentView = null;
    /**
     * Cached in onCreate and used later by onFinish, initBackground, the shared-preference click
     * counter and the dismiss path in onResume.
     */
    private Activity activity;
    private TextView tvAccountInfo;             // 账号信息
    private TextView tvConnectState;            // 网络连接状态
    private View viewMasking;                   // 状态栏沉浸 占位布局
    private ImageView imgProgressSideLeft;      // 进度条 左
    private ImageView imgProgressSideRight;     // 进度条 右
    /**
     * Root of the inflated layout returned from onCreateView; onFinish runs the fade-out on it and
     * onPause cancels animations on it.
     */
    private LinearLayout containerView;
    private FrameLayout loginUI;                // logo页
    private ImageView imgBG;                    // 背景图片
    private View llLoadingBottom;
    private TextView tvProgress;                // 加载进度
    private TextView tvSpeed;                   // 下载速度
    private ProgressBar pbLoading;              // 进度条
    private LinearLayout llLicense;             // 隐私协议
    private ImageView imgLicense;               // 隐私单选框
    private TextView tvLicense;                 // 隐私文字
    private ImageView customerServiceBtn;       //客服按钮

    /**
     * Loop flag for the alpha pulse on tvConnectState; both animators are kept so onDestroy can
     * stop the loop.
     */
    private boolean isNetConnAnimating = false;
    private ObjectAnimator netConnAnimOut = null;
    private ObjectAnimator netConnAnimIn = null;
    /**
     * The cropped bitmap currently shown in imgBG. This fragment owns it, recycling it when
     * initBackground replaces it and again in onDestroy.
     */
    private Bitmap bgBitmap = null;            // 背景图片
    /**
     * Last screen width and height recorded by onConfigurationChanged; both start at 0.
     * onLayoutChange does not read them and measures the screen itself.
     */
    private int sw;
    private int sh;
    /**
     * Set by onFinish when the UI is hidden, by setDismiss and by the start of the fade-out; when
     * set, onResume removes the fragment instead of showing it.
     */
    private boolean _dismiss = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // android.R.id.content is the activity's content frame; startGame inserts the game view
        // into it beneath the child that holds loginUI.
        contentView = activity.findViewById(android.R.id.content);

        try {
            // Reports the kJavaUI loading-start ministep, which pairs with kJavaUILoadingEnd in
            // onDestroy. The whole block is guarded so a reporting failure cannot stop the
            // fragment from being created; the error is only logged in debug builds.
            client_loginv2_data.ministep kJavaUILoadingStart = client_loginv2_data.ministep.kJavaUILoadingStart;
            Activity act = getActivity();
            if(kJavaUILoadingStart != null && act != null) {
                client_loginv2_data.ReportMiniStep(act, client_loginv2_data.mainstep.kJavaUI, kJavaUILoadingStart);
            }
            // Opens the kJavaUI analysis node; onDestroy closes it with analysisEnd.
            client_report_init.analysisStart(NLNodeTypeJ.kJavaUI);
        } catch (Exception e) {
            if(Utile.isDebug()) {
                Log.d(TAG, "onCreate, ReportMiniStep, Exception:" + e.toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before any ScreenUtil size is read here, the same order onConfigurationChanged
        // uses.
        ScreenUtil.onLayoutChange();

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        containerView = (LinearLayout) inflater.inflate(R.layout.moba_login_container, container, false);
        loginUI = containerView.findViewById(R.id.loginUI);
        imgBG = loginUI.findViewById(R.id.imgBG);    // 背景图片
        tvAccountInfo = loginUI.findViewById(R.id.tvAccountInfo);       // 账号信息
        tvConnectState = loginUI.findViewById(R.id.tvLoadingInfo);      // 网络连接状态
        llLoadingBottom = loginUI.findViewById(R.id.llLoadingBottom);   // 进度条 父容器
        tvProgress = loginUI.findViewById(R.id.tvProgress);             // 进度条百分比
        tvSpeed = loginUI.findViewById(R.id.tvSpeed);                   // 下载数据
        pbLoading = loginUI.findViewById(R.id.pbLoading);               // 进度条
        llLicense = loginUI.findViewById(R.id.llLicense);               // 隐私协议
        imgLicense = loginUI.findViewById(R.id.imgLicense);             // 隐私单选框
        tvLicense = loginUI.findViewById(R.id.tvLicense);               // 隐私文字

        //  占位view 用来状态栏沉浸
        viewMasking = loginUI.findViewById(R.id.viewMasking);

        // 点击监听
        imgLicense.setOnClickListener(this);

        customerServiceBtn = loginUI.findViewById(R.id.customerService);    // 客服按钮
        // Only the license checkbox and this button register a click listener, and onClick tells
        // them apart by view id.
        customerServiceBtn.setOnClickListener(this);

        imgProgressSideLeft = loginUI.findViewById(R.id.imgProgressSideLeft);
        imgProgressSideRight = loginUI.findViewById(R.id.imgProgressSideRight);

        // Must run after every view field above is bound: it sizes those views, dereferences
        // several of them directly and loads the background image.
        onLayoutChange();
        return containerView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ScreenUtil.onLayoutChange();
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }

        // sw is always replaced by the new width. sh is read from the screen again only when the
        // width is unchanged; when the width differs, the previous sh is kept. onLayoutChange then
        // resizes the views and decodes the background again.
        int w = ScreenUtil.getScreenWidth(activity);
        int h = sh;
        boolean fixed = false;
        if(w != sw) {
            fixed = true;
        }
        if(!fixed) {
            h = ScreenUtil.getScreenHeight(activity);
            fixed = true;
        }
        if(!fixed) {
            return;
        }

        sw = w;
        sh = h;
        onLayoutChange();
    }

    // 动态加载
    public void showLoading(Activity activity) {
        // The tag lookup blocks a second layer: if any fragment tagged "LoginUI" is already in
        // this manager, nothing is added.
        FragmentManager mgr = activity.getFragmentManager();
        Fragment existing = mgr.findFragmentByTag("LoginUI");
        if( existing != null) {
            if (Utile.isDebug()) Log.d(TAG, "showLoading, LoginUI is visible");
            return;
        }

        FragmentTransaction transaction = mgr.beginTransaction();
        // Adding into android.R.id.content puts the layer over the activity's content. The
        // "LoginUI" tag is the name that showLoading, onFinish and startGame's caller rely on.
        transaction.add(android.R.id.content, this, "LoginUI");
        transaction.commit();
    }

    /**
     * Turns positional specifiers such as %1$s into plain %s so String.format fills them in
     * argument order. For example, "Ver %1$s Role %2$s" becomes "Ver %s Role %s". The placeholder
     * order in the template, not the numbers in it, then decides which argument lands where, and
     * any literal "1$", "2$" or "3$" elsewhere in the text is removed too.
     */
    private String removePlaceHolderFrom(String text) {
        // 需要去除%1$s %2$s %3$s
        text = text.replace("1$", "");
        text = text.replace("2$", "");
        text = text.replace("3$", "");

        return text;
    }

    /**
     * Builds the account line from the provider's template, version and role id. When the provider
     * flags a version update, it also blanks the network-state line and tints the version text
     * green.
     */
    public void showAccountInfo() {
        if(!uiVisiable) {
            if(Utile.isDebug()) Log.d(TAG, "showAccountInfo, UI invisiable");
            return;
        }

        try {
            final LogicDataProvider provider = LogicDataProvider.getProvider();
            String template = provider.getAccount_fulltxt();
            String ver = provider.getAccount_version();
            String roleid = provider.getAccount_roleid();
            boolean new_version = provider.isAccount_version_update();
            // The same check in showNetConnectState keeps the state line hidden, so the two
            // methods agree whichever one runs last.
            if(new_version) {
                // 把底部网络状态栏设置成为空字符串
                tvConnectState.setText("");
                tvConnectState.setVisibility(View.INVISIBLE);
            }
            // The state line is hidden before this early return, so an empty template still clears
            // it when an update is flagged.
            if(TextUtils.isEmpty(template)) {
                tvAccountInfo.setText("");
                return;
            }
            template = removePlaceHolderFrom(template);
            // Extra arguments are ignored by String.format. A template with more than two
            // specifiers throws MissingFormatArgumentException, which the catch below only logs,
            // leaving the previous text in place.
            String accountInfo = String.format(template, ver, roleid);

            if(!new_version) {
                tvAccountInfo.setText(accountInfo);
                return;
            }

            // With no version string there is nothing to highlight, so plain text is used even
            // when an update is flagged.
            if(TextUtils.isEmpty(ver)) {
                tvAccountInfo.setText(accountInfo);
                return;
            }

            SpannableString ss = new SpannableString(accountInfo);

            if (!TextUtils.isEmpty(ver)) {
                // The span starts four characters before the first match of ver and runs
                // ver.length() + 4 characters. In "Res v1.2.3 ID 9" with ver "1.2.3", indexOf
                // gives 5, so the span covers indices 1 to 9, "es v1.2.3". If ver is not found,
                // idx clamps to 0 and the first ver.length() + 4 characters are tinted. An end
                // past the text makes setSpan throw, and the catch leaves the old text shown.
                int idx = accountInfo.indexOf(ver) - 4;
                if (idx < 0) {
                    idx = 0;
                }
                int idx_end = idx + ver.length() + 4;
                // ARGB 0xFF00FF00 is opaque pure green.
                ForegroundColorSpan fcspan = new ForegroundColorSpan(0xFF00FF00);         // 高亮绿色
                ss.setSpan(fcspan, idx, idx_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            tvAccountInfo.setText(ss);

        } catch (Exception e) {
            if (Utile.isDebug()) {
                Log.d(TAG, "showAccountInfo, Exception: " + e.toString());
            }
        }
    }

    /**
     * Shows or hides the customer service button from the provider. GONE removes the button from
     * layout rather than leaving a blank space.
     */
    public void showCustomerService() {
        if(!uiVisiable) {
            return;
        }
        boolean show = LogicDataProvider.getProvider().isShowCustomerService();
        if(customerServiceBtn != null) {
            customerServiceBtn.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills the network-state line and starts the alpha pulse once. The line is blanked when a
     * version update is flagged, shows the provider's tip only when the state is 2, and is emptied
     * for any other state.
     */
    public void showNetConnectState() {
        if(!uiVisiable) {
            if(Utile.isDebug()) Log.d(TAG, "showNetConnectState, UI invisiable");
            return;
        }

        // 如果账号信息底下有更新信息，不显示任何内容
        boolean new_version = LogicDataProvider.getProvider().isAccount_version_update();
        if(new_version) {
            // 把底部网络状态栏设置成为空字符串
            tvConnectState.setText("");
            tvConnectState.setVisibility(View.INVISIBLE);
            return;
        }

        int connState = LogicDataProvider.getProvider().getNetConnectState();
        // Only state 2 makes the line visible. Other states clear the text but keep whatever
        // visibility was set before, for example the INVISIBLE that onLoading applies.
        if(connState == 2) {
            String tip = LogicDataProvider.getProvider().getNetConnectStateContent();
            if(tip == null) {
                tip = "";
            }

            tvConnectState.setVisibility(View.VISIBLE);
            tvConnectState.setText(tip);
        } else {
            tvConnectState.setText("");
        }

        // The alpha loop is started once per instance and stopped in onDestroy. Until then each
        // animator's end starts the other, so the text keeps pulsing
        // between 0.5 and 1.0 alpha, one second each way. Later calls only update the text.
        if(isNetConnAnimating) {
            return;
        }
        // 渐变显示
        final ObjectAnimator out = ObjectAnimator.ofFloat(tvConnectState, "alpha", 0.5f, 1.0f);
        final ObjectAnimator in = ObjectAnimator.ofFloat(tvConnectState, "alpha", 1.0f, 0.5f);
        out.setDuration(1000);
        in.setDuration(1000);
        // Set before out.start() so the first end callback already sees the loop as running.
        isNetConnAnimating = true;
        netConnAnimOut = out;
        netConnAnimIn = in;
        out.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Checking the flag matters because cancel() also delivers onAnimationEnd. After
                // onDestroy clears the flag, the cancelled animator does not restart its partner.
                if(isNetConnAnimating) in.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        in.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(isNetConnAnimating) out.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        out.start();
    }

    /**
     * Formats a byte count with binary units: 2^30 and above in GB, 2^20 and above in MB,
     * everything else in KB. For example, 1572864 gives "1.5MB", 512 gives "0.5KB" and 0 gives
     * "0KB". Because the input is an int, the largest result is about "2GB", and a negative count
     * lands in the KB branch with a minus sign.
     */
    private static String getHumanReadableSize(int sz) {
        String txt = "";

        try {
            // 1024 * 1024 * 1024
            if (sz >= 1073741824) {
                txt = DEC_FORMAT.format((float) sz / 1073741824f) + "GB";
            } else if (sz >= 1048576) {                   // 1024 * 1024
                txt = DEC_FORMAT.format((float) sz / 1048576f) + "MB";
            } else {                                                // 1024
                txt = DEC_FORMAT.format((float) sz / 1024f) + "KB";
            }
        } catch (Exception e) {
            Log.d(TAG, "getHumanReadableSize, Exception " + e.toString());
        }

        return txt;
    }

    // 加载中
    public void onLoading() {
        // Shows the current download progress: it hides the state line, sets the bar and its
        // percent label, and formats current size, total size and speed into the provider's
        // template.
        if(!uiVisiable) {
            if(Utile.isDebug())Log.d(TAG, "onLoading");
            return;
        }

        try {
            final LogicDataProvider provider = LogicDataProvider.getProvider();
            tvConnectState.setText("");
            tvConnectState.setVisibility(View.INVISIBLE);

            // 进度条
            int progress = provider.getProgress();
            pbLoading.setProgress(progress);
            // The label appends "%" to the raw provider value, while the bar takes the same number
            // against whatever maximum the layout gives it.
            tvProgress.setText(progress + "%");

            // 下载速度、大小
            int cursz = provider.getDownload_size();
            int maxsz = provider.getDownload_total_size();
            int sp = provider.getDownload_speed();  //当前下载速度

            String sz1 = getHumanReadableSize(cursz);
            String sz2 = getHumanReadableSize(maxsz);
            String speed = getHumanReadableSize(sp);

            // 下载信息显示模板
            String template = provider.getDownload_fulltxt();
            if (TextUtils.isEmpty(template)) {
                tvSpeed.setText("");
                return;
            }

            template = removePlaceHolderFrom(template);
            // Arguments go in the order current size, total size, speed, matched to the template's
            // specifiers after removePlaceHolderFrom.
            String txt = String.format(template, sz1, sz2, speed);

            SpannableStringBuilder build = new SpannableStringBuilder(txt);
            int colr = 0xFF00FF00;
            ForegroundColorSpan span;
            // Only the first occurrence of the current size is tinted, and only when it does not
            // start the text. For "Got 1.5MB of 3MB, 200KB/s", "1.5MB" at index 4 turns green.
            if (!TextUtils.isEmpty(sz1)) {
                int index = txt.indexOf(sz1);
                if (index > 0) {
                    span = new ForegroundColorSpan(colr);
                    build.setSpan(span, index, index + sz1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // The speed span runs from the last occurrence of the speed text to the end of the
            // string, so a trailing suffix such as "/s" is tinted as well. When the current size
            // and the speed print the same, for example both "0KB", lastIndexOf picks the later
            // one.
            int index = txt.lastIndexOf(speed);
            if (index > 0) {
                span = new ForegroundColorSpan(colr);
                build.setSpan(span, index, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tvSpeed.setText(build);
        }catch (Exception e) {
            if(Utile.isDebug()) {
                Log.d(TAG, "onLoading, Exception " + e.toString());
            }
        }
    }

    /**
     * Renders the privacy label with text before the provider's start index in white and the rest
     * in cyan. The cyan part is also clickable and opens the privacy-policy popup.
     */
    public void showPrivacyAgreement() {
        if(!uiVisiable) {
            if(Utile.isDebug()) Log.d(TAG, "showPrivacyAgreement, ui invisiable");
            return;
        }

        try {
            final LogicDataProvider provider = LogicDataProvider.getProvider();
            int startIndex = provider.getPrivacy_light_txt_start_index();
            String txt = provider.getPrivacy_label();
            if (TextUtils.isEmpty(txt)) {
                tvLicense.setText("");
                return;
            }
            // Labels shorter than two characters are cleared.
            if (txt.length() < 2) {
                tvLicense.setText("");
                if (Utile.isDebug()) Log.e(TAG, String.format("showPrivacyAgreement, txt error. %s", txt));
                return;
            }
            // An out-of-range start falls back to the middle; for example, length 10 with index 12
            // gives 5.
            if (startIndex >= txt.length()) {
                if (Utile.isDebug()) Log.e(TAG, String.format("showPrivacyAgreement, startIndex error. index:%d\ttxt:%s", startIndex, txt));
                startIndex = txt.length() / 2;
            }
            SpannableStringBuilder isb = new SpannableStringBuilder(txt);
            // A start of 0 or below gets no white prefix and is clamped to 0, so the whole label
            // becomes the link.
            if (startIndex > 0) {
                isb.setSpan(new ForegroundColorSpan(0xffffffff), 0, startIndex, 0);
            } else {
                startIndex = 0;
            }
            int color = 0xFF5bebf0;
            int len = txt.length();
            isb.setSpan(new ForegroundColorSpan(color), startIndex, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The provider is captured now, but the URL and confirm text are read at click time,
            // so a tap uses the values current then. If the fragment is no longer attached to an
            // activity, the tap does nothing.
            isb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    final Activity activity = getActivity();
                    if(activity == null) {
                        return;
                    }
                    // The same ordinal goes both to PopupCreator.create and to
                    // AndroidUtile.OnPopupCreated. The privacy URL and confirm text are passed
                    // with the CONFIRM button type and empty strings for the other text arguments.
                    int popupType = PopupCreator.popup_type_def.PRIVATE_POLICY.ordinal();
                    String url = provider.getPrivacy_url();
                    String txt = provider.getPrivacy_confirm_txt();

                    AndroidUtile.OnPopupCreated(popupType, PopupCreator.create(activity, popupType, "", url, PopupCreator.popup_buttontype_def.CONFIRM.ordinal(), "", txt,""));
                }
            },startIndex, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // A TextView delivers taps to a ClickableSpan only when LinkMovementMethod is set.
            tvLicense.setMovementMethod(LinkMovementMethod.getInstance());
            tvLicense.setText(isb);

        } catch (Throwable e) {
            if (Utile.isDebug()) Log.d(TAG, "showPrivacyAgreement, Exception: " + e.toString());
        }
    }

    /**
     * Shows or hides the progress layer and its three text lines together. INVISIBLE keeps their
     * layout space, unlike the GONE used for the customer service button.
     */
    public void showProgressBar() {
        if(!uiVisiable) {
            if(Utile.isDebug()) Log.d(TAG, "showProgressBar, ui invisiable");
            return;
        }

        boolean show = LogicDataProvider.getProvider().isShowProgressBar();
        final int visiable = show ? View.VISIBLE : View.INVISIBLE;

        try {
            FrameLayout layer = loginUI.findViewById(R.id.flProgressBar);
            if(layer == null) {
                return;
            }

            layer.setVisibility(visiable);
            // reloadData calls this last, so after a resume this visibility wins over the one that
            // onLoading and showNetConnectState set on the state line.
            if(tvConnectState != null) tvConnectState.setVisibility(visiable);
            if(tvSpeed != null)tvSpeed.setVisibility(visiable);
            if(tvProgress != null)tvProgress.setVisibility(visiable);
        }catch (Exception e) {
            if(Utile.isDebug()) Log.d(TAG, "showProgressBar, Exception: " + e.toString());
        }
    }

    /**
     * Returns the id from ForegroundService.New; callers pass that id to the other static
     * notification methods.
     */
    public static int newLoadingNotification() {
        return ForegroundService.New();
    }
    /**
     * The result is true whatever MNotification.setSound does; the vibration setter below returns
     * true the same way.
     */
    public static boolean setLoadingNotificationSoundEnable(int id, boolean enable) {
        MNotification.setSound(id, enable);
        return true;
    }
    public static boolean setLoadingNotificationVibrationEnable(int id, boolean enable) {
        MNotification.setVibration(id, enable);
        return true;
    }
    /**
     * Hands MNotification a handler, keyed by id, that fills the notification's RemoteViews.
     * Title, text, tints, maximum and progress are each set in their own try, so one failing
     * setter does not skip the others.
     */
    private static void handleLoadingNotification(final int id, final String title, final String msg, final int progress, final int total, final int color, final int bkgColor) {
        MNotification.putRemoteViewHandler(id, new MNotification.RemoteViewHandler() {
            @Override
            public void handle(RemoteViews views) {
                try {
                    try {
                        views.setTextViewText(R.id.tvTitle, title);
                    } catch (Throwable e) {
                        if (Utile.isDebug()) Log.d(TAG, "handleLoadingNotification, set title, Exception:" + e.toString());
                    }
                    try {
                        views.setTextViewText(R.id.tvDesc, msg);
                    } catch (Throwable e) {
                        if (Utile.isDebug()) Log.d(TAG, "handleLoadingNotification, set desc, Exception:" + e.toString());
                    }
                    // A color of 0 means leave the default tint, so fully transparent black cannot
                    // be applied.
                    if(color != 0) {
                        try {
                            // RemoteViews.setColorStateList was added in Android API 31; on older
                            // systems the call throws an Error, which is why Throwable is caught
                            // here.
                            views.setColorStateList(R.id.progressBar, "setProgressTintList", ColorStateList.valueOf(color));
                        } catch (Throwable e) {
                            if (Utile.isDebug())
                                Log.d(TAG, "handleLoadingNotification, setProgressTintList, Exception:" + e.toString());
                        }
                    }
                    if(bkgColor != 0) {
                        try {
                            views.setColorStateList(R.id.progressBar, "setProgressBackgroundTintList", ColorStateList.valueOf(bkgColor));
                        } catch (Throwable e) {
                            if(Utile.isDebug()) Log.d(TAG, "handleLoadingNotification, setProgressBackgroundTintList, Exception:"+ e.toString());
                        }
                    }
                    try {
                        // setMax goes before setProgress because ProgressBar clamps progress to
                        // the current maximum; a progress above the old maximum would otherwise be
                        // cut.
                        views.setInt(R.id.progressBar, "setMax", total);
                    } catch (Throwable e) {
                        if (Utile.isDebug()) Log.d(TAG, "handleLoadingNotification, setMax, Exception:" + e.toString());
                    }
                    try {
                        views.setInt(R.id.progressBar, "setProgress", progress);
                    } catch (Throwable e) {
                        if (Utile.isDebug()) Log.d(TAG, "handleLoadingNotification, setProgress, Exception:" + e.toString());
                    }

                } catch (Throwable e) {
                    if(Utile.isDebug())Log.d(TAG, "handleLoadingNotification, Exception:"+ e.toString());
                }
            }
        });
    }
    /**
     * Registers the view handler for this id first, then starts the foreground service with the
     * notification layout for the same id.
     */
    public static void startLoadingNotification(int id, String channel, String title, String msg, int progress, int total, int color, int bkgColor, boolean showSound, boolean vibrator) {
        handleLoadingNotification(id, title, msg, progress, total, color, bkgColor);
        ForegroundService.Start(UnityBridge.getCurrentActivity(), id, channel, title, msg, R.layout.moba_login_notification, 0, showSound, vibrator);
    }
    /**
     * Registers the view handler again with the new values, then builds a fresh notification for
     * the same id and posts it through MNotification.notify.
     */
    public static void updateLoadingNotification(int id, String channel, String title, String msg, int progress, int total, int color, int bkgColor, boolean showSound, boolean vibrator) {
        handleLoadingNotification(id, title, msg, progress, total, color, bkgColor);
        Notification notification = MNotification.buildNotification(UnityBridge.getCurrentActivity(), channel, title, msg, showSound, R.layout.moba_login_notification, 0, id);
        MNotification.notify(UnityBridge.getCurrentActivity(), id, notification);
    }
    public static void stopLoadingNotification(int id) {
        ForegroundService.Stop(UnityBridge.getCurrentActivity(), id);
    }

    // 登录结束
    public void onFinish() {
        // Fades the layer out over 180 ms and then removes the fragment. While the UI is hidden it
        // only marks it dismissed, and the removal happens on the next onResume.
        if(!uiVisiable) {
            _dismiss = true;
            return;
        }

        final Activity activity = this.activity;
        if(activity == null) {
            return;
        }

        try {
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
            anim.setDuration(180);
            // fillAfter keeps the view fully faded between the end of the animation and the
            // removal of the fragment.
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Marking the fragment dismissed at the start means a pause in mid-fade
                    // followed by a resume removes the layer instead of showing it again.
                    _dismiss = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // onPause cancels the fade, and Animation.cancel also reports an end, so this
                    // branch runs with uiVisiable false and leaves the removal to onResume.
                    if(!uiVisiable) {
                        _dismiss = true;
                        return;
                    }
                    if(LoginUI.this.activity == null) {
                        return;
                    }

                    Log.d(TAG, "onFinish, onAnimationEnd..");

                    LoginUI.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FragmentManager mgr = LoginUI.this.activity.getFragmentManager();
                                Fragment me = mgr.findFragmentByTag("LoginUI");
                                if( me == null ) {
                                    return;
                                }
                                // Removal looks the fragment up by tag, so when it is already gone
                                // the null check above makes this a no-op.
                                mgr.beginTransaction().remove(me).commit();
                                if (Utile.isDebug()) Log.d(TAG, "UI close");
                            } catch (Exception e) {
                                if (Utile.isDebug()) Log.d(TAG, "exit, Exception: " + e.toString());
                            }
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            containerView.startAnimation(anim);

        } catch (Exception e) {
            if (Utile.isDebug()) Log.d(TAG, "onFinish, Exception: " + e.toString());
        }
    }

    /**
     * Tries up to three background sources in order: the path saved in the "moba_loading_bg"
     * preference, then firstloadingbg.jpg under the persistent data folder, then the same file
     * copied fresh from the APK assets. The first source that decodes is shown and the method
     * returns. A missing or undecodable file moves on to the next source, while an exception
     * outside the decode step ends the loop and leaves the background as it was.
     */
    private void initBackground() {
        // 新背景图策划要求：使用分辨率进行裁剪，不缩放。因此这里使用RegionDecoder
        for(int i = 0; i < 3; i++ ) {
            try {
                File f = null;

                if(i == 0) {
                    String str = Utile.GetSharedPreferences(activity, "moba_loading_bg", "");
                    if(!TextUtils.isEmpty(str)) {
                        f = new File(str);
                    }
                } else if(i == 1) {
                    // getExternalFilesDir returns null when shared storage is unavailable; the
                    // resulting exception reaches the outer catch and stops the loop.
                    String externalDataDir = activity.getExternalFilesDir("").getAbsolutePath();
                    if(externalDataDir.endsWith("/")) {
                        externalDataDir = externalDataDir.substring(0, externalDataDir.length() - 1);
                    }
                    String dataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
                    // A persistent path outside the external files directory is treated as
                    // relative to it. For example, a value of AssetsData becomes the external
                    // directory, a separator, then AssetsData. The trailing slash was removed
                    // above so this prefix test compares like with like.
                    if (!dataPath.startsWith(externalDataDir)) {
                        dataPath = externalDataDir + File.separator + DeviceEnvironment.GetPersistentAssetsDataPath();
                    }
                    f = new File(dataPath, "RawImg/android/firstloadingbg.jpg");
                } else {
                    String externalDataDir = activity.getExternalFilesDir("").getAbsolutePath();
                    if(externalDataDir.endsWith("/")) {
                        externalDataDir = externalDataDir.substring(0, externalDataDir.length() - 1);
                    }
                    String dataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
                    if (!dataPath.startsWith(externalDataDir)) {
                        dataPath = externalDataDir + File.separator + DeviceEnvironment.GetPersistentAssetsDataPath();
                    }
                    f = new File(dataPath, "RawImg/android/firstloadingbg.jpg");

                    // Reached only when the first two sources failed; it overwrites the same file
                    // that source 1 looks for, so later runs can find it there.
                    File firstloadingBG = f;
                    File folder = firstloadingBG.getParentFile();
                    if(!folder.exists()) {
                        folder.mkdirs();
                    }

                    // 将assets中文件拷贝到本地文件夹
                    InputStream stream = null;
                    FileOutputStream out = null;
                    try {
                        String fileName = "RawImg/android/firstloadingbg.jpg";
                        stream = activity.getAssets().open(fileName);
                        out = new FileOutputStream(firstloadingBG);
                        // Copies in 1 KB chunks until read returns -1. A failed copy is only
                        // logged, and the exists check below decides whether this source is still
                        // tried.
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int count = stream.read(buffer);
                            if (count == -1) {
                                break;
                            }
                            out.write(buffer, 0, count);
                        }
                        out.flush();
                        out.close();
                        stream.close();
                    } catch (Throwable e) {
                        if (Utile.isDebug()) {
                            Log.d(TAG, "initBackground, firstloadingbg file copy Exception: " + e.toString());
                        }
                    } finally {
                        closeQuietly(out);
                        closeQuietly(stream);
                    }
                }

                if (f == null) {
                    if (Utile.isDebug()) Log.d(TAG, String.format("initBackground, firstloadingbg file not found. i:%d, file is null", i));
                } else if (!f.exists()) {
                    if (Utile.isDebug()) Log.d(TAG, String.format("initBackground, firstloadingbg file not found. i:%d, file:%s", i, f.getAbsolutePath()));
                } else {
                    String log = null;
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // inJustDecodeBounds reads only the image size without allocating pixels;
                        // a file that cannot be decoded reports -1 for both dimensions.
                        BitmapFactory.decodeFile(f.getAbsolutePath(), options);

                        int imgWidth = options.outWidth;
                        int imgHeight = options.outHeight;

                        // These locals shadow the sw and sh fields and read the screen size
                        // straight from ScreenUtil.
                        int sw = ScreenUtil.getScreenWidth();
                        int sh = ScreenUtil.getScreenHeight();

                        // imgRatio holds the screen's width-to-height ratio, not the image's.
                        float imgRatio = sw * 1.f / sh;

                        int left;
                        int top;
                        int right;
                        int bottom;
                        float ratio = 0;
                        float w = imgWidth;
                        float h = imgHeight;
                        boolean skipRatio = ScreenUtil.isFoldScreenOrPad(activity);
                        // Fold screens and tablets get a fixed centered crop: 1138/1492 of the
                        // width and 640/784 of the height, shifted up by 8.163265 px. For a
                        // 1492x784 image this gives left 177, right 1315, top 63 (72 - 8.16
                        // truncated) and bottom 703.
                        if(skipRatio) {
                            if (Utile.isDebug()) Log.d(TAG, "initBackground, pad 1");

                            // 按固定比例裁剪，显示在屏幕中间，左右对称
                            w = imgWidth * 1.f * 1138f / 1492f;
                            h = imgHeight * 640.f / 784f;       // 按照一定宽度裁剪的高度
                            if (h > imgHeight) {
                                h = imgHeight;
                                if (Utile.isDebug()) Log.d(TAG, "initBackground, pad, 计算结果超出图片高度，按图片高度裁剪显示");
                            }
                            left = (int) ((imgWidth - w) / 2f);
                            right = (int) ((imgWidth + w) / 2f);
                            top = (int) ((imgHeight - h) / 2f - 8.163265f);  // 起始点上移8.163265个像素
                            bottom = (int) (top + h);
                        } else {
                            if (Utile.isDebug()) Log.d(TAG, "initBackground, pad 0");

                            // The height crop and its upward shift are the same as in the tablet
                            // branch; only the width follows the screen's aspect.
                            h = imgHeight * 640.f / 784f;
                            top = (int) ((imgHeight - h) / 2f - 8.163265f);  // 起始点上移8.163265个像素
                            bottom = (int) (top + h);

                            // 先按照日常屏幕裁剪
                            w = h * sw * 1.f / sh;
                            // The width matches the screen's aspect at the cropped height and is
                            // capped at the image width. For a 1920x1080 image on a 2400x1080
                            // screen: h ≈ 881.6, top 91, bottom 972, w ≈ 1959 capped to 1920, so
                            // left is 0 and right is 1920.
                            if (w > imgWidth) {
                                w = imgWidth;
                                if (Utile.isDebug()) Log.d(TAG, "initBackground, pad, 计算结果超出图片宽度，按图片宽度裁剪显示");
                            }
                            ratio = w * 1.f / h;

                            double absImgRatio = Math.abs(imgRatio - ratio);

                            // When the crop ratio is within 0.006 of the screen ratio, the width
                            // is recomputed as h times the screen ratio and capped at the image
                            // width again.
                            if (absImgRatio < 0.006d) {
                                // 与屏幕宽高比接近时，按屏幕宽高比校正
                                w = h * imgRatio;
                                if (Utile.isDebug()) Log.d(TAG, "initBackground, pad, 校正精度 0");
                                ratio = w * 1.f / h;
                                if (w > imgWidth) {
                                    w = imgWidth;
                                    if (Utile.isDebug()) Log.d(TAG, "initBackground, pad, 校正精度 1");
                                }
                            }
                            left = (int) ((imgWidth - w) / 2f);
                            right = (int) ((imgWidth + w) / 2f);
                        }

                        // 调用 BitmapRegion进行裁剪
                        String fmt = "initBackground, i:%d, 图片大小: %dx%d, 图片中将会显示的大小: %fx%f, 宽高比:%f, 区域:left-top-right-bottom:%d-%d-%d-%d, 屏幕大小:%dx%d, 宽高比:%f";
                        // The debug description is built in its own try, so a formatting failure
                        // leaves log null instead of aborting the decode.
                        try {
                            log = String.format(fmt, i, imgWidth, imgHeight, w, h, ratio, left, top, right, bottom, sw, sh, imgRatio);
                        } catch (Throwable e) {
                            if (Utile.isDebug()) Log.e(TAG, String.format("initBackground,i:%d, Exception:%s", i, e.toString()));
                            log = null;
                        }

                        if (Utile.isDebug()) Log.d(TAG, log);
                        Bitmap bm;
                        // newInstance throws on a file it cannot decode. That lands in the catch
                        // below, which reports the error and lets the loop try the next source.
                        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(f.getAbsolutePath(), false);
                        try {
                            BitmapFactory.Options optionsAll = new BitmapFactory.Options();
                            // RGB_565 uses half the memory of ARGB_8888 and drops alpha, which a
                            // JPEG background does not use.
                            optionsAll.inPreferredConfig = Bitmap.Config.RGB_565;
                            bm = decoder.decodeRegion(new Rect(left, top, right, bottom), optionsAll);
                        } finally {
                            // The decoder is released in finally whether or not decodeRegion
                            // succeeded.
                            decoder.recycle();
                        }
                        imgBG.setImageBitmap(bm);
                        // onLayoutChange can run again on every configuration change, so the
                        // previous bitmap is recycled once the new one is shown.
                        if(bgBitmap != null) {
                            recycleBgBitmap("initBackground");
                        }
                        bgBitmap = bm;

                        if (Utile.isDebug()) Log.d(TAG, log);
                        return;

                    } catch (Throwable e) {
                        // Decode failures are logged even outside debug builds and reported
                        // through SDKReportClient with the crop description; the loop then
                        // continues with the next source.
                        Log.d(TAG, "initBackground, decode bitmap Exception: " + e.toString());
                        SDKReportClient.SendError(log + ", Exception:" + e.toString());
                    }

                }
            } catch (Throwable e) {
                if(Utile.isDebug()) Log.e(TAG, "initBackground, Exception:" + e);
                // Any failure outside the decode step, such as building the path, stops the search
                // entirely.
                break;
            }
        }
    }

    /**
     * Recycles the background bitmap and clears the field; calling it again does nothing. The func
     * argument only labels the log line.
     */
    private void recycleBgBitmap(String func) {
        if(bgBitmap == null) {
            return;
        }

        try {
            if (!bgBitmap.isRecycled()) {
                bgBitmap.recycle();
            }
            bgBitmap = null;
        } catch (Exception e) {
            if (Utile.isDebug()) Log.d(TAG, "recycleBgBitmap, recycle background bitmap Exception: " + e.toString());
        }

        Log.d(TAG, "recycleBgBitmap from: " + func);
    }

    /**
     * Closes a stream and ignores null or a failing close. Here it runs in finally, after the
     * explicit closes in the success path.
     */
    private static void closeQuietly(Closeable c) {
        if(c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            if (Utile.isDebug()) Log.d(TAG, "closeQuietly, Exception: " + e.toString());
        }
    }

    /**
     * Inserts the game view full-size, using -1 for MATCH_PARENT, beneath the login layer, because
     * a FrameLayout draws lower indices first. If no child holds loginUI, the view is appended
     * last and drawn on top.
     */
    public void startGame(View game) {
        // Looks only at direct children of the content view for the one holding loginUI.
        int cnt = contentView.getChildCount();
        boolean success = false;

        for(int i = 0; i < cnt; i++) {
            View item = contentView.getChildAt(i);
            if(item.findViewById(R.id.loginUI) == null) {
                continue;
            }

            // Adding at index i shifts the login layer to i + 1, which is the child the debug log
            // reads back.
            contentView.addView(game, i, new FrameLayout.LayoutParams(-1, -1));
            success = true;

            if(Utile.isDebug()) {
                try {
                    int vid_next = contentView.getChildAt(i + 1).getId();
                    Log.d(TAG, "startGame index:" + i + " next layer viewId: " + vid_next);
                } catch (Exception e) {
                    Log.d(TAG, "startGame add view index error, " + i + "/" + cnt);
                }
            }
            break;
        }

        if(!success) {
            contentView.addView(game, new FrameLayout.LayoutParams(-1, -1));
        }
    }

    private void performCustomerServiceClick() {
        try {
            // 联系客服
            if (Utile.isDebug()) Log.d(TAG, "performCustomerServiceClick ");
            NativeLogin.customerServiceClick();
        } catch (Exception e) {
            if (Utile.isDebug())
                Log.d(TAG, "performCustomerServiceClick, Exception: " + e.toString());
        }
    }

    /**
     * Counts privacy checkbox taps in shared preferences as a string, starting from "0". A stored
     * value that is not a number makes parseInt throw, so the count is left unchanged.
     */
    private void performPrivacyclick() {
        String countStr = Utile.GetSharedPreferences(activity, "moba_login_privacy_click", "0");
        try {
            int count = Integer.parseInt(countStr) + 1;
            countStr = String.valueOf(count);
            Utile.SetSharedPreferences(activity, "moba_login_privacy_click", countStr);
        } catch (Exception e) {
            if (Utile.isDebug())
                Log.d(TAG, "performPrivacyclick, Exception: " + e.toString());
        }
    }

    /**
     * Dispatches by view id to the two click handlers; clicks from any other view are ignored.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.customerService) {
            performCustomerServiceClick();

        }else if (id == R.id.imgLicense) {
            performPrivacyclick();

        }
    }

    @Override
    public boolean isUIVisiable() {
        return this.uiVisiable;
    }

    @Override
    public void setDismiss() {
        _dismiss = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dismiss path removes this fragment and returns before uiVisiable is set, so nothing
        // is drawn.
        if(_dismiss) {
            try {
                if (Utile.isDebug()) Log.d(TAG, "LoginUI, onResume, dismiss..");

                FragmentManager fm = activity.getFragmentManager();
                fm.beginTransaction().remove(this).commit();

            } catch (Exception e) {
                if (Utile.isDebug())
                    Log.d(TAG, "LoginUI, onResume, dismiss Exception: " + e.toString());
            }
            return;
        }
        // Must be set before reloadData, since every method it calls returns early while the flag
        // is false.
        uiVisiable = true;

        if(Utile.isDebug()) Log.d(TAG, "LoginUI, onResume");

        reloadData();
    }

    @Override
    public void onPause() {
        // Cleared first so the end callback fired by cancelling the fade below sees the UI as
        // hidden and defers removal.
        this.uiVisiable = false;

        if(containerView != null) {
            try {
                // cancel ends a running fade, and clearAnimation detaches it from the view.
                Animation animation = containerView.getAnimation();
                if (animation != null) {
                    animation.cancel();
                }
            } catch (Exception e) {
                if (Utile.isDebug()) Log.d(TAG, "onPause, cancel Animation Exception: " + e.toString());
            }

            try {
                containerView.clearAnimation();
            } catch (Exception e) {
                if (Utile.isDebug()) Log.d(TAG, "onPause, clear Animation Exception: " + e.toString());
            }
        }

        super.onPause();

        if(Utile.isDebug())Log.d(TAG, "LoginUI, onPause");
    }

    /**
     * Order matters: onLoading hides the state line, showNetConnectState may show it again for
     * state 2, and showProgressBar runs last so its visibility for the progress texts stands.
     */
    private void reloadData() {
        showAccountInfo();

        showPrivacyAgreement();

        onLoading();

        showCustomerService();

        showNetConnectState();

        showProgressBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared before the cancels because cancel also delivers onAnimationEnd, and
        // the listeners restart the partner animator only while the flag is true.
        isNetConnAnimating = false;
        if(netConnAnimOut != null) netConnAnimOut.cancel();
        if(netConnAnimIn != null) netConnAnimIn.cancel();
        if(bgBitmap != null) {
            recycleBgBitmap("onDestroy");
        }

        try {
            // Closes the ministep and analysis node opened in onCreate.
            client_loginv2_data.ministep kJavaUILoadingEnd = client_loginv2_data.ministep.kJavaUILoadingEnd;
            Activity act = getActivity();
            if(kJavaUILoadingEnd != null && act != null) {
                client_loginv2_data.ReportMiniStep(act, client_loginv2_data.mainstep.kJavaUI, kJavaUILoadingEnd);
            }
            client_report_init.analysisEnd(NLNodeTypeJ.kJavaUI);
        } catch (Exception e) {
            if(Utile.isDebug()) {
                Log.d(TAG, "onDestroy, ReportMiniStep, Exception:" + e.toString());
            }
        }
    }

    /**
     * 按当前屏幕尺寸调整各控件的大小和边距，并重新加载背景图
     */
    private void onLayoutChange() {
        if(Utile.isDebug()) Log.d(TAG, "onCreateView, onLayoutChange");

        Activity activity = getActivity();
        // Returns early when there is no activity or no views yet, for example on a configuration
        // change before onCreateView has run.
        if(activity == null) {
            return;
        }
        if(loginUI == null) {
            return;
        }

        int w = ScreenUtil.getScreenWidth(activity);
        // Sizes the logo page to the full screen width and height.
        ScreenUtil.setViewSize(loginUI, w, ScreenUtil.getScreenHeight());

        if(llLoadingBottom == null) {
            return;
        }
        // The bottom loading area and the status-bar placeholder take 28% of the screen height;
        // for example, 1080 gives 302. The placeholder's width of -1 means MATCH_PARENT.
        int h = (int) (ScreenUtil.getScreenHeight(activity) * 0.28f);
        // Values from getHorizontalSize and getVerticalSize are used directly as pixel padding and
        // margins.
        int padding = ScreenUtil.getHorizontalSize(76);

        llLoadingBottom.setPadding(padding, 0, padding, 0);
        ScreenUtil.setViewSize(llLoadingBottom, w, h);
        ScreenUtil.setViewSize(viewMasking, -1, h);

        // 账号信息
        FrameLayout.LayoutParams accountParams;
        padding = ScreenUtil.getHorizontalSize(40);
        int top = ScreenUtil.getVerticalSize(12);
        // LayoutParams are changed in place without setLayoutParams; the requestLayout call at the
        // end applies them.
        accountParams = (FrameLayout.LayoutParams) tvAccountInfo.getLayoutParams();
        accountParams.setMargins(padding, top, padding, top);

        // 客服按钮
        FrameLayout.LayoutParams customerServiceParams;
        int width = ScreenUtil.getHorizontalSize(32);
        h = ScreenUtil.getVerticalSize(24);
        padding = ScreenUtil.getHorizontalSize(70);
        top = ScreenUtil.getVerticalSize(42);
        // The button gets a width from getHorizontalSize(32), a height from getVerticalSize(24),
        // horizontal margins from getHorizontalSize(70) and vertical margins from
        // getVerticalSize(42).
        customerServiceParams = (FrameLayout.LayoutParams)customerServiceBtn.getLayoutParams();
        customerServiceParams.width = width;
        customerServiceParams.height = h;
        customerServiceParams.setMargins(padding, top, padding, top);

        padding = ScreenUtil.getHorizontalSize(8);
        top = ScreenUtil.getVerticalSize(10);

        // 进度条 侧边栏 + 进度条本身
        FrameLayout.LayoutParams progressSideLeft;
        FrameLayout.LayoutParams progressSideRight;
        // The side images are 57 by 13 units and the bar is 4 units high, all scaled by the same
        // ratio. If getVerticalSize(13) returns 26, the ratio is 2, the sides become 114 wide and
        // the bar 8 high.
        final int progressSideHeight = ScreenUtil.getVerticalSize(13);   // 进度条左右两侧图片资源 高度
        final float ratio = progressSideHeight / 13f;
        final int progressSideWidth = (int) (57f * ratio);               // 进度条左右两侧图片资源 宽度
        final int progressBarHeight = (int) (4f * ratio);                // 进度条本身 的高度

        // 进度条侧边
        Log.d(TAG, String.format("progressSide_h:%d, progressSide_w:%d  pb:%d", progressSideHeight, progressSideWidth, progressBarHeight));
        progressSideLeft = (FrameLayout.LayoutParams)imgProgressSideLeft.getLayoutParams();
        progressSideRight = (FrameLayout.LayoutParams)imgProgressSideRight.getLayoutParams();
        progressSideLeft.width = progressSideWidth;
        progressSideLeft.height = progressSideHeight;
        progressSideRight.width = progressSideWidth;
        progressSideRight.height = progressSideHeight;

        // 进度条
        ScreenUtil.getVerticalSize(4);
        // Integer division runs first, so a side width of 115 gives 38 * 2 = 76 as the bar's inset
        // on each side.
        final int interval = progressSideWidth / 3 * 2;   // 左右各让出侧边图片宽度的 2/3

        FrameLayout.LayoutParams progressBarParams = (FrameLayout.LayoutParams)pbLoading.getLayoutParams();
        progressBarParams.height = progressBarHeight;
        progressBarParams.setMargins(interval, 0, interval, 0);

        Log.d(TAG, String.format(
                "onLayout, progressBGDrawables_v:%d, progressBGDrawables_h:%d, progressBar Height:%d",
                progressSideHeight,
                progressSideWidth,
                progressBarHeight
        ));

        // 隐私
        LinearLayout.LayoutParams licdenseLayoutParams;
        padding = ScreenUtil.getHorizontalSize(47);
        top = ScreenUtil.getVerticalSize(5);
        // The checkbox is a square sized by getVerticalSize(30). The getVerticalSize(5) value is
        // reused as the row's right padding, the checkbox's right margin and its padding on all
        // sides.
        final int checkBoxSize = ScreenUtil.getVerticalSize(30);

        llLicense.setPadding(0, 0, top, 0);
        licdenseLayoutParams = (LinearLayout.LayoutParams) imgLicense.getLayoutParams();
        licdenseLayoutParams.setMargins(0, 0, top, 0);
        ScreenUtil.setViewSize(imgLicense, checkBoxSize, checkBoxSize);
        imgLicense.setPadding(top, top, top, top);

        // Needed because the LayoutParams above were edited in place.
        loginUI.requestLayout();

        if(Utile.isDebug()) Log.d(TAG, "---  adapt ui");

        // The background is decoded last, against the current screen size, so every configuration
        // change decodes it again.
        initBackground();
    }
}
