/*
 * Shows a system tip popup whose body text is parsed from BBCode into clickable rich text, using a
 * two-button layout only when the button type is CANCEL_CONFIRM. For a network-unavailable popup
 * with that button type and non-empty extra data, it also shows a network-check label and icon.
 * Tapping either one opens the URL from the extra data map in an external viewer, optionally
 * reporting the open to native code first. Every click is then passed on to the base class. The
 * popup type, button type, text and extra data fields are inherited, so they must be set before
 * the view is created.
 */
package com.privotix.unityplugin.login.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotix.unityplugin.NativeLogin;
import com.privotix.unityplugin.R;
import com.privotix.unityplugin.Utile;
import com.privotix.unityplugin.login.ScreenUtil;
import com.privotix.unityplugin.login.richtext.BBCodeParser;

public class SystemTipFragment extends BasePopupFragment {
    public final static String TAG = "SystemTipFragment";

    @Override
    public int onGetFragmentLayoutRes(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The int field is compared with the enum ordinal, so any button type other than
        // CANCEL_CONFIRM gets the single-button layout.
        if (popup_button_type == PopupCreator.popup_buttontype_def.CANCEL_CONFIRM.ordinal()) {
            return R.layout.moba_popup_systemtip_optional;
        } else {
            return R.layout.moba_popup_systemtip;
        }
    }

    @Override
    public void onFragmentCreate(Bundle savedInstanceState) {
    }



    @Override
    public void onFragmentCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        llRealRect = container.findViewById(R.id.llRealRect);

        Activity activity = getActivity();

        // A detached fragment has no activity, so text and network views keep their layout
        // defaults.
        if (activity != null) {
            SpannableStringBuilder content = BBCodeParser.parse(txtContent, activity);
            TextView tvContent = (TextView) container.findViewById(R.id.tvContent);
            tvContent.setText(content);

            // Without this movement method, link spans produced by the parser would show but not
            // respond to taps.
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());

            TextView tvNetworkProblem = container.findViewById(R.id.tvNetworkProblem);
            ImageView imgNetworkProblem = container.findViewById(R.id.imgNetworkProblem);

            // Either view may be absent from the inflated layout, and then neither view is
            // touched.
            if (tvNetworkProblem != null && imgNetworkProblem != null) {
                if (popup_type == PopupCreator.popup_type_def.NETWORK_NOT_AVAILABLE.ordinal()
                    && popup_button_type == PopupCreator.popup_buttontype_def.CANCEL_CONFIRM.ordinal()
                    && !TextUtils.isEmpty(extraData)
                    && extraDataMap != null
                ) {
                    tvNetworkProblem.setVisibility(View.VISIBLE);
                    imgNetworkProblem.setVisibility(View.VISIBLE);

                    // If the map has no "extraNetcheck" key, get returns null and the label shows
                    // no text.
                    tvNetworkProblem.setText(extraDataMap.get("extraNetcheck"));

                    // The icon is made square, with 24 scaled by the vertical screen ratio for
                    // both width and height.
                    int space = ScreenUtil.getVerticalSize(24);
                    ScreenUtil.setViewSize(imgNetworkProblem, space, space);

                    tvNetworkProblem.setOnClickListener(this);
                    imgNetworkProblem.setOnClickListener(this);
                }
                else {
                    tvNetworkProblem.setVisibility(View.GONE);
                    imgNetworkProblem.setVisibility(View.GONE);
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvNetworkProblem) {
            showNetworkProblemUrl();
        }
        else if (id == R.id.imgNetworkProblem) {
            showNetworkProblemUrl();
        }

        // Base handling runs for every click, including the two network views after their URL is
        // opened.
        super.onClick(v);
    }

    private void showNetworkProblemUrl() {
        if (extraDataMap == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final String url = extraDataMap.get("extraUrl");
        if (Utile.isDebug()) {
            Log.d(TAG, "showNetworkProblemUrl, " + url);
        }

        if (TextUtils.isEmpty(url)) {
            return;
        }

        // The report is sent only when "extraReport" is exactly "1". Catching Throwable means a
        // failing native call, such as an unlinked method error, does not stop the URL from
        // opening.
        if ("1".equals(extraDataMap.get("extraReport"))) {
            try {
                NativeLogin.nativeOnNetworkProblemUrlOpen();
            }
            catch (Throwable throwable) {
                if (Utile.isDebug()) {
                    Log.e(TAG, "showNetworkProblemUrl, report, Exception:" + throwable.toString());
                }
            }
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK lets the viewer start outside this activity's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Checking resolution first avoids ActivityNotFoundException when no app handles the
            // URL, and the catch covers other failures while building or starting the intent.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
            else {
                if (Utile.isDebug()) {
                    Log.d(TAG, "showNetworkProblemUrl, can not open " + url);
                }
            }
        }
        catch (Exception e) {
            if (Utile.isDebug()) {
                Log.e(TAG, "showNetworkProblemUrl, Exception:" + e.toString());
            }
        }
    }

    @Override
    public int onGetRectSizeType() {
        return 0;
    }
}
